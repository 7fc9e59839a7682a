/*
 * Builds easytable tables on PDFBox pages. addTable creates or reuses a page and content stream,
 * may draw a title, takes the table setup and rows from the implementing class, then draws the
 * table, with later pages coming from a PageSupplier. It returns the page, the stream and the y
 * position below the table, so a caller can keep drawing on the same page. For free-text comments,
 * HTML is turned into aligned text, split into chunks that fit a cell and built into paragraph
 * cells, with a plain-text fallback when a trial table build throws.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

import java.awt.Color
import java.util.function.Consumer

import com.dorviza.cloud.core.lib.report.fontresolver.PDFBoxUtil._
import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo
import com.dorviza.cloud.core.lib.report.tablemakers.GeneralTableMaker._
import com.dorviza.cloud.core.lib.report.util.DrawingUtils._
import com.dorviza.cloud.core.lib.report.util._
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.slf4j.LoggerFactory
import org.vandeseer.easytable.TableDrawer
import org.vandeseer.easytable.settings.{HorizontalAlignment, VerticalAlignment}
import org.vandeseer.easytable.structure.cell.paragraph.{Markup, ParagraphCell}
import org.vandeseer.easytable.structure.cell.TextCell
import org.vandeseer.easytable.structure.{Row, Table}

import scala.collection.JavaConverters._

/**
 * Shared layout constants, imported into the trait so the unqualified names below resolve here.
 */
object GeneralTableMaker {
  val cellWidthPortrait: Float = 5.5527563f
  val cellWidthLandscape: Float = 8.018898f
  val pageHeightPortrait: Double = 691.8898
  val pageHeightLandscape: Double = 435.27563
  val margin: Float = 20f
  val topPadding: Float = 7.5f
  /**
   * An Int, so the halved top padding in paragraph cells is integer division: 6/2 gives 3.
   */
  val otherPadding: Int = 6
  val invisibleLineWidth: Float = 0f
  val normalLineWidth = 1f
  val portraitRectangle: PDRectangle = PDRectangle.A4
  /**
   * A4 with width and height swapped, so landscape pages are A4 turned sideways.
   */
  val landscapeRectangle = new PDRectangle(portraitRectangle.getLowerLeftY, portraitRectangle.getLowerLeftX, portraitRectangle.getHeight, portraitRectangle.getWidth)
  val normalLineSpacing = 1.3f
}

case class RowInformation(commentsSeq: Seq[(HorizontalAlignment, String)], info: Seq[Any])

/**
 * The first getPage call returns firstPage and every later call a new page of pageRectangle size.
 * The flag is mutable, so an instance serves one draw only.
 */
case class PageSupplier(firstPage: PDPage, pageRectangle: PDRectangle) {
  var isFirstTime = true

  def getPage(): PDPage = {
    if (isFirstTime) {
      isFirstTime = false
      firstPage
    } else {
      new PDPage(pageRectangle)
    }
  }
}

/**
  * Convenience class for creating tables in a pdf document
  */
trait GeneralTableMaker {

  /**
   * getClass is the runtime class, so the logger is named after the implementing class.
   */
  val log = LoggerFactory.getLogger(getClass)

  /**
   * Pass closeContentStream = false together with the returned stream to keep drawing on the same
   * page. If startingHeightOpt is absent, the table starts 60 below the top edge. For A4 portrait
   * (841.89 high) and a table 200 high, the result is 841.89 - 60 - 200 = 581.89.
   */
  def addTable(doc: PDDocument, fontPack: FontPack, footerInfo: FooterInfoForPage, closeContentStream: Boolean = true
               , givenContentStream: Option[PDPageContentStream] = None, givenPage: Option[PDPage] = None
               , startingHeightOpt: Option[Float] = None, titleNeeded: Boolean = true)(implicit localizationInfo: LocalizationInfo): (PDPage, PDPageContentStream, Float) = {
    val page = givenPage.getOrElse(new PDPage(getPageRectangle))
    // A page supplied by the caller is not added to the document again.
    if (givenPage.isEmpty) {
      doc.addPage(page)
    }
    val contents = givenContentStream.getOrElse(new PDPageContentStream(doc, page))
    if (titleNeeded) {
      getTitle.foreach(title => addTitle(contents, page, title, fontPack))
    }

    // The margin (20) and the possibly overridden cell width are handed to the subclass's builder
    // before any row is added.
    val myTable: Table.TableBuilder = buildTable(margin, getCellWidth)
    val rows = getRows(fontPack, doc)
    addRowsToTable(rows, myTable)

    val tableDrawer: TableDrawer = getTableDrawer(contents, page, myTable, getPageRectangle, page, startingHeightOpt
      , footerInfo)

    val pageSupplier = PageSupplier(page, getPageRectangle)

    // The supplier gives back the page already in use first, then new pages for rows that do not
    // fit.
    tableDrawer.draw(() => doc, () => pageSupplier.getPage(), 50f)
    if (closeContentStream) {
      contents.close()
    }

    // The table ends its height below where it started: the given starting height, or the top margin.
    (page, contents, startingHeightOpt.getOrElse(page.getMediaBox.getHeight - getStartMargin) - myTable.build().getHeight)
  }

  protected def getRows(fontPack: FontPack, doc: PDDocument)(implicit localizationInfo: LocalizationInfo): Seq[Row]

  protected def buildTable(margin: Float, cellWidth: Float)(implicit localizationInfo: LocalizationInfo): Table.TableBuilder

  protected def getTitle(implicit localizationInfo: LocalizationInfo): Option[String]

  protected def getCellWidth(): Float = cellWidthPortrait

  protected def getPageRectangle(): PDRectangle = portraitRectangle

  /**
   * Each (name, colSpan) pair becomes one bold header cell spanning colSpan columns. The text and
   * font come from getStringAndFontForText over the bold fonts.
   */
  protected def makeHeaderRow(names: Seq[(String, Int)],
                              fontPack: FontPack,
                              backgroundColor: Color = TABLE_HEADER_BACKGROUND_COLOR,
                              borderColor: Color = TABLE_PRIMARY_BORDER_COLOR): Row = {
    val rowBuilder = Row.builder
      .horizontalAlignment(HorizontalAlignment.LEFT)
      .backgroundColor(backgroundColor)
      .textColor(TABLE_HEADER_TEXT_COLOR)

    for ((name, colSpan) <- names) {
      val (realText, font) = getStringAndFontForText(name, fontPack.boldFonts)
      rowBuilder.add(TextCell.builder()
        .borderColor(borderColor)
        .padding(10)
        .paddingLeft(5)
        .font(font)
        .text(realText)
        .colSpan(colSpan)
        .fontSize(TABLE_HEADER_FONT_SIZE)
        .build())
    }
    rowBuilder.build()
  }

  protected def getCommentsCells(text: String, fontPack: FontPack): Seq[ParagraphCell] = {
    // Only text beginning exactly with "<!DOCTYPE" or "<html" is treated as HTML, and the check is
    // case-sensitive, so leading whitespace makes it plain text. Plain text becomes one
    // left-aligned pair.
    val normalizedSeq =  (if (!text.startsWith("<!DOCTYPE") && !text.startsWith("<html")) {
      Seq((HorizontalAlignment.LEFT, text))
    } else {
        HTML2Markup.convert(text)
    }).map {
      case (alignment, str) => (alignment, UnicodeSuperSubNormalizer.normalize(str))
    }

    // Pairs are normalised for super- and subscript characters before putInSameBuckets groups
    // them.
    val commentsSeq = HTML2Markup.putInSameBuckets(normalizedSeq)

    checkAndAdaptMarkup(getParagraphCells(commentsSeq, fontPack), fontPack, text)
  }

  /**
   * Each pair is cut by splitStringsToFitInBoxes (width 10, height 20), and each chunk becomes its
   * own cell, so one long comment can yield several cells.
   */
  private def getParagraphCells(commentsSeq: Seq[(HorizontalAlignment, String)], fontPack: FontPack): Seq[ParagraphCell] = {
    commentsSeq.flatMap {
      case (alignment: HorizontalAlignment, str: String) =>
        splitStringsToFitInBoxes(str, 10, 20).map { // average width of 10 for one character
          case text =>
            val paragraphCellBuilder = ParagraphCell.builder()
              .horizontalAlignment(alignment)
              .lineSpacing(normalLineSpacing)
              .verticalAlignment(VerticalAlignment.TOP)
              .padding(otherPadding)
              .paddingTop(otherPadding/2)
                .borderWidth(normalLineWidth)
              .textColor(TEXT_COLOR)

            val paragraphBuilder = ParagraphCell.Paragraph.builder()

            // The trimmed chunk is split into runs by font index within the regular fonts, and
            // each run is appended as a separate markup with its own base font.
            for ((commentPart, fontIndex) <- textToFontAndAmountList(text.trim(), fontPack.regularFonts)) {
                val baseFont = getBaseFontFromFontPack(fontPack, fontIndex)
                paragraphBuilder.append(Markup.builder()
                  .markup("{color:#323232}" + commentPart + "{color:#323232}")
                  .baseFont(baseFont)
                  .fontSize(TABLE_FONT_SIZE)
                  .build())
            }
            paragraphCellBuilder.paragraph(paragraphBuilder.build()).build()
        }
    }
  }

  /**
   * Every cell is built into a trial one-column table, so markup that fails is caught here rather
   * than while drawing. On any Throwable the body of the original string is stripped of all tags
   * and rebuilt as one left-aligned text, and that result is not checked again.
   */
  private def checkAndAdaptMarkup(cells: Seq[ParagraphCell], fontPack: FontPack, originalString: String): Seq[ParagraphCell] = {
    val rows = cells.map { cell =>
      val row = Row.builder()
      row.add(cell)
      row.build()
    }

    try {
      val tableBuilder = Table.builder()
        .addColumnsOfWidth(100f)
        .borderColor(TABLE_BORDER_COLOR)

      rows.foreach(tableBuilder.addRow(_))
      tableBuilder.build()
      cells
    } catch {
      case _: Throwable =>
        log.error("Couldn't convert html to markup for annotation: " + originalString)
        getParagraphCells(Seq( (HorizontalAlignment.LEFT, HTML2Markup.deleteAllHtmlTags(HTML2Markup.extractBodyFromHtml(originalString))) ), fontPack)
    }
  }

  /**
   * Backslash-escapes the four characters, so "a*b" becomes "a\*b". An existing backslash is left
   * as it is.
   */
  protected def escapeMarkdown(text: String): String = {
    text
      .replace("*", "\\*")
      .replace("_", "\\_")
      .replace("~", "\\~")
      .replace("|", "\\|")
  }

  protected def addRowsToTable(rows: Seq[Row], myTable: Table.TableBuilder): Unit = {
    rows.foreach(myTable.addRow(_))
  }

  /**
   * Draws at x = 20 and 40 below the top edge, in the header background colour. That fill colour
   * stays set on the stream afterwards.
   */
  protected def addTitle(contents: PDPageContentStream,
                         tablePage: PDPage,
                         title: String,
                         fontPack: FontPack): Unit = {
    contents.setNonStrokingColor(TABLE_HEADER_BACKGROUND_COLOR)
    contents.beginText()
    contents.newLineAtOffset(20, (tablePage.getMediaBox.getUpperRightY - 20 - 20))
    val (realText, font) = getStringAndFontForText(title, fontPack.boldFonts)
    contents.setFont(font, TITLE_FONT_SIZE)
    contents.showText(realText)
    contents.endText()
  }

  /**
   * 60 from the top; the end margin below is 40 from the bottom.
   */
  protected def getStartMargin(): Float = 3 * margin

  protected def getEndMargin(): Float = 2 * margin

  /**
   * startY mirrors the height addTable uses for its result, and endY adds the footer's text height
   * to the 40 end margin.
   */
  protected def getTableDrawer(contents: PDPageContentStream,
                               tablePage: PDPage,
                               myTable: Table.TableBuilder,
                               pageRectangle: PDRectangle,
                               page: PDPage,
                               startingHeightOpt: Option[Float],
                               footerInfo: FooterInfoForPage): TableDrawer = {
    TableDrawer.builder()
      .page(page)
      .contentStream(contents)
      .startX(margin)
      .startY(startingHeightOpt.getOrElse(tablePage.getMediaBox.getUpperRightY - getStartMargin))
      .endY(getEndMargin + footerInfo.textHeight) // otherwise may collide with footer
      .table(myTable.build())
      .build()
  }

  /**
    * Splits the input into chunks that each fit in one box.
    *
    * @param str         input that needs to be splitted
    * @param widthOfBox  average width of one character in the box
    * @param heightOfBox average height of one character in the box
    */
  protected def splitStringsToFitInBoxes(str: String, widthOfBox: Float, heightOfBox: Float): Seq[String] = {
    // Lines are cut into pieces of up to 600 characters and gathered, each ending in '\n', until
    // countTotalLength of the gathered text reaches heightOfBox. That chunk is then emitted
    // including the line that reached the limit. Twenty-five 5-character lines give one chunk of
    // 20 lines and one of 5. Empty input gives no pieces, so the result is Seq("").
    val splitSign = ("\r\n|\r|\n")
    val replacementSign: Char = '\n'
    val list = str.split(splitSign).flatMap(_.grouped(600)) // average maximum length that fits on a line
    var returnSeq: Seq[String] = Nil
    var lastString: String = ""

    list.foreach((str: String) => {
        val tempStr = lastString + str + replacementSign
        if (countTotalLength(tempStr, widthOfBox) < heightOfBox) {
          lastString = tempStr
        } else {
          returnSeq = returnSeq :+ tempStr
          lastString = ""
        }
    })

    if (!lastString.isEmpty) {
      returnSeq = returnSeq :+ lastString
    }
    if (returnSeq.isEmpty) {
      returnSeq = returnSeq :+ ""
    }
    returnSeq
  }

  /**
   * Counts one per line plus length / maxWidth, truncated, for each line. "abc…w" (23 characters)
   * with width 10 gives 1 + 2 = 3. Trailing empty lines are dropped by split, so a final '\n' adds
   * nothing.
   */
  protected def countTotalLength(str: String, maxWidth: Float): Int = {
    val list = str.split("\r\n|\r|\n")
    var amount = list.length
    list.foreach(str => {
      amount += (str.length / maxWidth).toInt
    })
    amount
  }

  /**
   * Wraps a Scala function for Java APIs that expect java.util.function.Consumer.
   */
  protected def toJavaConsumer[T](consumer: (T) => Unit): Consumer[T] = {
    new Consumer[T] {
      override def accept(t: T): Unit = consumer(t)
    }
  }

  /**
   * Prints each row's cell class, column span and row span to standard output when
   * GeneralTableSplitter.debug is set.
   */
  protected def printTableIfDebug(rows: Seq[Row]): Unit = {
    if (GeneralTableSplitter.debug) {
      rows.foreach(row => {
        println("  new row")
        row.getCells.asScala.foreach(cell => {
          println("    " + cell.getClass + " colSpan: " + cell.getColSpan + " rowSpan: " + cell.getRowSpan)
        })
      })
    }
  }
}
