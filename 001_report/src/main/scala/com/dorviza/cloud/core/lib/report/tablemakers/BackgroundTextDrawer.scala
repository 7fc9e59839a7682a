/*
 * Draws a text cell with a filled colour rectangle behind the text. The rectangle is filled first,
 * and the inherited text drawing then paints over it.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

import java.awt._

import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.vandeseer.easytable.drawing.DrawingContext
import org.vandeseer.easytable.drawing.cell.TextCellDrawer
import org.vandeseer.easytable.structure.cell.TextCell
import org.vandeseer.easytable.util.PdfUtil

class BackgroundTextDrawer(textCell: TextCell, val backgroundColor: Color) extends TextCellDrawer[TextCell](textCell) {

  override def drawContent(drawingContext: DrawingContext): Unit = {
    val startX: Float = drawingContext.getStartingPoint.x
    val yOffset: Float = drawingContext.getStartingPoint.y + getAdaptionForVerticalAlignment
    val xOffset: Float = startX + cell.getPaddingLeft
    val height: Float = cell.getTextHeight
    val textWidth: Float = PdfUtil.getStringWidth(cell.getText, cell.getFont, cell.getFontSize)

    val contentStream: PDPageContentStream = drawingContext.getContentStream
    val leftPadding = cell.getPaddingLeft
    val topPadding = cell.getPaddingTop

    // The box runs vertically from yOffset − topPadding − textHeight up to yOffset + topPadding.
    // Horizontally it starts at the cell's x and covers the text width plus the left padding on
    // each side.
    val newXOffset = (xOffset - leftPadding)
    val newYOffset = yOffset - topPadding - height
    val newWidth = (textWidth + 2 * leftPadding)
    val newHeight = (height + 2 * topPadding)

    contentStream.addRect(newXOffset, newYOffset, newWidth, newHeight)

    contentStream.setNonStrokingColor(backgroundColor)
    contentStream.fill()

    // Called after the fill so the text lands on top of the background.
    super.drawContent(drawingContext)

  }

}
