/*
 * Builds the per-page annotation table of a PDF report with easytable. Each annotation on the page
 * becomes a block of rows: a coloured number cell, an author-and-date cell, the comment text, an
 * optional zoomed-in image, review-state rows and reply rows. getRows drives the work for each
 * annotation. It creates comment, reply and review cells, builds the main rows and splits the
 * first row so the image starts on the second. It then appends reply rows and slots
 * linked-annotation images into column 0 where the measured table height allows. The row spans of
 * the image and author cells are counted in advance from the same cell lists that later become
 * rows, so any change to how many rows a part produces must change those counts too. The finished
 * rows go to GeneralTableSplitter, which regroups them into tables that fit the page height left
 * above the footer.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

import com.dorviza.cloud.core.lib.report.annotation.NoGraphicInfoForAnnotationException
import com.dorviza.cloud.core.lib.report.fontresolver.{FontPack, PDFBoxUtil}
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.aligninfo.{AlignInfo, MultiDimensionalAlignInfo}
import com.dorviza.cloud.core.lib.report.model.annotation.{Annotation, BaseAnnotation, DrawableAnnotation, ReplyAnnotation, ReviewAnnotation, ReviewState}
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import com.dorviza.cloud.core.lib.report.util.{DrawingUtils, FooterInfoForPage, TranslationHelper}
import java.awt.Color
import org.apache.commons.io.IOUtils
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.vandeseer.easytable.settings.{HorizontalAlignment, VerticalAlignment}
import org.vandeseer.easytable.structure.{Row, Table}
import org.vandeseer.easytable.structure.Table.TableBuilder
import org.vandeseer.easytable.structure.cell.{AbstractCell, ImageCell, TextCell}
import org.vandeseer.easytable.structure.cell.paragraph.{Markup, ParagraphCell}
import rst.pdfbox.layout.text.{BaseFont, FontDescriptor, TextSequenceUtil}
import rst.pdfbox.layout.util.{Pair, WordBreakerFactory}

import scala.collection.JavaConverters._

/**
 * Holds the review-state icons as PNG bytes read from the classpath. Each is loaded lazily on
 * first use and then shared by every table maker, while getReviewCells turns the bytes into a new
 * image object for each document.
 */
object AnnotationTableMaker {
  lazy val acceptedIcon = IOUtils.toByteArray(getClass.getResource("/images/accepted.png"))
  lazy val cancelledIcon = IOUtils.toByteArray(getClass.getResource("/images/cancelled.png"))
  lazy val completedIcon = IOUtils.toByteArray(getClass.getResource("/images/completed.png"))
  lazy val rejectedIcon = IOUtils.toByteArray(getClass.getResource("/images/rejected.png"))
  lazy val noneIcon = IOUtils.toByteArray(getClass.getResource("/images/none.png"))
}

/**
 * annotationsMap is keyed by page number and must contain `page`, because getRows reads it with
 * apply, which throws NoSuchElementException for a missing key. addAnnotationZoomins and alignInfo
 * together decide whether real images are drawn: with zoom-ins off or a MultiDimensionalAlignInfo,
 * image slots become empty text cells and linked annotations are not inserted.
 */
class AnnotationTableMaker(val lang: Language, val fontPack: FontPack,
                           val annotationsMap: Map[Int, Seq[Annotation]], page: Int, addAnnotationZoomins: Boolean,
                           alignInfo: AlignInfo, orientation: OrientationType, footerInfo: FooterInfoForPage)
    extends GeneralTableMaker {
  import GeneralTableMaker._

  /**
   * Relative column widths summing to 100, scaled by getCellWidth. Column 0 holds the number cell
   * and the annotation image, column 1 the author and dates, column 2 the review icon and column 3
   * the review text; comments span columns 2 and 3.
   */
  val tableWidths = Seq(20, 25, 6, 49)

  /**
   * Every table built here shares these four column widths, including the temporary tables used
   * only to measure height, so measured heights match the final layout.
   */
  private def getInitialTableBuilder(): TableBuilder = {
    val cellWidth = getCellWidth
    Table.builder.addColumnsOfWidth(cellWidth * tableWidths(0),
      cellWidth * tableWidths(1),
      cellWidth * tableWidths(2),
      cellWidth * tableWidths(3))
  }

  /**
   * Per annotation the rows come out in this order: the split first row, the image row, further
   * comment rows, main review rows, then for each reply its comment rows and review rows;
   * linked-annotation images are slotted in afterwards.
   */
  override protected def getRows(fontPack: FontPack, doc: PDDocument)(implicit localizationInfo: LocalizationInfo): Seq[Row] = {
    val annotations = annotationsMap(page)
    val prefabRows = annotations.flatMap{ annotation =>
      val commentCells = getCommentsCells(annotation.comment, fontPack)
      // Replies are sorted by messageNumber so they appear in numbered order, and this same sorted
      // sequence decides which reply counts as last when border colours are chosen.
      val sortedReplies = annotation.replies.asScala.sortBy(_.messageNumber)
      val replyCells = sortedReplies.map(reply => (reply, getCommentsCells(reply.comment, fontPack)
        .map(TableUtils.setBorderColorRight(_, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR).asInstanceOf[ParagraphCell])))
      // Only the very last review row of the whole block gets the primary bottom border. For the
      // main annotation that is its last state when there are no replies; for replies it is the
      // last state of the last reply.
      val reviewCellsMainAnnotation = annotation.states.asScala.map(review => getReviewCells(review, doc, localizationInfo, replyCells.isEmpty && review == annotation.states.asScala.last))
      val reviewCellsPerReply = sortedReplies.map(reply => (reply, reply.states.asScala.map(review => getReviewCells(review, doc, localizationInfo, reply == sortedReplies.last && review == reply.states.asScala.last)))).toMap

      // Counts every row below the first one. There is one row per comment cell, because the first
      // comment cell's slot becomes the second row added by adaptFirstRowAndAddImageCell. There is
      // also one per review row, per reply comment and per reply review. Example: 2 comment cells,
      // 1 review and one reply with 1 comment cell and no review give 2 + 1 + 1 + 0 = 4, so the
      // image spans rows 1 to 4.
      val rowSpanForImageCell = (commentCells.size + reviewCellsMainAnnotation.size + replyCells.map(_._2).flatten.size
        + reviewCellsPerReply.values.flatten.size)
      val (mainAnnotationRows, imageCell) = getMainAnnotationRow(annotation, rowSpanForImageCell, localizationInfo, commentCells, reviewCellsMainAnnotation, replyCells.nonEmpty)
      // Linked images get an invisible top border in the secondary colour so they read as a
      // continuation of the image above. They are ImageCells only when zoom-ins are on and the
      // align info is not multi-dimensional, which is exactly when insertLinkedAnnotations uses
      // them.
      val linkedAnnotationImageCells = annotation.linkedAnnotations.asScala.map(getImageCell(_, addAnnotationZoomins)).map(TableUtils.setBorderWidthTop(_, invisibleLineWidth)).map(TableUtils.setBorderColorTop(_, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR))

      // Only the first main row is split; the remaining main rows follow unchanged under the spans
      // set earlier.
      val adaptedMainRows = adaptFirstRowAndAddImageCell(mainAnnotationRows(0), imageCell, replyCells.nonEmpty) ++ mainAnnotationRows.drop(1)
      val replyRows = getReplyRows(replyCells, reviewCellsPerReply, localizationInfo)

      val returnRows = adaptedMainRows ++ replyRows
      printTableIfDebug(returnRows)
      insertLinkedAnnotations(returnRows, linkedAnnotationImageCells.to[Seq])
    }

    // The splitter receives the table-building callbacks and the available page height, and
    // regroups all prefab rows into tables that each fit on a page.
    new GeneralTableSplitter(addRowsToTable, buildTable, prefabRows, getCellWidth, getPageHeight).splitRowsSoTheyAllFitOnPages()
  }

  /**
   * Clamps each cell's row span so it ends at the last row: in row r of n rows, at most n - r rows
   * remain. Example: with 3 rows, a cell in row 1 with span 4 is cut to 2. This is needed before
   * measuring a prefix of the rows, since their cells were sized for the full block.
   */
  private def protectAgainstCellsSpanningFurtherThanTable(inputRows: Seq[Row]) = {
    (0 until inputRows.size).foldLeft[Seq[Row]](Nil)( (newRows, rowNumber) => {
      val row = inputRows(rowNumber)
      val rowSpansLeft = inputRows.size - rowNumber
      val builder = Row.builder()
      row.getCells.asScala.foreach(cell => {
        if(cell.getRowSpan > rowSpansLeft) {
          builder.add(TableUtils.setRowSpan(cell, rowSpansLeft))
        }
        else {
          builder.add(cell)
        }
      })
      newRows :+ builder.build()
    })
  }

  /**
   * In each of the four columns, stretches the lowest cell that stops above the bottom row so it
   * reaches the last row. Without this, a shortened row list (a height probe, or rows with a newly
   * appended row) would leave empty slots in the grid.
   */
  private def makeLastCellsSpanToEnd(inputRows: Seq[Row]) = {
    val rows = protectAgainstCellsSpanningFurtherThanTable(inputRows)
    if (GeneralTableSplitter.debug) {
      println("table before idMatrix")
      printTableIfDebug(rows)
    }
    // Each slot of the matrix holds -1 when no cell covers it; otherwise the code below uses the
    // value as the row index where the covering cell starts.
    val idMatrix = GeneralTableSplitter.createIdMatrix(rows)
    if (GeneralTableSplitter.debug) {
      println("idMatrix")
      idMatrix.foreach(row => println(row.mkString(" ")))
    }

    // The lookup of the lowest covered row uses find(...).get, so every column must have at least
    // one covered slot or it throws. Example: with 6 rows, if column 1 is last covered in row 3 by
    // a cell starting in row 2 with span 2, the span becomes 2 + (6 - 3 - 1) = 4, reaching row 5.
    var adaptedCells = Seq[AbstractCell]()
    (0 until 4).foldLeft(rows)( (finalRows, columnNumber) => {
      // Only adapt the last initialized cell of this column if it is not in the bottom row of the table
      val highestInitializedRow = (finalRows.size-1 to 0 by -1).find(idMatrix(_)(columnNumber) != -1).get

      if(highestInitializedRow == finalRows.size - 1) {
        finalRows
      }
      else {

      // The matrix is built once, before the fold. It stays valid because stretching changes spans
      // but never the row in which a cell starts.
      val rowToAdapt = idMatrix(highestInitializedRow)(columnNumber)
      val cellToAdapt = GeneralTableSplitter.findCellInIdMatrix(rowToAdapt, columnNumber, finalRows, idMatrix)
      finalRows.updated(rowToAdapt, finalRows(rowToAdapt).getCells.asScala.foldLeft(Row.builder)((builder, cell) => {
        // The stretched copy replaces the original in finalRows. When the fold reaches the second
        // column of a colSpan 2 cell it finds that copy, which is already in adaptedCells, so the
        // cell is extended only once.
        if (cell == cellToAdapt && !adaptedCells.contains(cell)) {
          val newCell = TableUtils.setRowSpan(cell, cell.getRowSpan + (finalRows.size - highestInitializedRow - 1))
          adaptedCells :+= newCell
          builder.add(newCell)
        }
        else
          builder.add(cell)
      }).build)
    }
    })
  }

  /**
   * Places each linked annotation image in column 0 below the previous image. The target is the
   * first row, after the row that last received an image, where a prefix table ending at that row
   * measures taller than the whole block. If no such row exists, the image goes into a new row at
   * the end. The fold carries the rows and the index of the row that last received an image,
   * starting at 1, the row where the main image begins.
   */
  private def insertLinkedAnnotations(annotationRows: Seq[Row], linkedAnnotationImageCells: Seq[AbstractCell]) = {
    if(!linkedAnnotationImageCells.isEmpty && addAnnotationZoomins && !alignInfo.isInstanceOf[MultiDimensionalAlignInfo]) {
      // Builds a measuring table from rows 0 to currentRow, with the lowest cell of each column
      // stretched to that last row so the prefix forms a complete grid.
      def getTempTable(finalRows: Seq[Row], currentRow: Int) = {
        val tempTableBuilder = getInitialTableBuilder()
        val rowsToAdd = finalRows.take(currentRow + 1)
        makeLastCellsSpanToEnd(rowsToAdd).foreach(tempTableBuilder.addRow)
        tempTableBuilder.build()
      }

      linkedAnnotationImageCells.foldLeft((annotationRows, 1)) {
        case ((finalRows, lastRowAdded), linkedAnnotationImageCell: ImageCell) =>
          printTableIfDebug(finalRows)

          // Height of the whole block as it stands now, used as the limit for the prefix probes
          // below.
          val tableBuilder = getInitialTableBuilder()
          finalRows.foreach(tableBuilder.addRow)
          val tableHeight = tableBuilder.build().getHeight

          var currentRow = lastRowAdded + 1
          // Declared as a def, so each loop test builds a fresh prefix table for the current value
          // of currentRow.
          def tempTable = getTempTable(finalRows, currentRow)
          while(tempTable.getHeight <= tableHeight && finalRows.size > currentRow) {
            currentRow += 1
          }

          // The probes ran out of rows without passing the limit, so the image gets a row of its
          // own at the end.
          if(currentRow >= finalRows.size) {
            val newRows = insertLinkedAnnotationInNewRow(finalRows, linkedAnnotationImageCell)
            (lastRowAdded + 1 to currentRow).foreach(index => tableBuilder.addRow(newRows(index)))
            (newRows, currentRow)
          }
          else {
            // The linked image starts at currentRow, and the previous image is cut to end just
            // above it.
            val newRows = insertLinkedAnnotationInExistingRow(finalRows, linkedAnnotationImageCell, currentRow)
            (lastRowAdded + 1 to currentRow).foreach(index => tableBuilder.addRow(newRows(index)))

            (newRows, currentRow)
          }
      }._1
    }
    else annotationRows
  }

  // Only image cells drawn by AnnotationCellDrawer count, so review icons are skipped.
  private def getLastAnnotationImageRowIndex(annotationRows: Seq[Row]): Int =
    (annotationRows.size - 1 to 0 by -1).find(index => {
      annotationRows(index).getCells.asScala.exists(cell => cell.isInstanceOf[ImageCell] && cell.getDrawer.isInstanceOf[AnnotationCellDrawer])
    }).get

  /**
   * Ends the previous annotation image just above rowToInsertInto and starts the linked image in
   * that row, spanning to the end. Example: with 8 rows, a previous image in row 1 and insertion
   * at row 4, the previous image spans 3 rows (1 to 3) and the linked one 4 rows (4 to 7).
   * getLastAnnotationImageRowIndex throws if no row holds an image with an AnnotationCellDrawer.
   */
  private def insertLinkedAnnotationInExistingRow(annotationRows: Seq[Row], linkedAnnotationImageCell: ImageCell, rowToInsertInto: Int) = {
    val lastImageRowIndex = getLastAnnotationImageRowIndex(annotationRows)
    val newPreviouslyLastImageRow = {
      val newCells = annotationRows(lastImageRowIndex).getCells.asScala.map {
        // Only the image that is its row's first cell (the column 0 cell) is changed. Its bottom
        // border turns invisible in the secondary colour so the two images join visually.
        case cell: ImageCell if (annotationRows(lastImageRowIndex).getCells.get(0) == cell) => {
          val tempCell = TableUtils.setRowSpan(cell, rowToInsertInto - lastImageRowIndex)
          val tempCell2 = TableUtils.setBorderWidthBottom(tempCell, invisibleLineWidth)
          TableUtils.setBorderColorBottom(tempCell2, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR)
        }
        case otherCell => otherCell
      }
      val builder = Row.builder()
      newCells.foreach(builder.add)
      builder.build()
    }

    val newRow = {
      val linkedAnnotationImageWithCorrectSpanning = TableUtils.setRowSpan(linkedAnnotationImageCell, annotationRows.size - rowToInsertInto)
      // Prepending puts the image in column 0. The row's existing cells keep their columns,
      // because column 0 of this row was covered from above by the image that is now shortened.
      val newCells = linkedAnnotationImageWithCorrectSpanning +: annotationRows(rowToInsertInto).getCells.asScala
      val builder = Row.builder()
      newCells.foreach(builder.add)
      builder.build()
    }

    annotationRows.updated(lastImageRowIndex, newPreviouslyLastImageRow).updated(rowToInsertInto, newRow)
  }

  /**
   * Appends a row holding only the linked image, then stretches the lowest cells of the other
   * columns down into it. Column 0 is already filled by the new image, so the previous image keeps
   * its span and only its bottom border is restyled.
   */
  private def insertLinkedAnnotationInNewRow(annotationRows: Seq[Row], linkedAnnotationImageCell: ImageCell) = {
    val spanCorrect = {
      val newRow = Row.builder().add(linkedAnnotationImageCell).build()

      makeLastCellsSpanToEnd(annotationRows :+ newRow)
    }
    if(GeneralTableSplitter.debug) {
      println("Inserting linked annotation in new row")
      printTableIfDebug(spanCorrect)
    }
    // Searched in the rows before the append, whose indices match spanCorrect.
    val lastImageRowIndex = getLastAnnotationImageRowIndex(annotationRows)
    val newLastImageRow = {
      val newCells = spanCorrect(lastImageRowIndex).getCells.asScala.map {
        case cell: ImageCell if (spanCorrect(lastImageRowIndex).getCells.get(0) == cell) => {
          val tempCell = TableUtils.setBorderWidthBottom(cell, invisibleLineWidth)
          TableUtils.setBorderColorBottom(tempCell, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR)
        }
        case otherCell => otherCell
      }
      val builder = Row.builder()
      newCells.foreach(builder.add)
      builder.build()
    }
    spanCorrect.updated(lastImageRowIndex, newLastImageRow)
  }

  // Returns all the rows needed for the main annotation, as well as the image cell, which is placed separately
  protected def getMainAnnotationRow(annotation: Annotation, rowSpanForImageCell: Int, localizationInfo: LocalizationInfo, commentCells: Seq[ParagraphCell], reviewCellsMainAnnotation: Seq[Row], hasReplies: Boolean): (Seq[Row], AbstractCell) = {
    val row = getFirstRowForMainAnnotation(annotation, localizationInfo, commentCells, reviewCellsMainAnnotation, hasReplies)
    // The span is kept at 1 or more so the image cell always covers at least the second row.
    val imageCell = {
    TableUtils.setRowSpan(getImageCell(annotation, addAnnotationZoomins)
      , Math.max(1, rowSpanForImageCell)) match {
      case x => TableUtils.setBorderColorLeft(x, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
    }}

    // Each further comment cell gets a row of its own spanning columns 2 and 3; columns 0 and 1 in
    // those rows are covered by the image and author cells from above.
    val finalRow = if(commentCells.size > 1) {
      row +: commentCells.drop(1).map(commentCell => {
        Row.builder().add(TableUtils.setColSpan(commentCell, 2)).build()
      })
    }
    else Seq(row)

    (finalRow ++ reviewCellsMainAnnotation, imageCell)
  }

  private def getFirstRowForMainAnnotation(annotation: Annotation, localizationInfo: LocalizationInfo, commentCells: Seq[ParagraphCell], reviewCellsMainAnnotation: Seq[Row], hasReplies: Boolean) = {
    val nameAndDateCell = getNameAndDateCell(annotation, localizationInfo) match {
      // The author cell spans the first row, the extra row added by adaptFirstRowAndAddImageCell,
      // one row per further comment cell and every main review row. Example: 3 comment cells and 2
      // reviews give 3 + 2 + 1 = 6 rows.
      case x => TableUtils.setRowSpan(x, commentCells.size + reviewCellsMainAnnotation.size + 1) match {
        // With no replies and no reviews, the author and comment cells end the block, so they take
        // the primary bottom border.
        case y if !hasReplies && reviewCellsMainAnnotation.isEmpty =>
          TableUtils.setBorderColorBottom(y, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
        case y => y
      }
    }
    val commentCell = TableUtils.setColSpan(commentCells(0), 2) match {
      case x if !hasReplies && reviewCellsMainAnnotation.isEmpty => TableUtils.setBorderColorBottom(x, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
      case x => x
    }
    // The cell order must stay number, author, comment, because adaptFirstRowAndAddImageCell reads
    // these cells by index 0, 1 and 2.
    Row.builder.add(getNumberCell(annotation.messageNumber, annotation.color)).add(nameAndDateCell).add(commentCell).build
  }

  /**
   * Builds a two-cell row: the image, restyled to join the cell above, next to the last cell of
   * the given row, or an empty text cell when no row is given.
   */
  protected def addImageCellToNonFirstRow(row: Option[Row], imageCell: ImageCell) = {
    val newImageCell = TableUtils.setBorderWidth(imageCell, normalLineWidth) match {
      case x => TableUtils.setBorderWidthTop(x, invisibleLineWidth) match {
        case x2 => TableUtils.setBorderColorLeft(x2, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR) match {
          case x3 => TableUtils.setPaddingTop(x3, 10f)
        }
      }
    }
    val paragraphCell = row.map(_.getCells.asScala.last).getOrElse(TextCell.builder.text("").build)
    Row.builder().add(newImageCell).add(paragraphCell).build()
  }

  // Splits the first row so that the image cell can start on a second row, next to the rest of the comment
  protected def adaptFirstRowAndAddImageCell(firstRow: Row, imageCell: AbstractCell, hasReplies: Boolean): Seq[Row] = {
    // Expects the first row to be number, author and comment cells as built by
    // getFirstRowForMainAnnotation, and the comment's first processable to be a Markup; anything
    // else throws.
    val commentCell = firstRow.getCells.get(2).asInstanceOf[ParagraphCell]

    // Only the first processable is split up; any further processables are moved to the second row
    val processable = commentCell.getParagraph.getProcessables.get(0)

    val markup = processable match {
      case markup: Markup => markup
      case _ => throw new Exception
    }
    val text = markup.getMarkup.trim
    val baseFont = markup.getBaseFont
    val specialMargin = 2.5f
    val imageMargin = 10f
    val fontSize = DrawingUtils.TABLE_FONT_SIZE
    val fontDescriptor = new FontDescriptor(baseFont.getPlainFont, fontSize)
    val alignment = commentCell.getSettings.getHorizontalAlignment
    // Comments span columns 2 and 3, so the first line may use 6 + 49 = 55 width units.
    val maxWidth = getCellWidth * (tableWidths(2) + tableWidths(3))
    // Color markup is not drawn, so it is left out when measuring the text
    val textWithoutMarkup = text.replaceAll("\\{color:#\\d{6}\\}", "")
    // A split happens when the comment has several lines or is at least as wide as the two
    // columns. Otherwise the whole comment stays in the first row, and the second row holds only
    // the image and a near-empty cell.
    if (text.contains("\n") || TextSequenceUtil.getStringWidth(textWithoutMarkup, fontDescriptor) >= maxWidth) {
      val wordBreaker = WordBreakerFactory.getWorkBreaker
      // For multi-line text only the first line is broken. Whatever of that line does not fit,
      // joined by newlines with all later lines, forms the second part.
      val brokenWord = if (text.contains("\n")) {
        val firstPartSplit = text.split("\n")
        val brokenFirstPart = wordBreaker.breakWord(firstPartSplit.head, fontDescriptor, maxWidth, true)
        new Pair(brokenFirstPart.getFirst, brokenFirstPart.getSecond + "\n" + firstPartSplit.drop(1).mkString("\n"))
      } else {
        wordBreaker.breakWord(text, fontDescriptor, maxWidth, true)
      }
      // The number cell gets an invisible bottom border so it merges with the image below, primary
      // left and top borders for the block edge, and a small bottom padding.
      val firstRowCell1 = TableUtils.setBorderWidthBottom(firstRow.getCells.get(0), invisibleLineWidth)
      val firstRowCell1border = TableUtils.setBorderColorBottom(firstRowCell1, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR)
      val firstRowCell1left = TableUtils.setBorderColorLeft(firstRowCell1border, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
      val firstRowCell1top = TableUtils.setBorderColorTop(firstRowCell1left, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
      val firstRowCell1padding = TableUtils.setPaddingBottom(firstRowCell1top, specialMargin)

      // The part that fits stays on the first row, styled like the comment cell but with an
      // invisible bottom border toward its continuation.
      val cell3 = getParagraphCell(brokenWord.getFirst.trim, baseFont, fontSize, alignment) match {
        case x => TableUtils.setColSpan(x, 2) match {
          case x2 => TableUtils.setBorderWidth(x2, normalLineWidth) match {
            case x3 => TableUtils.setBorderWidthBottom(x3, invisibleLineWidth) match {
              case x4 => TableUtils.setBorderColorBottom(x4, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR) match {
                case x5 => TableUtils.setPaddingBottom(x5, specialMargin) match {
                  case x6 => TableUtils.setBorderColorTop(x6, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
                }
              }
            }
          }
        }
      }

      // The author cell closes with the primary colour only when no replies follow; when there are
      // replies, the reply rows carry the closing border.
      val nameAndDateCell = TableUtils.setBorderColorTop(firstRow.getCells.get(1), DrawingUtils.TABLE_PRIMARY_BORDER_COLOR) match {
        case x if !hasReplies => TableUtils.setBorderColorBottom(x, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
        case x => TableUtils.setBorderColorBottom(x, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR)
      }

      val newFirstRow = Row.builder().add(firstRowCell1padding).add(nameAndDateCell).add(cell3).build()

      // The image takes column 0 of the second row, under the number cell. It is joined to that
      // cell by an invisible top border and pushed down by imageMargin.
      val firstCell = TableUtils.setBorderWidth(imageCell, normalLineWidth) match {
        case x => TableUtils.setBorderWidthTop(x, invisibleLineWidth) match {
          case x2 => TableUtils.setBorderColorTop(x2, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR) match {
            case x3 => TableUtils.setBorderColorBottom(x3, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR) match {
              case x4 => TableUtils.setPaddingTop(x4, imageMargin)
            }
          }
        }
      }
      // The remainder of the first processable plus every later processable of the original
      // paragraph make up the second-row text.
      val otherBuilder = ParagraphCell.Paragraph.builder()
      otherBuilder.append(Markup.builder().markup(brokenWord.getSecond.trim).baseFont(baseFont).fontSize(fontSize.toFloat).build())

      commentCell.getParagraph.getProcessables.asScala.tail.foreach {
        case m: Markup => otherBuilder.append(m)
      }

      // The original comment cell's bottom colour is carried over to the continuation cell, so the
      // block keeps the closing border chosen in getFirstRowForMainAnnotation.
      val bottomColorParagraphCell = firstRow.getCells.get(2).getBorderColorBottom

      val cell4 = ParagraphCell.builder()
        .horizontalAlignment(alignment)
        .lineSpacing(1.7f)
        .verticalAlignment(VerticalAlignment.TOP)
        .paddingLeft(otherPadding).paddingRight(otherPadding)
        .paddingBottom(otherPadding)
        .textColor(DrawingUtils.TEXT_COLOR)
        .colSpan(2)
        .borderColor(DrawingUtils.TABLE_BORDER_COLOR)
        .borderColorBottom(bottomColorParagraphCell)
        .borderColorRight(DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
        .borderWidth(normalLineWidth)
        .borderWidthTop(invisibleLineWidth)
        .borderColorTop(DrawingUtils.TABLE_SECONDARY_BORDER_COLOR)
        .paddingTop(specialMargin)
        .paragraph(otherBuilder.build())
        .build()

      val secondRow = Row.builder().add(firstCell).add(cell4).build()
      Seq(newFirstRow, secondRow)
    }
    else {
      // No split: the first row keeps the full comment, with the same joined-border styling as in
      // the split case.
      val firstRowCell1 = TableUtils.setBorderWidthBottom(firstRow.getCells.get(0), invisibleLineWidth)
      val firstRowCell1border = TableUtils.setBorderColorBottom(firstRowCell1, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR)
      val firstRowCell1padding = TableUtils.setPaddingBottom(firstRowCell1border, specialMargin)
      val firstRowCell1BothBorders = TableUtils.setBorderColorTop(firstRowCell1padding, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
      val firstRowCell1Left = TableUtils.setBorderColorLeft(firstRowCell1BothBorders, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)

      val nameAndDateCell = TableUtils.setBorderColorTop(firstRow.getCells.get(1), DrawingUtils.TABLE_PRIMARY_BORDER_COLOR) match {
        case x if !hasReplies => TableUtils.setBorderColorBottom(x, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
        case x => TableUtils.setBorderColorBottom(x, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR)
      }

      val bottomColorParagraphCell = firstRow.getCells.get(2).getBorderColorBottom
      // The comment cell's bottom border becomes invisible toward the second row, but its colour
      // is kept so it carries through to secondParagraphCell.
      val cell3 = TableUtils.setBorderWidthBottom(firstRow.getCells.get(2), invisibleLineWidth) match {
        case x => TableUtils.setBorderColorBottom(x, bottomColorParagraphCell) match {
          case x2 => TableUtils.setPaddingBottom(x2, specialMargin) match {
            case x3 => TableUtils.setBorderColorTop(x3, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR) match {
              case x4 => TableUtils.setBorderColorRight(x4, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
            }
          }
        }
      }
      val newFirstRow = Row.builder().add(firstRowCell1Left).add(nameAndDateCell).add(cell3).build()
      val firstCell = TableUtils.setBorderWidthTop(imageCell, invisibleLineWidth) match {
        case x => TableUtils.setBorderColorTop(x, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR) match {
          case x2 => TableUtils.setPaddingTop(x2, imageMargin) match {
            case x3 => TableUtils.setBorderColorLeft(x3, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR) match {
              case x4 => TableUtils.setBorderColorBottom(x4, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
            }
          }
        }
      }
      // An empty text at font size 1 adds little height while still filling columns 2 and 3 beside
      // the image.
      val secondParagraphCell = getParagraphCell("", baseFont, 1, alignment, 2) match {
        case x => TableUtils.setBorderWidthTop(x, invisibleLineWidth) match {
          case x2 => TableUtils.setBorderColorTop(x2, DrawingUtils.TABLE_SECONDARY_BORDER_COLOR) match {
            case x3 => TableUtils.setPaddingTop(x3, specialMargin) match {
              case x4 => TableUtils.setBorderColorRight(x4, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR) match {
                case x5 => TableUtils.setBorderColorBottom(x5, bottomColorParagraphCell)
              }
            }
          }
        }
      }
      val secondRow = Row.builder().add(firstCell).add(secondParagraphCell).build()
      Seq(newFirstRow, secondRow)
    }
  }

  /**
   * Wraps the text in the body-text colour markup on both sides; colSpan defaults to 1.
   */
  protected def getParagraphCell(text: String, font: BaseFont, fontSize: Int, alignment: HorizontalAlignment, colSpan: Int = 1): ParagraphCell = {
    val paragraphCellBuilder = ParagraphCell.builder()
      .horizontalAlignment(alignment)
      .lineSpacing(1.7f)
      .verticalAlignment(VerticalAlignment.TOP)
      .paddingLeft(otherPadding).paddingRight(otherPadding)
      .paddingBottom(otherPadding)
      .textColor(DrawingUtils.TEXT_COLOR)
      .borderColor(DrawingUtils.TABLE_BORDER_COLOR)
      .borderWidth(normalLineWidth)
      .borderColorRight(DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
      .colSpan(colSpan)

    val paragraphBuilder = ParagraphCell.Paragraph.builder()
    paragraphBuilder.append(Markup.builder().markup("{color:#323232}" + text + "{color:#323232}").baseFont(font).fontSize(fontSize.toFloat).build())
    paragraphCellBuilder.paragraph(paragraphBuilder.build()).build()
  }

  protected def getReplyRows(replyCells: Seq[(ReplyAnnotation, Seq[ParagraphCell])], reviewCellsPerReply: Map[ReplyAnnotation, Seq[Row]], localizationInfo: LocalizationInfo): Seq[Row] = {
    replyCells.flatMap(replyCell => {
      val reply = replyCell._1
      val cells = replyCell._2
      // Each reply's author cell spans its comment rows and its review rows; only the last reply
      // closes with the primary bottom border.
      val nameAndDateCell = (getNameAndDateCell(reply, localizationInfo) match {
        case x => TableUtils.setRowSpan(x, cells.size + reviewCellsPerReply.getOrElse(reply, Nil).size)
      }) match {
        case x if replyCell == replyCells.last => TableUtils.setBorderColorBottom(x, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
        case x => x
      }
      val paragraphCell = TableUtils.setColSpan(cells(0), 2) match {
        // The first comment cell closes the block only when it belongs to the last reply and that
        // reply has no review rows after it.
        case x if replyCell == replyCells.last && reviewCellsPerReply.getOrElse(reply, Nil).isEmpty => TableUtils.setBorderColorBottom(x, DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
        case x => x
      }
      // Put name and date cell on the first row of the comments, as well as the first line of the comment itself
      val replyRow1 = Row.builder().add(nameAndDateCell).add(paragraphCell).build()

      // Put all other comment parts in rows of their own
      val otherCommentParts = cells.drop(1).map(replyCell => {
        Row.builder().add(TableUtils.setColSpan(replyCell, 2)).build()
      })
      // Each reply yields its first comment row, then its further comment rows, then its review
      // rows.
      if(otherCommentParts.nonEmpty) {
        (replyRow1 +: otherCommentParts) ++ reviewCellsPerReply.getOrElse(reply, Nil)
      } else replyRow1 +: reviewCellsPerReply.getOrElse(reply, Nil)

    })
  }

  /**
   * The text colour is derived by DrawingUtils from the annotation colour, and the font is picked
   * from the bold fonts for the number's characters. BackgroundTextDrawer then paints the
   * annotation colour behind the text.
   */
  private def getNumberCell(number: String, backgroundColor: Color) = {
    val textColor = DrawingUtils.getFontColorForBackgroundColor(backgroundColor)
    val font = PDFBoxUtil.getStringAndFontForText(number, fontPack.boldFonts)._2
    val textCell = TextCell.builder()
      .text(number)
      .verticalAlignment(VerticalAlignment.TOP)
      .horizontalAlignment(HorizontalAlignment.LEFT)
      .borderColorBottom(DrawingUtils.TABLE_BORDER_COLOR)
      .borderColorTop(DrawingUtils.TABLE_BORDER_COLOR)
      .borderColorLeft(DrawingUtils.TABLE_BORDER_COLOR)
      .borderColorRight(DrawingUtils.TABLE_BORDER_COLOR)
      .borderWidth(normalLineWidth)
      .textColor(textColor)
      .fontSize(DrawingUtils.TABLE_FONT_SIZE)
      .font(font)
      .paddingTop(topPadding)
      .paddingLeft(topPadding)
      .paddingBottom(0)
      .build()

    val drawer = new BackgroundTextDrawer(textCell, backgroundColor)
    textCell.setDrawer(drawer)
    textCell
  }

  /**
   * A null graphic info throws NoGraphicInfoForAnnotationException. Without zoom-ins, or with
   * multi-dimensional align info, an empty bordered text cell keeps the slot filled. Only a real
   * image cell gets an AnnotationCellDrawer, which getLastAnnotationImageRowIndex uses to tell
   * annotation images from review icons.
   */
  private def getImageCell(annotation: DrawableAnnotation, addAnnotationZoomins: Boolean) = {
    annotation.getAnnotationGraphicInfo match {
      case null => throw NoGraphicInfoForAnnotationException
      case graphicInfo if alignInfo.isInstanceOf[MultiDimensionalAlignInfo] || !addAnnotationZoomins => TextCell.builder().text("")
        .borderWidth(normalLineWidth)
        .build()
      case graphicInfo => {
        val imageCell = ImageCell.builder()
          .verticalAlignment(VerticalAlignment.TOP)
          .horizontalAlignment(HorizontalAlignment.CENTER)
          .image(graphicInfo.image)
          .borderWidth(normalLineWidth)
          .borderColor(DrawingUtils.TABLE_BORDER_COLOR)
          .build()
        val drawer = new AnnotationCellDrawer(imageCell, annotation)
        imageCell.setDrawer(drawer)

        imageCell
      }
    }
  }

  private def getNameAndDateCell(annotation: BaseAnnotation, localizationInfo: LocalizationInfo): ParagraphCell = {
    // Only shown when the annotation was modified after its creation
    val editedStringOpt =
      // A null modified date, one equal to the creation date, or a failure to format it all give
      // no modified section.
      if (Option(annotation.date).isEmpty) None
      else if (annotation.date == annotation.creationdate) None
      else {
        try {
          val dateFromEpoch = annotation.date
          Some("\n\n*{color:#33383E}" + TranslationHelper.getString(lang, "modified") + "{color:#33383E}*\n" +
            "{color:#aaaaaa}" + TranslationHelper.getDateString(dateFromEpoch, localizationInfo) + "{color:#aaaaaa}")
        } catch {
          case _: Throwable => None
        }
      }
    // The created label appears only when a modified section follows, so the two dates can be told
    // apart.
    val createdLabel = editedStringOpt match {
      case Some(_) => "\n*{color:#33383E}" + TranslationHelper.getString(lang, "created") + "{color:#33383E}*"
      case None => ""
    }
    // If formatting the creation date fails, only the closing colour tag remains.
    val dateString = (try {
      val dateFromEpoch = annotation.creationdate
      createdLabel + "\n{color:#aaaaaa}" + TranslationHelper.getDateString(dateFromEpoch, localizationInfo)
    } catch {
      case _: Throwable => ""
    }) + "{color:#aaaaaa}"

    val paragraphBuilder = ParagraphCell.Paragraph.builder()
    // The author and date texts are split into parts, each paired with a font index from
    // regularFonts, and each part is written with that base font. Only the author is escaped,
    // because the date strings carry markup of their own. The cell reads: author, then creation
    // date, then the modified section if any.
    for ((namePart, fontIndex) <- PDFBoxUtil.textToFontAndAmountList(annotation.author, fontPack.regularFonts)) {
      val baseFont = PDFBoxUtil.getBaseFontFromFontPack(fontPack, fontIndex)
      paragraphBuilder.append(Markup.builder().markup("{color:#323232}" + escapeMarkdown(namePart) + "{color:#323232}").baseFont(baseFont).fontSize(DrawingUtils.TABLE_FONT_SIZE.toFloat).build())
    }
    for ((datePart, fontIndex) <- PDFBoxUtil.textToFontAndAmountList(dateString, fontPack.regularFonts)) {
      val baseFont = PDFBoxUtil.getBaseFontFromFontPack(fontPack, fontIndex)
      paragraphBuilder.append(Markup.builder().markup(datePart).baseFont(baseFont).fontSize(DrawingUtils.TABLE_FONT_SIZE.toFloat).build())
    }
    editedStringOpt.foreach(editedString => {
      for ((datePart, fontIndex) <- PDFBoxUtil.textToFontAndAmountList(editedString, fontPack.regularFonts)) {
        val baseFont = PDFBoxUtil.getBaseFontFromFontPack(fontPack, fontIndex)
        paragraphBuilder.append(Markup.builder().markup(datePart).baseFont(baseFont).fontSize(DrawingUtils.TABLE_FONT_SIZE.toFloat).build())
      }
    })

    ParagraphCell.builder()
      .paragraph(paragraphBuilder.build())
      .lineSpacing(normalLineSpacing)
      .verticalAlignment(VerticalAlignment.TOP)
      .horizontalAlignment(HorizontalAlignment.LEFT)
      .textColor(DrawingUtils.TEXT_COLOR)
      .borderColor(DrawingUtils.TABLE_BORDER_COLOR)
      .borderWidth(normalLineWidth)
      .fontSize(DrawingUtils.TABLE_FONT_SIZE)
      .padding(otherPadding)
      .paddingTop(otherPadding / 2)
      .build()
  }

  /**
   * A review row puts the icon in column 2 and the text in column 3, while columns 0 and 1 are
   * covered by spans from above. A new image object is created in doc from the cached bytes on
   * each call.
   */
  protected def getReviewCells(reviewAnnotation: ReviewAnnotation, doc: PDDocument, localizationInfo: LocalizationInfo, isLastRow: Boolean): Row = {
    val icon = reviewAnnotation.state match {
      case ReviewState.accepted => PDImageXObject.createFromByteArray(doc, AnnotationTableMaker.acceptedIcon, "accepted icon")
      case ReviewState.rejected => PDImageXObject.createFromByteArray(doc, AnnotationTableMaker.rejectedIcon, "rejected icon")
      case ReviewState.completed => PDImageXObject.createFromByteArray(doc, AnnotationTableMaker.completedIcon, "completed icon")
      case ReviewState.cancelled => PDImageXObject.createFromByteArray(doc, AnnotationTableMaker.cancelledIcon, "cancelled icon")
      case ReviewState.none => PDImageXObject.createFromByteArray(doc, AnnotationTableMaker.noneIcon, "none icon")
    }
    val date = try {
      val dateFromEpoch = reviewAnnotation.date
      TranslationHelper.getDateString(dateFromEpoch, localizationInfo)
    } catch {
      case _: Throwable => ""
    }
    // The text is the bold translated state name, the accepted_by_person phrase and the escaped
    // author, then the date on the next line; a failed date format leaves that line empty.
    val text = "*{color:#33383E}" + TranslationHelper.getString(localizationInfo.language, reviewAnnotation.state.name) + "* " +
      TranslationHelper.getString(localizationInfo.language, "accepted_by_person") + "{color:#33383E} {color:#323232}" +
      escapeMarkdown(reviewAnnotation.author) + "{color:#323232}\n{color:#aaaaaa}" + date + "{color:#aaaaaa}"

    val paragraphBuilder = ParagraphCell.Paragraph.builder()
    for ((textPart, fontIndex) <- PDFBoxUtil.textToFontAndAmountList(text, fontPack.regularFonts)) {
      val baseFont = PDFBoxUtil.getBaseFontFromFontPack(fontPack, fontIndex)
      paragraphBuilder.append(Markup.builder().markup(textPart).baseFont(baseFont).fontSize(DrawingUtils.TABLE_FONT_SIZE.toFloat).build())
    }

    // isLastRow gives the primary colour to the row that ends the whole annotation block.
    val bottomBorderColor = if (isLastRow) DrawingUtils.TABLE_PRIMARY_BORDER_COLOR else DrawingUtils.TABLE_SECONDARY_BORDER_COLOR
    val iconCell = ImageCell.builder()
      .verticalAlignment(VerticalAlignment.TOP)
      .horizontalAlignment(HorizontalAlignment.CENTER)
      .borderColor(DrawingUtils.TABLE_BORDER_COLOR)
      .borderWidth(normalLineWidth)
      .borderColorBottom(bottomBorderColor)
      .image(icon)
      .scale(0.15f)
      .build()
    val paragraphCell = ParagraphCell.builder()
      .lineSpacing(normalLineSpacing)
      .paragraph(paragraphBuilder.build())
      .verticalAlignment(VerticalAlignment.TOP)
      .horizontalAlignment(HorizontalAlignment.LEFT)
      .borderColor(DrawingUtils.TABLE_BORDER_COLOR)
      .borderWidth(normalLineWidth)
      .borderColorBottom(bottomBorderColor)
      .padding(otherPadding)
      .paddingTop(otherPadding / 2)
      .borderColorRight(DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
      .build()
    Row.builder().add(iconCell).add(paragraphCell).build()
  }

  override protected def getTitle(implicit localizationInfo: LocalizationInfo): Option[String] = {
    // The translated label is followed by the page number this table covers.
    Some(TranslationHelper.getString(lang, "annotations_on_page") + " " + page)
  }

  override protected def getPageRectangle(): PDRectangle = orientation match {
    case OrientationType.landscape => landscapeRectangle
    case OrientationType.portrait => portraitRectangle
  }

  override protected def getCellWidth(): Float = orientation match {
    case OrientationType.landscape => cellWidthLandscape
    case OrientationType.portrait => cellWidthPortrait
  }

  /**
   * Height left for the table after the footer text; getRows passes it to the splitter as the page
   * limit.
   */
  protected def getPageHeight(): Double = orientation match {
    case OrientationType.landscape => pageHeightLandscape - footerInfo.textHeight
    case OrientationType.portrait => pageHeightPortrait - footerInfo.textHeight
  }

  /**
   * The header labels span 1, 1 and 2 columns, matching the four columns whose last two hold
   * comments.
   */
  override protected def buildTable(margin: Float, cellWidth: Float)(implicit localizationInfo: LocalizationInfo): TableBuilder = {
    getInitialTableBuilder()
      .padding(5f)
      .borderWidth(normalLineWidth)
      .borderColor(DrawingUtils.TABLE_PRIMARY_BORDER_COLOR)
      .addRow(makeHeaderRow(Seq(
        (TranslationHelper.getString(lang, "annotation"), 1),
        (TranslationHelper.getString(lang, "details"), 1),
        (TranslationHelper.getString(lang, "comments"), 2)), fontPack))
  }
}
