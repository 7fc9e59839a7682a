// Stand-in for easytable's ParagraphCellDrawer, written for this project from easytable 0.8.5's
// drawing of cells: draws the lines of a ParagraphCell with PDFBox, aligned inside the paddings.
package org.vandeseer.easytable.drawing.cell

import java.awt.Color

import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.vandeseer.easytable.drawing.DrawingContext
import org.vandeseer.easytable.settings.HorizontalAlignment
import org.vandeseer.easytable.structure.cell.paragraph.{ParagraphCell, TextLayout}

class ParagraphCellDrawer extends AbstractCellDrawer[ParagraphCell] {

  override def drawContent(drawingContext: DrawingContext): Unit = {
    val stream = drawingContext.getContentStream
    val start = drawingContext.getStartingPoint
    val textColor = Option(cell.getTextColor).getOrElse(Color.BLACK)
    val innerWidth = cell.getWidth - cell.getHorizontalPadding
    // Top of the text: the vertical alignment places the block of calculateInnerHeight().
    var top = start.y + getAdaptionForVerticalAlignment

    stream.saveGraphicsState()
    cell.getLines.foreach { line =>
      val lineHeight = line.size * cell.getLineSpacing
      val free = innerWidth - line.width
      val left = start.x + cell.getPaddingLeft +
        (if (cell.isHorizontallyAligned(HorizontalAlignment.RIGHT)) free
         else if (cell.isHorizontallyAligned(HorizontalAlignment.CENTER)) free / 2
         else 0f)
      // The glyphs sit in the middle of the line; the extra line spacing goes half above, half below.
      val baseline = top - (lineHeight - line.size) / 2 - line.ascent
      line.fragments.foldLeft(left) { (x, fragment) =>
        drawFragment(stream, fragment, x, baseline, textColor)
        x + fragment.width
      }
      top -= lineHeight
    }
    stream.restoreGraphicsState()
  }

  override protected def calculateInnerHeight(): Float = cell.getTextHeight

  private def drawFragment(stream: PDPageContentStream, fragment: TextLayout.Fragment, x: Float, baseline: Float,
                           textColor: Color): Unit = {
    val style = fragment.style
    val color = style.color.getOrElse(textColor)
    val y = baseline + style.script.rise * style.size

    stream.beginText()
    stream.setFont(style.font, style.fontSize)
    stream.setNonStrokingColor(color)
    stream.newLineAtOffset(x, y)
    stream.showText(fragment.text)
    stream.endText()

    def rule(offset: Float): Unit = {
      stream.setStrokingColor(color)
      stream.setLineWidth(math.max(0.5f, style.fontSize * 0.06f))
      stream.moveTo(x, y + offset * style.fontSize)
      stream.lineTo(x + fragment.width, y + offset * style.fontSize)
      stream.stroke()
    }
    if (style.underline) rule(-0.12f)
    if (style.strike) rule(0.3f)
  }
}
