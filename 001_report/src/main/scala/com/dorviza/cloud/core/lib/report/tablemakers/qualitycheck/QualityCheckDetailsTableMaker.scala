/*
 * Builds the landscape PDF table that details one quality check result. The table has a coloured
 * title banner, the overall status and description, the top-level user reviews, a results count,
 * and a block of rows for each inspection object showing its region, details, status and reviews.
 * getRows puts every row in display order and passes it to GeneralTableSplitter, together with
 * addRowsToTable, buildTable, getCellWidth and getPageHeight, which breaks the rows so each one
 * fits on a page. Region images come from the shared bounding-box mailbox, either as finished
 * images or as raw bytes that are converted into the given PDDocument. Image and logo checks show
 * their identified images instead of a text description.
 */
package com.dorviza.cloud.core.lib.report.tablemakers.qualitycheck

import java.awt.Color

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import com.dorviza.cloud.core.lib.report.model.qualitycheck.ReviewStatus.PENDING
import com.dorviza.cloud.core.lib.report.model.qualitycheck._
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.{BoundingBox, QualityCheckBoundingBox}
import com.dorviza.cloud.core.lib.report.tablemakers.qualitycheck.SharedQualityCheckReportTranslator._
import com.dorviza.cloud.core.lib.report.tablemakers.{AnnotationCellDrawer, GeneralTableMaker, GeneralTableSplitter, TableUtils}
import com.dorviza.cloud.core.lib.report.util.DrawingUtils.{TABLE_SECONDARY_BORDER_COLOR, _}
import com.dorviza.cloud.core.lib.report.util.{BoundingBoxUtil, DrawingUtils, FooterInfoForPage, TranslationHelper}
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.PDDocument
import org.vandeseer.easytable.settings.{HorizontalAlignment, VerticalAlignment}
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell
import org.vandeseer.easytable.structure.cell.{AbstractCell, ImageCell, TextCell}
import org.vandeseer.easytable.structure.{Row, Table}

import scala.collection.mutable.ArrayBuffer
import scala.compat.java8.OptionConverters._
import scala.util.Try

/**
 * Renders a single InspectionResult; index is passed only to getTitleText, and the shared mailbox
 * supplies the region images for the inspection objects.
 */
class QualityCheckDetailsTableMaker(footerInfo: FooterInfoForPage,
                                    boundingBoxMailbox: BoundingBoxUtil.BoundingBoxMailbox,
                                    result: InspectionResult, index: Int) extends GeneralTableMaker {
  import QualityCheckDetailsTableMaker._

  /**
   * Relative column widths that sum to 100 (4 + 6 × 16); buildTable multiplies each by cellWidth.
   * Every row's colSpans must add up to these seven columns, for example 2 + 5 in the status
   * header or 2 + 3 + 2 in the review header.
   */
  val tableWidths = Seq[Float](4, 16, 16, 16, 16, 16, 16)
  /**
   * Seven columns; full-width cells span this count, and the description cells span this count
   * minus the two status columns.
   */
  private val totalColumns = tableWidths.size

  /**
   * Turns a review into display strings; a null or empty comment becomes "-" so the cell never
   * renders blank.
   */
  private def extractReviewInfo(review: UserReview)(implicit localizationInfo: LocalizationInfo) = ReviewInfo(
    review.reviewStatus.getDisplayName,
    formatReviewer(review),
    Option(review.comment).filter(_.nonEmpty).getOrElse("-")
  )

  private def emptyTextCell(colSpan: Int = 1, rowSpan: Int = 1, paddingTop: Int = 10): AbstractCell =
    textCell("-", colSpan, rowSpan, paddingTop)

  private def textCell(text: String, colSpan: Int = 1, rowSpan: Int = 1, paddingTop: Int = 10): AbstractCell = TextCell.builder()
    .text(text)
    .fontSize(TABLE_FONT_SIZE)
    .textColor(TEXT_COLOR)
    .borderColor(TABLE_SECONDARY_BORDER_COLOR)
    .verticalAlignment(VerticalAlignment.TOP)
    .colSpan(colSpan)
    .rowSpan(rowSpan)
    .padding(5)
    .paddingTop(paddingTop)
    .build()

  /**
   * Returns the builder rather than a cell so callers can add extra padding, such as paddingBottom
   * or paddingLeft, before calling build.
   */
  private def paragraphCellBuilder(text: String, fontPack: FontPack, colSpan: Int = 1, rowSpan: Int = 1, fontSize: Int = TABLE_FONT_SIZE,
                                   textColor: Color = TEXT_COLOR, backgroundColor: Color = Color.WHITE): ParagraphCell.ParagraphCellBuilder[_, _] =
    TableUtils.getParagraphCellBuilder(text, textColor, fontPack, fontSize)
      .backgroundColor(backgroundColor)
      .borderColor(TABLE_SECONDARY_BORDER_COLOR)
      .colSpan(colSpan)
      .rowSpan(rowSpan)
      .padding(5)

  private def imageCell(image: PDImageXObject, scale: Float = 1.0f, colSpan: Int = 1, rowSpan: Int = 1,
                        horizontalAlignment: HorizontalAlignment = HorizontalAlignment.LEFT): ImageCell = ImageCell.builder()
    .image(image)
    .scale(scale)
    .verticalAlignment(VerticalAlignment.TOP)
    .horizontalAlignment(horizontalAlignment)
    .borderColor(TABLE_SECONDARY_BORDER_COLOR)
    .colSpan(colSpan)
    .rowSpan(rowSpan)
    .padding(5)
    .paddingTop(10)
    .paddingBottom(10)
    .build()

  /**
   * Rows are gathered in a fixed order: banner, status header, status data, top-level reviews,
   * results count, results header, then per-object rows. Sections that have no data are left out.
   */
  override protected def getRows(fontPack: FontPack, doc: PDDocument)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    // Brought into implicit scope for the get and DetailsTranslator.get lookups below.
    implicit val language: Language = localizationInfo.language

    val inspectionObjects = result.getInspectionObjects

    val titleText = result.getTitleText(index, language, TranslationHelper.javaTranslator)
    val backgroundColor = result.getBackgroundColor
    // The banner text colour is derived from the result's background colour so the title stays
    // readable on any banner colour.
    val textColor: Color = DrawingUtils.getFontColorForBackgroundColor(backgroundColor)
    val titleBannerRow = Row.builder()
      .add(paragraphCellBuilder(titleText, fontPack, colSpan = totalColumns, textColor = textColor, backgroundColor = backgroundColor)
        .paddingLeft(10).paddingBottom(10).build()).build()

    // Status info
    val statusHeaderRow = makeHeaderRow(Seq(
      (get("status"), 2),
      (DetailsTranslator.get("details-of-check"), totalColumns - 2),
    ),
      fontPack,
      borderColor = TABLE_SECONDARY_BORDER_COLOR)

    // Image and logo checks replace the single status/description row with a description row
    // followed by one row per identified image.
    val statusDataRows: Seq[Row] = if (result.checkType == CheckType.IMAGE_CHECK || result.checkType == CheckType.LOGO_CHECK) {
      buildImageCheckDetailsRows(doc, fontPack)
    } else
      Seq({
        val statusCell = paragraphCellBuilder(result.message.status, fontPack, colSpan = 2).build()
        val descriptionColSpan = totalColumns - 2
        // A null description becomes a "-" cell that still spans the five description columns, so
        // the row stays seven columns wide.
        val descriptionCell = Option(result.description)
          .fold(emptyTextCell(descriptionColSpan))(desc =>
            paragraphCellBuilder(desc, fontPack, colSpan = descriptionColSpan).paddingBottom(10).build()
          )
        Row.builder()
          .add(statusCell)
          .add(descriptionCell)
          .build()
      })

    val topLevelReviews = result.getUserReviews
    // The review header and review rows appear only when the result itself carries reviews; each
    // review row uses the same 2/3/2 spans as its header.
    val topReviewRows: Seq[Row] = if (topLevelReviews.isEmpty) Seq.empty else
      Seq(makeHeaderRow(Seq(
        (DetailsTranslator.get("user-review"), 2),
        (DetailsTranslator.get("reviewer"), 3),
        (DetailsTranslator.get("review-comment"), 2)
      ),
        fontPack,
        borderColor = TABLE_SECONDARY_BORDER_COLOR
      )) ++
        topLevelReviews.map(extractReviewInfo).map(info =>
          Row.builder()
            .add(paragraphCellBuilder(info.status, fontPack, colSpan = 2).build())
            .add(paragraphCellBuilder(info.reviewer, fontPack, colSpan = 3).paddingBottom(10).build())
            .add(paragraphCellBuilder(info.comment, fontPack, colSpan = 2).build())
            .build()
        )

    val anyResults = inspectionObjects.nonEmpty
    val resultsCountRow = if (!anyResults) None else Some {
      // Picks the singular or plural label; for three objects the text becomes "*3 " followed by
      // the plural label and a closing "*", using the same asterisk emphasis as the other cells.
      val resultsLabel = if (inspectionObjects.length == 1) get("1-result") else get("n-results")
      Row.builder()
        .add(paragraphCellBuilder(text = s"*${inspectionObjects.length} $resultsLabel*", fontPack, colSpan = totalColumns,
          fontSize = DrawingUtils.TABLE_HEADER_FONT_SIZE)
          .paddingBottom(10).build())
        .build()
    }

    val resultsHeaderRow = if (!anyResults) None else Some {
      // The header of the second column depends on the check type, because that column shows a
      // font name for font checks and a region image otherwise.
      val regionColumnHeaderKey = result.checkType.getRegionColumnHeaderKey
      makeHeaderRow(Seq(
        ("#", 1),
        (DetailsTranslator.get(regionColumnHeaderKey), 1),
        (DetailsTranslator.get("details"), 1),
        (get("status"), 1),
        (DetailsTranslator.get("user-review"), 1),
        (DetailsTranslator.get("reviewer"), 1),
        (DetailsTranslator.get("review-comment"), 1)
      ),
        fontPack,
        borderColor = TABLE_SECONDARY_BORDER_COLOR
      )
    }

    // zipWithIndex is zero-based, and buildInspectionObjectRows adds one for the visible "#"
    // number.
    val resultsRows = inspectionObjects.zipWithIndex.toSeq.flatMap { case (obj, i) =>
      buildInspectionObjectRows(obj, i, fontPack, doc)
    }

    val allRows: Seq[Row] = Seq(titleBannerRow, statusHeaderRow) ++ statusDataRows ++ topReviewRows ++ resultsCountRow ++ resultsHeaderRow ++ resultsRows

    // The splitter needs the table builder and the page height so it can break long rows;
    // getPageHeight already leaves room for the footer.
    new GeneralTableSplitter(
      addRowsToTable,
      buildTable,
      allRows,
      getCellWidth,
      getPageHeight
    ).splitRowsSoTheyAllFitOnPages()
  }

  /**
   * One object becomes as many rows as it has reviews, with a minimum of one. Its number, region,
   * details and status cells span all of those rows. For three reviews, the first row holds seven
   * cells and the next two hold only the three review cells.
   */
  private def buildInspectionObjectRows(obj: InspectionObject, index: Int, fontPack: FontPack, doc: PDDocument)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    val reviews = obj.getUserReviews
    // Math.max keeps the rowSpan at 1 or more when there are no reviews, because a span of 0 would
    // not match the single row built below.
    val reviewCount = Math.max(1, reviews.length)

    val numberCell = paragraphCellBuilder((index + 1).toString, fontPack, rowSpan = reviewCount).build()
    val regionCell = buildRegionCell(obj, doc, reviewCount)
    val detailsCell = if (result.checkType == CheckType.IMAGE_CHECK || result.checkType == CheckType.LOGO_CHECK)
      buildImageDetailsCell(obj, doc, reviewCount)
    else {

      val detailsText = buildDetailsText(obj)
      paragraphCellBuilder(detailsText, fontPack, rowSpan = reviewCount).build()
    }
    val statusText = buildStatusText(obj)
    val statusCell = paragraphCellBuilder(statusText, fontPack, rowSpan = reviewCount).build()
    // With no reviews, the three review columns are filled with "-" cells so the row still has
    // seven columns.
    if (reviews.isEmpty) {
      Seq(Row.builder()
        .add(numberCell)
        .add(regionCell)
        .add(detailsCell)
        .add(statusCell)
        .add(emptyTextCell())
        .add(emptyTextCell())
        .add(emptyTextCell())
        .build())
    } else {
      reviews.map(extractReviewInfo).zipWithIndex.map { case (info, reviewIdx) =>
        val userReviewCell = paragraphCellBuilder(info.status, fontPack).build()
        val reviewerCell = paragraphCellBuilder(info.reviewer, fontPack).paddingBottom(10).build()
        val commentCell = paragraphCellBuilder(info.comment, fontPack).build()
        // Only the first row carries the spanning cells; adding them again on later rows would
        // push those rows past the seven columns.
        if (reviewIdx == 0) {
          Row.builder()
            .add(numberCell)
            .add(regionCell)
            .add(detailsCell)
            .add(statusCell)
            .add(userReviewCell)
            .add(reviewerCell)
            .add(commentCell)
            .build()
        } else {
          Row.builder()
            .add(userReviewCell)
            .add(reviewerCell)
            .add(commentCell)
            .build()
        }
      }
    }
  }

  /**
   * Collects the identified image bytes of every ImageCheckAttribute across all inspection
   * objects. Bytes that PDFBox cannot convert are dropped silently by Try, so they produce no row.
   */
  private def buildImageCheckDetailsRows(doc: PDDocument, fontPack: FontPack): Seq[Row] = {
    val convertedImages = result.getInspectionObjects.toSeq
      .flatMap(_.getAttributes.toSeq.collect { case attr: attributes.image.ImageCheckAttribute =>
        attr.identifiedImage.asScala
      }.flatten)
      .flatMap { bytes =>
        Try(PDImageXObject.createFromByteArray(doc, bytes, "checkDetail")).toOption
      }

    // The status cell spans the description row and every image row; for two images, totalRows is
    // 3.
    val totalRows = 1 + convertedImages.size

    // Both a null and an empty description become "-".
    val descriptionText = Option(result.description).filter(_.nonEmpty).getOrElse("-")
    val statusCell = textCell(result.message.status, rowSpan = totalRows, colSpan = 2)
    val descriptionCell = paragraphCellBuilder(descriptionText, fontPack, colSpan = totalColumns - 2).paddingBottom(10).build()
    val firstRow = Row.builder()
      .add(statusCell)
      .add(descriptionCell)
      .build()
    // Each image gets its own row with a single cell spanning the five description columns,
    // sitting beside the spanning status cell.
    val imageRows = convertedImages.map { image =>
      Row.builder().add(imageCell(image, colSpan = totalColumns - 2)).build()
    }
    firstRow +: imageRows
  }

  /**
   * Uses only the first ImageCheckAttribute; a missing image or a failed conversion both yield a
   * "-" cell with the same rowSpan.
   */
  private def buildImageDetailsCell(obj: InspectionObject, doc: PDDocument, rowSpan: Int): AbstractCell = {
    obj.getAttributes.collectFirst {
      case image: attributes.image.ImageCheckAttribute => image.identifiedImage.asScala
    }.flatten match {
      case Some(imageBytes) =>
        Try(PDImageXObject.createFromByteArray(doc, imageBytes, "detail")).fold(_ => emptyTextCell(rowSpan = rowSpan), image => {
          imageCell(image, rowSpan = rowSpan, horizontalAlignment = HorizontalAlignment.CENTER)
        })
      case None => emptyTextCell(rowSpan = rowSpan)
    }
  }

  /**
   * For font checks the cell shows the first identified font name, or "-" when there is none or it
   * is empty. For other check types it shows the region image that the mailbox holds under the
   * object's page number and the first attribute's bounding box.
   */
  private def buildRegionCell(obj: InspectionObject, doc: PDDocument, rowSpan: Int): AbstractCell = {
    if (result.checkType == CheckType.FONT_CHECK) {
      val fontName = obj.getAttributes.collectFirst {
        case font: attributes.font.FontCheckAttribute =>
          font.identifiedFontName
      }.filter(_.nonEmpty).getOrElse("-")
      textCell(fontName, rowSpan = rowSpan)
    } else {
      val attributes = obj.getAttributes
      // Only the first attribute's bounding box is used, so a warning is logged when more are
      // present.
      if (attributes.length > 1) {
        log.warn("Multiple attributes found in InspectionObject. Only one expected. Will ignore tail.")
      }
      attributes.headOption.flatMap(_.boundingBox.asScala) match {
        case Some(bb) =>
          boundingBoxMailbox.get((obj.pageNumber, bb)) match {
            // Left already holds an image object; Right holds raw bytes that must be converted
            // into this document first, and a failed conversion falls back to "-".
            case Some(Left(pdImage)) =>
              buildBoundingBoxImageCell(pdImage, bb, obj.pageNumber, rowSpan)
            case Some(Right(byteArray)) =>
              Try(PDImageXObject.createFromByteArray(doc, byteArray, "region")).fold(_ => emptyTextCell(rowSpan = rowSpan), image => {
                buildBoundingBoxImageCell(image, bb, obj.pageNumber, rowSpan)
              })
            case None => emptyTextCell(rowSpan = rowSpan)
          }
        case _ => emptyTextCell(rowSpan = rowSpan)
      }
    }
  }

  /**
   * The region image is scaled to a quarter of its size and centred. Its drawer is replaced by an
   * AnnotationCellDrawer that carries the bounding box and page number as a
   * QualityCheckBoundingBox.
   */
  private def buildBoundingBoxImageCell(image: PDImageXObject, bb: BoundingBox, pageNumber: Int, rowSpan: Int) = {
    import HorizontalAlignment.CENTER
    val cell = imageCell(image, scale = 0.25f, rowSpan = rowSpan, horizontalAlignment = CENTER)
    val annotation = new QualityCheckBoundingBox(bb, pageNumber)
    val drawer = new AnnotationCellDrawer(cell, annotation)
    cell.setDrawer(drawer)
    cell
  }

  /**
   * Builds one block per attribute: a bold translated label line, then the identified value, then
   * a bold "error" label and the error text if there is one. Attributes that yield nothing are
   * dropped, and the remaining blocks are separated by blank lines.
   */
  private def buildDetailsText(obj: InspectionObject)(implicit localizationInfo: LocalizationInfo): String = {
    implicit val language: Language = localizationInfo.language
    obj.getAttributes.map { attr =>
      val parts = ArrayBuffer.empty[String]
      val identifiedValue = attr.getIdentifiedValue
      // Guards against null as well as empty values, so an attribute with only an error still gets
      // a block and one with neither is filtered out.
      if (identifiedValue != null && identifiedValue.nonEmpty) {
        parts += s"*${escapeMarkdown(DetailsTranslator.get(attr.getIdentifiedLabelKey))}:*"
        parts += s"$identifiedValue\n"
      }
      attr.errorText.asScala.foreach { err =>
        parts += s"*${DetailsTranslator.get("error")}:*"
        parts += s"$err\n"
      }
      parts.mkString("\n")
    }.filter(_.nonEmpty).mkString("\n\n")
  }

  /**
   * With reviews, the object's status is shown in parentheses, followed by a bold acceptance
   * state. Any rejection wins over any pending review, which wins over accepted; for example,
   * PENDING plus REJECTED gives "acceptance.rejected". Without reviews, only the bold status is
   * shown.
   */
  private def buildStatusText(obj: InspectionObject)(implicit localizationInfo: LocalizationInfo): String = {
    implicit val language: Language = localizationInfo.language
    val status = obj.message.status
    val reviews = obj.getUserReviews
    if (reviews.nonEmpty) {
      // lazy so the pending scan runs only when no rejection was found.
      lazy val hasPending = reviews.exists(_.reviewStatus == PENDING)
      val hasRejection = reviews.exists(_.reviewStatus == ReviewStatus.REJECTED)
      val key = if (hasRejection) "acceptance.rejected" else if (hasPending) "acceptance.pending" else "acceptance.accepted"
      s"($status)\n*${get(key)}*"
    } else s"*$status*"
  }

  /**
   * The name falls back from displayName to "firstName surName" (trimmed, so a null first name
   * leaves just the surname) and then to "-". A non-empty username is appended in parentheses. The
   * modified date, or the created date if there is none, goes on a new line wrapped in grey colour
   * markup.
   */
  private def formatReviewer(review: UserReview)(implicit localizationInfo: LocalizationInfo): String = {
    val name = Option(review.userInfo.displayName).filter(_.nonEmpty)
      .orElse(Option(review.userInfo.surName).map(s => s"${Option(review.userInfo.firstName).getOrElse("")} $s".trim))
      .getOrElse("-")
    val username = Option(review.userInfo.username)
      .filter(_.nonEmpty)
      .map(u => s" ($u)").getOrElse("")
    val dateStr = Option(review.getModifiedDate)
      .orElse(Option(review.getCreatedDate))
      .map(date => TranslationHelper.getDateString(date, localizationInfo))
      .getOrElse("")
    val dateLine = if (dateStr.nonEmpty) s"\n{color:#aaaaaa}$dateStr{color:#aaaaaa}" else ""
    s"$name$username$dateLine"
  }

  /**
   * No separate title is drawn, because the banner row inside the table serves as the heading.
   */
  override protected def getTitle(implicit localizationInfo: LocalizationInfo): Option[String] = None

  override protected def getPageRectangle(): PDRectangle = GeneralTableMaker.landscapeRectangle

  override protected def getCellWidth(): Float = GeneralTableMaker.cellWidthLandscape

  /**
   * Subtracts the footer text height so rows split by GeneralTableSplitter never run into the page
   * footer.
   */
  protected def getPageHeight: Double = GeneralTableMaker.pageHeightLandscape - footerInfo.textHeight

  /**
   * Column widths scale the relative tableWidths by cellWidth; cells use the secondary border
   * colour, while the table uses the primary one.
   */
  override protected def buildTable(margin: Float, cellWidth: Float)(implicit localizationInfo: LocalizationInfo): Table.TableBuilder = {
    Table.builder
      .addColumnsOfWidth(tableWidths.map(_ * cellWidth): _*)
      .padding(5)
      .borderWidth(GeneralTableMaker.normalLineWidth)
      .borderColor(TABLE_PRIMARY_BORDER_COLOR)
  }
}

object QualityCheckDetailsTableMaker {
  /**
   * Looks up its keys under the "details" sub-path, separate from the shared keys read through
   * get.
   */
  protected object DetailsTranslator extends QualityCheckReportTranslator {
    override val subPath: String = "details"
  }

  /**
   * The three display strings of a review, shared by the top-level and per-object review rows.
   */
  private case class ReviewInfo(status: String, reviewer: String, comment: String)
}
