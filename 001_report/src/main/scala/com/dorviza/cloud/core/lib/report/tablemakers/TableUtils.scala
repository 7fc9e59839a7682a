/*
 * Produces modified copies of easytable cells and builds coloured multi-font paragraph cells. Each
 * getCellBuilder overload reads every style field of an existing text, image or paragraph cell
 * into a fresh builder. Each set* method takes one of those builders, overrides a single attribute
 * and builds a new cell, so callers adjust a cell by replacing it rather than mutating it.
 * getParagraphCellBuilder turns plain text into a paragraph whose pieces are styled with fonts
 * from a FontPack and share one colour.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

import java.awt.Color

import com.dorviza.cloud.core.lib.report.fontresolver.{FontPack, PDFBoxUtil}
import org.vandeseer.easytable.drawing.cell.AbstractCellDrawer
import org.vandeseer.easytable.structure.cell.{AbstractCell, ImageCell, TextCell}
import org.vandeseer.easytable.structure.cell.paragraph.{Markup, ParagraphCell}
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell.ParagraphCellBuilder
import rst.pdfbox.layout.text.BaseFont

object TableUtils {
  /**
   * Copies text, font, colours, borders, spans, line spacing, alignment and drawer into a new
   * TextCell builder. The caller can override any field before build(). The drawer is cast to
   * AbstractCellDrawer because the builder's drawer setter expects that type.
   */
  def getCellBuilder (t : TextCell) = {
    val builder = TextCell.builder()
      .text(t.getText)
      .backgroundColor(t.getBackgroundColor)
      .borderColorBottom(t.getBorderColorBottom)
      .borderColorTop(t.getBorderColorTop)
      .borderColorLeft(t.getBorderColorLeft)
      .borderColorRight(t.getBorderColorRight)
      .borderStyleBottom(t.getBorderStyleBottom)
      .borderStyleTop(t.getBorderStyleTop)
      .borderStyleLeft(t.getBorderStyleLeft)
      .borderStyleRight(t.getBorderStyleRight)
      .borderWidthBottom(t.getBorderWidthBottom)
      .borderWidthTop(t.getBorderWidthTop)
      .borderWidthLeft(t.getBorderWidthLeft)
      .borderWidthRight(t.getBorderWidthRight)
      .colSpan(t.getColSpan)
      .rowSpan(t.getRowSpan)
      .font(t.getFont)
      .fontSize(t.getFontSize)
      .textColor(t.getTextColor)
      .lineSpacing(t.getLineSpacing)
      .verticalAlignment(t.getSettings.getVerticalAlignment)
      .horizontalAlignment(t.getSettings.getHorizontalAlignment)
      .drawer(t.getDrawer.asInstanceOf[AbstractCellDrawer[_]])
    // padding is copied best-effort; failures are ignored
    try builder.paddingBottom(t.getPaddingBottom) catch { case _ : Throwable => }
    // Each side is wrapped in its own try, so a failure on one side still lets the remaining sides
    // be copied. A side that fails keeps the builder's default padding.
    try builder.paddingTop(t.getPaddingTop) catch { case _ : Throwable => }
    try builder.paddingLeft(t.getPaddingLeft) catch { case _ : Throwable => }
    try builder.paddingRight(t.getPaddingRight) catch { case _ : Throwable => }
    builder
  }

  /**
   * Same copying as the TextCell overload, minus the text, font, text colour and line spacing
   * fields, which an ImageCell does not carry. The image reference is handed over via getImage.
   */
  def getCellBuilder (i : ImageCell) = {
    val builder = ImageCell.builder()
      .image(i.getImage)
      .backgroundColor(i.getBackgroundColor)
      .borderColorBottom(i.getBorderColorBottom)
      .borderColorTop(i.getBorderColorTop)
      .borderColorLeft(i.getBorderColorLeft)
      .borderColorRight(i.getBorderColorRight)
      .borderStyleBottom(i.getBorderStyleBottom)
      .borderStyleTop(i.getBorderStyleTop)
      .borderStyleLeft(i.getBorderStyleLeft)
      .borderStyleRight(i.getBorderStyleRight)
      .borderWidthBottom(i.getBorderWidthBottom)
      .borderWidthTop(i.getBorderWidthTop)
      .borderWidthLeft(i.getBorderWidthLeft)
      .borderWidthRight(i.getBorderWidthRight)
      .colSpan(i.getColSpan)
      .rowSpan(i.getRowSpan)
      .verticalAlignment(i.getSettings.getVerticalAlignment)
      .horizontalAlignment(i.getSettings.getHorizontalAlignment)
      .drawer(i.getDrawer.asInstanceOf[AbstractCellDrawer[_]])
    // padding is copied best-effort; failures are ignored
    try builder.paddingBottom(i.getPaddingBottom) catch { case _ : Throwable => }
    try builder.paddingTop(i.getPaddingTop) catch { case _ : Throwable => }
    try builder.paddingLeft(i.getPaddingLeft) catch { case _ : Throwable => }
    try builder.paddingRight(i.getPaddingRight) catch { case _ : Throwable => }
    builder
  }

  /**
   * Copies the shared layout and border fields of a ParagraphCell plus its line spacing. The
   * content is attached at the end, after padding.
   */
  def getCellBuilder(p: ParagraphCell) = {
    val builder = ParagraphCell.builder()
      .backgroundColor(p.getBackgroundColor)
      .borderColorBottom(p.getBorderColorBottom)
      .borderColorTop(p.getBorderColorTop)
      .borderColorLeft(p.getBorderColorLeft)
      .borderColorRight(p.getBorderColorRight)
      .borderStyleBottom(p.getBorderStyleBottom)
      .borderStyleTop(p.getBorderStyleTop)
      .borderStyleLeft(p.getBorderStyleLeft)
      .borderStyleRight(p.getBorderStyleRight)
      .borderWidthBottom(p.getBorderWidthBottom)
      .borderWidthTop(p.getBorderWidthTop)
      .borderWidthLeft(p.getBorderWidthLeft)
      .borderWidthRight(p.getBorderWidthRight)
      .colSpan(p.getColSpan)
      .rowSpan(p.getRowSpan)
      .lineSpacing(p.getLineSpacing)
      .verticalAlignment(p.getSettings.getVerticalAlignment)
      .horizontalAlignment(p.getSettings.getHorizontalAlignment)
      .drawer(p.getDrawer.asInstanceOf[AbstractCellDrawer[_]])
    // padding is copied best-effort; failures are ignored
    try builder.paddingBottom(p.getPaddingBottom) catch { case _ : Throwable => }
    try builder.paddingTop(p.getPaddingTop) catch { case _ : Throwable => }
    try builder.paddingLeft(p.getPaddingLeft) catch { case _ : Throwable => }
    try builder.paddingRight(p.getPaddingRight) catch { case _ : Throwable => }

    // The paragraph is the only content of a ParagraphCell. Without this line the rebuilt cell
    // would have no text to draw.
    builder.paragraph(p.getParagraph)
    builder
  }

  /**
   * Only TextCell, ImageCell and ParagraphCell are matched. Any other AbstractCell subclass makes
   * this match throw a scala.MatchError, and the same holds for every set* method below. The input
   * cell is left as is and a newly built cell is returned.
   */
  def setColSpan(cell: AbstractCell, value: Int) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).colSpan(value).build()
      case i : ImageCell => getCellBuilder(i).colSpan(value).build()
      case p : ParagraphCell => getCellBuilder(p).colSpan(value).build()
    }
  }

  def setRowSpan(cell: AbstractCell, value: Int) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).rowSpan(value).build()
      case i : ImageCell => getCellBuilder(i).rowSpan(value).build()
      case p : ParagraphCell => getCellBuilder(p).rowSpan(value).build()
    }
  }

  /**
   * Because getCellBuilder has already copied all four border widths, only the top width changes
   * here. The other sides keep the source cell's values.
   */
  def setBorderWidthTop(cell: AbstractCell, value: Float) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).borderWidthTop(value).build()
      case i : ImageCell => getCellBuilder(i).borderWidthTop(value).build()
      case p : ParagraphCell => getCellBuilder(p).borderWidthTop(value).build()
    }
  }

  def setBorderWidthBottom(cell: AbstractCell, value: Float) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).borderWidthBottom(value).build()
      case i : ImageCell => getCellBuilder(i).borderWidthBottom(value).build()
      case p : ParagraphCell => getCellBuilder(p).borderWidthBottom(value).build()
    }
  }

  /**
   * Called after the per-side widths were copied, so this value is applied last. It takes
   * precedence over whatever widths the source cell had.
   */
  def setBorderWidth(cell: AbstractCell, value: Float) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).borderWidth(value).build()
      case i : ImageCell => getCellBuilder(i).borderWidth(value).build()
      case p : ParagraphCell => getCellBuilder(p).borderWidth(value).build()
    }
  }

  /**
   * Replaces only the top border colour. Width and style of the top border stay as copied, so a
   * zero-width border stays invisible whatever colour is set.
   */
  def setBorderColorTop(cell: AbstractCell, value: Color) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).borderColorTop(value).build()
      case i : ImageCell => getCellBuilder(i).borderColorTop(value).build()
      case p : ParagraphCell => getCellBuilder(p).borderColorTop(value).build()
    }
  }

  def setBorderColorBottom(cell: AbstractCell, value: Color) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).borderColorBottom(value).build()
      case i : ImageCell => getCellBuilder(i).borderColorBottom(value).build()
      case p : ParagraphCell => getCellBuilder(p).borderColorBottom(value).build()
    }
  }

  def setBorderColorLeft(cell: AbstractCell, value: Color) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).borderColorLeft(value).build()
      case i : ImageCell => getCellBuilder(i).borderColorLeft(value).build()
      case p : ParagraphCell => getCellBuilder(p).borderColorLeft(value).build()
    }
  }

  def setBorderColorRight(cell: AbstractCell, value: Color) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).borderColorRight(value).build()
      case i : ImageCell => getCellBuilder(i).borderColorRight(value).build()
      case p : ParagraphCell => getCellBuilder(p).borderColorRight(value).build()
    }
  }

  /**
   * This explicit call runs after the best-effort padding copy in getCellBuilder, so it overrides
   * whatever bottom padding was copied.
   */
  def setPaddingBottom(cell: AbstractCell, value : Float) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).paddingBottom(value).build()
      case i : ImageCell => getCellBuilder(i).paddingBottom(value).build()
      case p : ParagraphCell => getCellBuilder(p).paddingBottom(value).build()
    }
  }

  def setPaddingTop(cell: AbstractCell, value : Float) : AbstractCell = {
    cell match {
      case t : TextCell => getCellBuilder(t).paddingTop(value).build()
      case i : ImageCell => getCellBuilder(i).paddingTop(value).build()
      case p : ParagraphCell => getCellBuilder(p).paddingTop(value).build()
    }
  }

  /**
   * Returns a builder, not a cell, holding only the paragraph. Borders, padding, spans and
   * alignment are left for the caller to set before build().
   */
  def getParagraphCellBuilder(markupText: String, textColor: Color, fontPack: FontPack, fontSize: Int): ParagraphCellBuilder[_,_] = {
    val red = textColor.getRed
    val green = textColor.getGreen
    val blue = textColor.getBlue

    // Formats each RGB channel as two lowercase hex digits, for example Color(255, 0, 16) becomes
    // "#ff0010". The alpha channel is not included.
    val hexColor =  f"#$red%02x$green%02x$blue%02x"
    // PDFBoxUtil splits the text into consecutive parts, each paired with an index into the pack's
    // regular fonts. This lets characters one font lacks be drawn with another font. The parts
    // keep their order in the text.
    val markUpParts = for ((textPart, fontIndex) <- PDFBoxUtil.textToFontAndAmountList(markupText, fontPack.regularFonts)) yield {
      // Turns the index into the BaseFont used for this part's markup.
      val baseFont: BaseFont = PDFBoxUtil.getBaseFontFromFontPack(fontPack, fontIndex)
      // The part is enclosed by the same colour tag on both sides, so every part gets the
      // identical colour. Parts differ only in their base font, and all use the given fontSize.
      Markup.builder()
        .markup("{color:" + hexColor + "}" + textPart + "{color:" + hexColor + "}")
        .baseFont(baseFont)
        .fontSize(fontSize)
        .build()
    }
    val paragraphBuilder = ParagraphCell.Paragraph.builder()
    // Parts are appended in the order produced above, so the rendered text keeps the input's
    // character order.
    markUpParts.foreach(markUpPart => paragraphBuilder.append(markUpPart))
    ParagraphCell.builder().paragraph(paragraphBuilder.build())
  }

}
