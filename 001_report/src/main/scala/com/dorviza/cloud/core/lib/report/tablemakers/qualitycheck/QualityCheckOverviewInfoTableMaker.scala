/*
 * Builds the untitled info table of a quality check report overview page, where each row pairs a
 * bold translated label with a value from the rulebook, the given date or the document version.
 * GeneralTableMaker drives it through getRows for content, buildTable for column widths and
 * getTitle for the heading. Labels resolve through the companion's OverviewTranslator under
 * "quality-check-report.overview.info.".
 */
package com.dorviza.cloud.core.lib.report.tablemakers.qualitycheck

import java.util.Date

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import com.dorviza.cloud.core.lib.report.model.qualitycheck.{MessageType, Rulebook}
import com.dorviza.cloud.core.lib.report.tablemakers.{GeneralTableMaker, OverviewPageTableUtils}
import com.dorviza.cloud.core.lib.report.util.DrawingUtils.TEXT_COLOR
import com.dorviza.cloud.core.lib.report.util.TranslationHelper
import org.apache.pdfbox.pdmodel.PDDocument
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell
import org.vandeseer.easytable.structure.{Row, Table}

class QualityCheckOverviewInfoTableMaker(rulebook: Rulebook, date: Date, documentVersion: Int) extends GeneralTableMaker {
  override protected def getRows(fontPack: FontPack, doc: PDDocument)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    import QualityCheckOverviewInfoTableMaker.OverviewTranslator._

    // The translator's get needs an implicit Language, so it is taken from the localization info
    // here.
    implicit val language: Language = localizationInfo.language

    // Used by the total-checks row: the overall count, then a count for every MessageType value in
    // order, zeros included, e.g. 5 results of which 3 and 2 are of two types.
    val results = rulebook.getResults

    Seq(
      Row.builder
        .add(boldTextCell(get("module"), fontPack))
        .add(textCell(rulebook.module, fontPack))
        .build,
      Row.builder
        .add(boldTextCell(get("profile"), fontPack))
        .add(textCell(escapeMarkdown(rulebook.name), fontPack))
        .build,
      Row.builder
        .add(boldTextCell(get("date"), fontPack))
        .add(textCell(TranslationHelper.getDateString(date, localizationInfo), fontPack))
        .build,
      Row.builder
        .add(boldTextCell(get("document-version"), fontPack))
        .add(textCell(documentVersion.toString, fontPack))
        .build,
      Row.builder
        .add(boldTextCell(get("total-checks"), fontPack))
        .add(textCell(s"${results.length} (${MessageType.values.map(mt =>
          s"${results.count(_.message.messageType == mt)} ${mt.getDisplayName}").mkString(", ")})", fontPack))
        .build
    )
  }

  private def textCell(text: String, fontPack: FontPack): ParagraphCell =
    OverviewPageTableUtils.getOverviewParagraphCell(text, fontPack, 1, TEXT_COLOR, OverviewPageTableUtils.TableMode.SingleColumn)

  private def boldTextCell(text: String, fontPack: FontPack): ParagraphCell =
    // Wraps the label in asterisks as markdown emphasis; otherwise the same cell as textCell.
    OverviewPageTableUtils.getOverviewParagraphCell(s"*$text*", fontPack, 1, TEXT_COLOR, OverviewPageTableUtils.TableMode.SingleColumn)

  /**
   * Splits the width 30 to 70 between label and value columns, e.g. cellWidth 5 gives 150 and 350.
   */
  override protected def buildTable(margin: Float, cellWidth: Float)(implicit localizationInfo: LocalizationInfo): Table.TableBuilder =
    Table.builder
      .addColumnsOfWidth(Seq(cellWidth * 30, cellWidth * 70).toArray: _*)

  /**
   * None leaves this table without a heading.
   */
  override protected def getTitle(implicit localizationInfo: LocalizationInfo): Option[String] = None
}

object QualityCheckOverviewInfoTableMaker {
  protected object OverviewTranslator extends QualityCheckReportTranslator {
    override val subPath = "overview.info"
  }
}
