/*
 * Lays out and draws a page footer with PDFBox. FooterInfoForPage unescapes the footer text and
 * splits it into font-tagged parts. It also works out the width left beside the logo, the font
 * size, the row count and the height. FooterDrawer.addLinkToDetailsPage turns that height into a
 * distance from the page top and draws the text as a one-column easytable table with a rule above
 * it. When a link is given, it adds a borderless URI annotation near the page bottom and returns
 * the height the footer uses from the bottom.
 */
package com.dorviza.cloud.core.lib.report.util

import com.dorviza.cloud.core.lib.report.fontresolver.PDFBoxUtil.getBaseFontFromFontPack
import com.dorviza.cloud.core.lib.report.fontresolver.{FontPack, PDFBoxUtil, PDFontList}
import com.dorviza.cloud.core.lib.report.model.api.PageEnum
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.api.PageEnum.{ALL_PAGES, FIRST_PAGE, NEVER}
import com.dorviza.cloud.core.lib.report.util.DrawingUtils._
import com.dorviza.cloud.core.lib.report.util.MainPageDrawer.offsetFromBelow
import org.apache.pdfbox.pdmodel.{PDPage, PDPageContentStream}
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.{PDAnnotationLink, PDBorderStyleDictionary}
import org.vandeseer.easytable.TableDrawer
import org.vandeseer.easytable.settings.{HorizontalAlignment, VerticalAlignment}
import org.vandeseer.easytable.structure.cell.paragraph.{ParagraphCell, StyledText}
import org.vandeseer.easytable.structure.{Row, Table}

/**
 * Vals are evaluated in declaration order, so amountOfRows, textHeight and size must stay below
 * seq and maxLength, which they read during construction.
 */
case class FooterInfoForPage(footerText: Option[String], footerLink: Option[String], fontPack: FontPack, drawLogo: PageEnum,
                             isFirstPage: Boolean, orientation: OrientationType, logo: Option[PDImageXObject]) {
  /**
   * The link itself is shown only when there is no footer text, and with neither the footer
   * becomes the empty string; escaped underscores, asterisks and backslashes lose their escaping
   * backslash.
   */
  val text: String = {
  footerText.orElse(footerLink).getOrElse("")
    .replace("\\_", "_")
    .replace("\\*", "*")
    .replace("\\\\", "\\")
}
  /**
   * Each element pairs a text part with the index of its font in fontPack.regularFonts, and every
   * measurement below looks fonts up by that index.
   */
  val seq: Seq[(String, Int)] = PDFBoxUtil.textToFontAndAmountList(text, fontPack.regularFonts)

  /**
   * A missing logo counts as width 0, so the full text width stays available.
   */
  val maxLength: Float = maxLength(drawLogo, orientation, isFirstPage, logo.map(getLogoWidthAndHeight(_)._1).getOrElse(0))

  /**
   * The logo width is subtracted only on pages that show the logo: every page for ALL_PAGES, the
   * first page only for FIRST_PAGE, and no page for NEVER.
   */
  private def maxLength(drawLogo: PageEnum, orientation: OrientationType, isFirstPage: Boolean, logoWidth: Int): Float = {
    (drawLogo, orientation, isFirstPage) match {
      case (NEVER, OrientationType.portrait, _) => maxPortraitTextLength
      case (NEVER, OrientationType.landscape, _) => maxLandscapeTextLength
      case (ALL_PAGES, OrientationType.portrait, _) => maxPortraitTextLength - logoWidth
      case (ALL_PAGES, OrientationType.landscape, _) => maxLandscapeTextLength - logoWidth
      case (FIRST_PAGE, OrientationType.portrait, true) => maxPortraitTextLength - logoWidth
      case (FIRST_PAGE, OrientationType.landscape, true) => maxLandscapeTextLength - logoWidth
      case (FIRST_PAGE, OrientationType.portrait, false) => maxPortraitTextLength
      case (FIRST_PAGE, OrientationType.landscape, false) => maxLandscapeTextLength
    }
  }

  private def getSize(maxLength: Double): Double = {
    getSize(seq, maxLength, fontPack.regularFonts, text)
  }

  private def getAmountOfRows(maxLength: Double): Int = {
    getAmountOfRows(seq, fontPack.regularFonts, text, getSize(maxLength), maxLength)
  }

  /**
   * Each row is budgeted 13 points, e.g. 3 rows give a height of 39.
   */
  private def getTextHeight(maxLength: Double): Int = getAmountOfRows(maxLength) * 13

  private def getAmountOfRows(seq: Seq[(String, Int)], fontList: PDFontList, givenText: String, size: Double, maxLength: Double): Int = {
    // A single text part is measured with its own font, mixed parts are estimated with "M" characters
    val (font, text) = if (seq.size == 1) {
      (fontList.get(seq.head._2), seq.head._1)
    } else {
      (fontList.get(0), "M" * givenText.length)
    }

    // The "M" estimate contains no line breaks, so mixed-font text is counted as one line.
    var amountOfRows = 0
    text.split("\n").foreach(line => {
      // getStringWidth returns thousandths of the font size, so dividing by 1000 and multiplying
      // by size gives points; e.g. 50000 units at size 8 are 400 points, which take ceil(400 /
      // 300) = 2 rows when maxLength is 300.
      amountOfRows += Math.ceil((font.getStringWidth(line) / 1000 * size) / maxLength.toFloat).toInt
    })
    amountOfRows
  }

  /**
   * One part yields the largest size that any of its lines allows between the minimum and maximum
   * document link font sizes within maxLength; mixed parts are sized by a run of "M" as long as
   * the text, in the first font.
   */
  private def getSize(seq: Seq[(String, Int)], maxLength: Double, fontList: PDFontList, givenText: String): Double = {
    if (seq.size == 1) {
      seq.head._1.split("\n").foldLeft(0.0d)((largest, line) => Math.max(PDFBoxUtil.getTextOfMaxSize(line, fontList.get(seq.head._2), maxDocumentLinkFontSize, minDocumentLinkFontSize, maxLength.toFloat), largest))
    } else {
      PDFBoxUtil.getTextOfMaxSize("M" * givenText.length, fontList.get(0), maxDocumentLinkFontSize, minDocumentLinkFontSize, maxLength.toFloat)
    }
  }

  val amountOfRows: Int = getAmountOfRows(maxLength)
  val textHeight: Int = getTextHeight(maxLength)
  val size: Double = getSize(maxLength)

}

object FooterDrawer {

  /**
   * offset is measured down from the media box's upper edge, so startY converts it to PDF
   * coordinates, which grow upward, and adds 10.
   */
  private def makeTable(maxLength: Double, paragraphCellBuilder: ParagraphCell.Paragraph.ParagraphBuilder, mainPage: PDPage,
                        contents: PDPageContentStream, margin: Float, offset: Int): Unit = {
    val cellWidth = maxLength.toFloat
    // Single-column table holding the paragraph below a top border line
    val myTable = Table.builder.addColumnsOfWidth(cellWidth).borderWidth(0)
      .addRow(
        Row.builder
          .horizontalAlignment(HorizontalAlignment.LEFT)
          .verticalAlignment(VerticalAlignment.MIDDLE)
          .textColor(TEXT_COLOR)
          .add(ParagraphCell.builder
            .paragraph(paragraphCellBuilder.build)
            .borderWidthTop(1)
            .paddingLeft(0)
            .paddingTop(10)
            .borderColorTop(TEXT_COLOR)
            .fontSize(TABLE_FONT_SIZE + 2)
            .build)
          .build)

    // Draw the table
    TableDrawer.builder
      .page(mainPage)
      .contentStream(contents)
      .startX(margin)
      .startY(mainPage.getMediaBox.getUpperRightY - offset + 10)
      .table(myTable.build)
      .build
      .draw()
  }

  /**
   * Each text part becomes its own styled run in its pack font, all at the shared size truncated
   * to an integer.
   */
  private def getParagraphBuilder(seq: Seq[(String, Int)], size: Double, fontPack: FontPack): ParagraphCell.Paragraph.ParagraphBuilder = {
    val paragraphBuilder: ParagraphCell.Paragraph.ParagraphBuilder = ParagraphCell.Paragraph.builder
    for ((textPart, fontIndex) <- seq) {
      val baseFont = getBaseFontFromFontPack(fontPack, fontIndex)
      paragraphBuilder.append(StyledText.builder
        .text(textPart)
        .fontSize(size.toInt).font(baseFont.getPlainFont)
        .build)
    }
    paragraphBuilder
  }

  /**
   * Returns offset advanced by rows times (size + 2), e.g. 2 rows at size 8 add 20.
   */
  private def drawCellAdaptingToText(contents: PDPageContentStream, mainPage: PDPage, footerInfo: FooterInfoForPage, offset: Int): Int = {
    val margin = 20
    val paragraphCellBuilder = getParagraphBuilder(footerInfo.seq, footerInfo.size, footerInfo.fontPack)
    makeTable(footerInfo.maxLength, paragraphCellBuilder, mainPage, contents, margin, offset)
    val amountOfRows = footerInfo.amountOfRows
    offset + (amountOfRows * footerInfo.size + 2 * amountOfRows).toInt
  }

  def addLinkToDetailsPage(contents: PDPageContentStream, page: PDPage, footerInfoForPage: FooterInfoForPage, drawLogo: PageEnum,
                           isFirstPage: Boolean, logo: Option[PDImageXObject]): Int = {
    val logoWidth = logo.map(getLogoWidthAndHeight(_)._1).getOrElse(0)

    // maxWidth holds the widest line measured at a fixed size of 10, and it sets the width of the
    // link rectangle.
    var maxWidth = 0
    var amountOfRows = 0
    footerInfoForPage.seq.foreach { case (text, fontIndex) =>
      val font = footerInfoForPage.fontPack.regularFonts.get(fontIndex)
      text.split("\n").foreach(line => {
        val textWidth = font.getStringWidth(line) / 1000 * 10
        if (textWidth > maxWidth) {
          maxWidth = textWidth.toInt
        }
        amountOfRows += Math.ceil(textWidth / (footerInfoForPage.maxLength - logoWidth)).toInt
      })
    }

    val margin = 20
    // This offset makes makeTable's startY equal offsetFromBelow + textHeight + 10, up to toInt
    // truncation, because upperRightY cancels out.
    drawCellAdaptingToText(contents, page, footerInfoForPage, (page.getMediaBox.getUpperRightY - offsetFromBelow - footerInfoForPage.textHeight).toInt)

    // The annotation is added whenever footerLink is set, even when footerText is the text shown.
    // Its rectangle starts 20 points in from the bottom-left corner and spans the widest line,
    // capped at maxLength. It is 1.8 times textHeight plus 3 tall.
    footerInfoForPage.footerLink.foreach { _ =>
      val txtLink = new PDAnnotationLink
      val position = new PDRectangle
      position.setLowerLeftX(margin)
      position.setLowerLeftY(page.getMediaBox.getLowerLeftY + margin)
      position.setUpperRightX(margin + Math.min(maxWidth, footerInfoForPage.maxLength))
      position.setUpperRightY(page.getMediaBox.getLowerLeftY + margin + footerInfoForPage.textHeight * 1.8f + 3)
      txtLink.setRectangle(position)
      val styleDict = new PDBorderStyleDictionary
      // Zero border width keeps the link rectangle from being outlined.
      styleDict.setWidth(0)
      txtLink.setBorderStyle(styleDict)
      val action = new PDActionURI
      action.setURI(footerInfoForPage.footerLink.get)
      txtLink.setAction(action)
      page.getAnnotations.add(txtLink)
    }

    // Height the footer occupies from the page bottom, so callers can keep other content above it.
    offsetFromBelow + footerInfoForPage.textHeight
  }
}
