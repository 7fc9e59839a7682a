package com.dorviza.cloud.core.lib.report.tablemakers

import java.util.Date
import java.util.regex.Matcher

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.MainPageProperties
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.annotation.AnnotationFilterInfo
import com.dorviza.cloud.core.lib.report.model.approval.ApprovalState
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo
import com.dorviza.cloud.core.lib.report.tablemakers.GeneralTableMaker._
import com.dorviza.cloud.core.lib.report.tablemakers.OverviewPageTableUtils.{getOverviewParagraphCell, _}
import com.dorviza.cloud.core.lib.report.util.{DrawingUtils, TranslationHelper}
import DrawingUtils._
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.vandeseer.easytable.structure.cell.AbstractCell
import org.vandeseer.easytable.structure.{Row, Table}

import scala.collection.JavaConverters._

class MainPageTableMaker(props: MainPageProperties,
                         version: Int,
                         numberOfAnnotations: Int,
                         approvalData: ApprovalState,
                         filterInfo: AnnotationFilterInfo,
                         orientation: OrientationType,
                         showSite: Boolean) extends GeneralTableMaker {

  final val smartNameRegex = """\[.*?\]"""

  val mode: TableMode =
    // Any field with a colSpan below 3 switches the whole table to the four-column layout.
    if (props.fieldMap.asScala.exists(_.colSpan < 3)) TableMode.DoubleColumn
    else TableMode.SingleColumn

  override protected def getRows(fontPack: FontPack, doc: PDDocument)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {

    // The fold carries the finished rows plus the cells of one colSpan 1 entry waiting for a
    // partner. Two such entries in a row share one four-cell row.
    props.fieldMap.asScala.foldLeft((Seq.empty[Row], Seq.empty[AbstractCell])) {
      case ((finishedRows, pendingCells), entry) =>

        // the site entry is skipped before its label gets translated
        if (!showSite && entry.name == "site")
          (finishedRows, pendingCells)
        else {

          // If translation throws, the raw field name is used as the label.
          val label = try {
            TranslationHelper.getString(localizationInfo.language, entry.name)
          } catch {
            case e: Exception => entry.name
          }

          val (text, color) = entry.name match {

            // The value must be epoch milliseconds as text. toLong throws on anything else.
            case "created" | "modified" =>
              (TranslationHelper.getDateString(new Date(entry.value.toLong), localizationInfo), TEXT_COLOR)

            case "size" =>
              (humanReadableSize(entry.value.toLong), TEXT_COLOR)

            case _ =>
              entry.value match {

                case "[version]" => (version.toString, TEXT_COLOR)
                case "[number_of_annotations]" =>
                  // Add suffix parenthesis_with_filter_parenthesis if there is at least one filter selected.
                  val withFilter = {
                    // The filter suffix is added only when a user-name or state filter is set.
                    if (filterInfo.userNameFilterValues.isEmpty && filterInfo.stateFilterValues.isEmpty) ""
                    else " " + TranslationHelper.getString(localizationInfo.language, "parenthesis_with_filter_parenthesis")
                  }
                  (numberOfAnnotations.toString + withFilter, TEXT_COLOR)
                case "[approval_status]" =>
                  // A null approval time leaves an empty line under the status.
                  val dateString = Option(approvalData.approvalTime)  match {
                    case None => ""
                    case Some(l) => TranslationHelper.getDateString(new Date(l), localizationInfo)
                  }
                  val approvalStatusValue = TranslationHelper.getString(localizationInfo.language, approvalData.status.name.trim) + "\n" + dateString
                  (approvalStatusValue, approvalData.status.color)
                case "[downloaded]" =>
                  (TranslationHelper.getDateString(new Date(System.currentTimeMillis()), localizationInfo), TEXT_COLOR)

                case "[email]" =>
                  val value = Option(props.otherValues.get("email"))
                    .getOrElse(TranslationHelper.getString(localizationInfo.language, "unknown"))
                  (value, TEXT_COLOR)

                case "[downloaded_by_on]" =>

                  // The name comes from downloaderName first, then email, then the translated
                  // "unknown".
                  val downloaderName = Option(props.otherValues.get("downloaderName"))
                    .orElse(Option(props.otherValues.get("email")))
                    .getOrElse(TranslationHelper.getString(localizationInfo.language, "unknown"))

                  // The time is taken when the report is rendered, not from the stored data.
                  val downloadedTime = TranslationHelper.getDateString(new Date(System.currentTimeMillis()), localizationInfo)
                  val translatedString = TranslationHelper.getString(localizationInfo.language, "downloaded_by_on")

                  // The non-greedy pattern matches only the first bracketed placeholder, so the
                  // two calls must run in this order: the first fills the downloader name and the
                  // second fills the time.
                  // quoteReplacement keeps a "$" or "\" in the name as plain text.
                  translatedString.replaceFirst(smartNameRegex, Matcher.quoteReplacement(downloaderName))
                    .replaceFirst(smartNameRegex, Matcher.quoteReplacement(downloadedTime)) -> TEXT_COLOR

                case _ =>
                  (entry.value, TEXT_COLOR)
              }
          }

          val markupLabel = {
            // Escaping comes before the asterisks are added, so that characters in the text are
            // not read as bold markup.
            val escapedLabel = escapeMarkdown(label)
            if (entry.boldKey) s"*$escapedLabel*" else escapedLabel
          }
          val markupValue = {
            val escapedValue = escapeMarkdown(text)
            if (entry.boldValue) s"*$escapedValue*" else escapedValue
          }
          val colSpan = entry.colSpan
          (pendingCells, colSpan) match {

            // An empty list was given and we need a cell with colSpan = 1, so we make it but don't build
            // the row just yet, since there might be another cell with colSpan = 1 after
            case (Seq(), 1) =>

              val newCells = Seq(

                getOverviewParagraphCell(markupLabel, fontPack, 1, TEXT_COLOR, mode),
                getOverviewParagraphCell(markupValue, fontPack, 1, color, mode)
              )

              (finishedRows, newCells)

            // Otherwise the pending cells are added first, then one cell for the label and
            // one for the value, and the row is built. Before a wider entry, the pending cells
            // get a row of their own.
            case _ =>

              val rowsBefore = if (colSpan == 1) finishedRows else withPendingCells(finishedRows, pendingCells, fontPack)
              val newRow = Row.builder()

              if (colSpan == 1) pendingCells.foreach(cell => newRow.add(cell))

              newRow.add(getOverviewParagraphCell(markupLabel, fontPack, 1, TEXT_COLOR, mode))
              // Only the value cell takes the entry's colSpan. The label always occupies one
              // column.
              newRow.add(getOverviewParagraphCell(markupValue, fontPack, colSpan, color, mode))

              val nextRows = rowsBefore :+ newRow.build()

              (nextRows, Nil)
          }
        }
    } match {
      // An entry still waiting for a partner at the end is not lost.
      case (finishedRows, pendingCells) => withPendingCells(finishedRows, pendingCells, fontPack)
    }
  }

  /**
   * Pending cells of a colSpan 1 entry without a partner make a row of their own, filled up with
   * an empty cell over the last two columns.
   */
  private def withPendingCells(rows: Seq[Row], pendingCells: Seq[AbstractCell], fontPack: FontPack): Seq[Row] =
    if (pendingCells.isEmpty) rows
    else {
      val row = Row.builder()
      pendingCells.foreach(cell => row.add(cell))
      rows :+ row.add(getOverviewParagraphCell("", fontPack, 2, TEXT_COLOR, mode)).build()
    }

  override protected def getPageRectangle(): PDRectangle = orientation match {
    case OrientationType.landscape =>
      landscapeRectangle
    case OrientationType.portrait =>
      portraitRectangle
  }

  override protected def getCellWidth(): Float = orientation match {
    case OrientationType.landscape =>
      cellWidthLandscape
    case OrientationType.portrait =>
      cellWidthPortrait
  }

  override protected def getStartMargin(): Float = margin

  override protected def getTitle(implicit localizationInfo: LocalizationInfo): Option[String] = None

  override protected def buildTable(margin: Float, cellWidth: Float)(implicit localizationInfo: LocalizationInfo): Table.TableBuilder = {

    // Both sets of percentages add up to 100 across four columns. In double mode, a colSpan 3
    // value gets 30+25+25 = 80 beside a 20 label. In single mode, the last two columns have zero
    // width.
    val (labelWidth, valueWidth, spanWidth1, spanWidth2) = {

      if (mode == TableMode.DoubleColumn) {
        (20, 30, 25, 25)
      } else (30, 70, 0, 0)
    }
    Table.builder()
      .addColumnsOfWidth(
        cellWidth * labelWidth, cellWidth * valueWidth, cellWidth * spanWidth1, cellWidth * spanWidth2)
      .padding(0)
      .borderWidth(invisibleLineWidth)
  }

}
