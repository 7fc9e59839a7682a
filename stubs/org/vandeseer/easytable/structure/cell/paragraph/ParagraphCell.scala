// Stand-in for easytable's ParagraphCell, written for this project from its callers and from what
// easytable 0.8.5's table layout and TableDrawer call on a cell: a cell holding a paragraph of
// Markup and StyledText parts, word-wrapped to the cell's width.
package org.vandeseer.easytable.structure.cell.paragraph

import java.awt.Color
import java.util.{ArrayList => JArrayList, Collections, List => JList}

import org.apache.pdfbox.pdmodel.font.{PDFont, PDType1Font}
import org.vandeseer.easytable.drawing.Drawer
import org.vandeseer.easytable.drawing.cell.{AbstractCellDrawer, ParagraphCellDrawer}
import org.vandeseer.easytable.settings.{BorderStyleInterface, HorizontalAlignment, VerticalAlignment}
import org.vandeseer.easytable.structure.{Column, Row}
import org.vandeseer.easytable.structure.cell.AbstractCell
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell.Paragraph

/**
 * Wraps its paragraph with TextLayout.layout instead of through pdfbox-layout, as easytable's own
 * ParagraphCell does. The wrap width is the cell width less its horizontal padding. The font falls
 * back to Helvetica and the size to 12 when the settings give none. The lines are cached until
 * that width changes, so getTextHeight, getMinHeight and ParagraphCellDrawer reuse one layout. The
 * text height is the sum of the line sizes times lineSpacing; for example, two lines of size 10
 * with spacing 1.5 give 30.
 */
class ParagraphCell protected (builder: ParagraphCell.ParagraphCellBuilder[_, _]) extends AbstractCell(builder) {

  private val paragraph = builder.paragraphValue
  private val lineSpacing = builder.lineSpacingValue
  private var laidOut: (Float, Seq[TextLayout.Line]) = _

  def getParagraph: Paragraph = paragraph

  def getLineSpacing: Float = lineSpacing

  def getTextColor: Color = getSettings.getTextColor

  /** The lines of the paragraph, wrapped to the width inside the paddings; kept until the width changes. */
  private[easytable] def getLines: Seq[TextLayout.Line] = {
    val maxWidth = getWidth - getHorizontalPadding
    if (laidOut == null || laidOut._1 != maxWidth) {
      val font = Option(getSettings.getFont).getOrElse(PDType1Font.HELVETICA)
      val fontSize = Option(getSettings.getFontSize).fold(12f)(_.toFloat)
      laidOut = (maxWidth, TextLayout.layout(paragraph, font, fontSize, maxWidth))
    }
    laidOut._2
  }

  def getTextHeight: Float = getLines.map(_.size).sum * lineSpacing

  override def getMinHeight: Float = math.max(super.getMinHeight, getTextHeight + getVerticalPadding)

  override protected def createDefaultDrawer(): Drawer = new ParagraphCellDrawer().withCell(this)

  // Narrowed from Drawer, so that a builder's drawer(...) takes what this returns.
  override def getDrawer: AbstractCellDrawer[_ <: AbstractCell] = super.getDrawer.asInstanceOf[AbstractCellDrawer[_ <: AbstractCell]]
}

object ParagraphCell {

  def builder(): ParagraphCellBuilder[ParagraphCell, ParagraphCellBuilderImpl] = new ParagraphCellBuilderImpl

  /**
   * Callers hold this builder as ParagraphCellBuilder[_, _], whose wildcards Scala leaves without
   * bounds. So every setter, the inherited ones too, returns Self, which keeps the paragraph
   * setters and build() reachable along a chain of calls.
   */
  abstract class ParagraphCellBuilder[C <: ParagraphCell, B <: ParagraphCellBuilder[C, B]]
    extends AbstractCell.AbstractCellBuilder[C, B] {

    type Self = B with ParagraphCellBuilder[C, B]

    private[paragraph] var paragraphValue: Paragraph = Paragraph.builder().build()
    private[paragraph] var lineSpacingValue: Float = 1f

    def paragraph(paragraph: Paragraph): Self = { paragraphValue = paragraph; self() }
    def lineSpacing(lineSpacing: Float): Self = { lineSpacingValue = lineSpacing; self() }
    def textColor(textColor: Color): Self = { settings.setTextColor(textColor); self() }
    def font(font: PDFont): Self = { settings.setFont(font); self() }
    def fontSize(fontSize: Int): Self = { settings.setFontSize(fontSize); self() }

    override def build(): C with ParagraphCell

    override def borderWidth(width: Float): Self = super.borderWidth(width)
    override def borderWidthTop(width: Float): Self = super.borderWidthTop(width)
    override def borderWidthBottom(width: Float): Self = super.borderWidthBottom(width)
    override def borderWidthLeft(width: Float): Self = super.borderWidthLeft(width)
    override def borderWidthRight(width: Float): Self = super.borderWidthRight(width)
    override def borderStyle(style: BorderStyleInterface): Self = super.borderStyle(style)
    override def borderStyleTop(style: BorderStyleInterface): Self = super.borderStyleTop(style)
    override def borderStyleBottom(style: BorderStyleInterface): Self = super.borderStyleBottom(style)
    override def borderStyleLeft(style: BorderStyleInterface): Self = super.borderStyleLeft(style)
    override def borderStyleRight(style: BorderStyleInterface): Self = super.borderStyleRight(style)
    override def borderColor(color: Color): Self = super.borderColor(color)
    override def borderColorTop(color: Color): Self = super.borderColorTop(color)
    override def borderColorBottom(color: Color): Self = super.borderColorBottom(color)
    override def borderColorLeft(color: Color): Self = super.borderColorLeft(color)
    override def borderColorRight(color: Color): Self = super.borderColorRight(color)
    override def padding(padding: Float): Self = super.padding(padding)
    override def paddingTop(padding: Float): Self = super.paddingTop(padding)
    override def paddingBottom(padding: Float): Self = super.paddingBottom(padding)
    override def paddingLeft(padding: Float): Self = super.paddingLeft(padding)
    override def paddingRight(padding: Float): Self = super.paddingRight(padding)
    override def horizontalAlignment(alignment: HorizontalAlignment): Self = super.horizontalAlignment(alignment)
    override def verticalAlignment(alignment: VerticalAlignment): Self = super.verticalAlignment(alignment)
    override def backgroundColor(color: Color): Self = super.backgroundColor(color)
    override def wordBreak(wordBreak: java.lang.Boolean): Self = super.wordBreak(wordBreak)
    override def colSpan(colSpan: Int): Self = super.colSpan(colSpan)
    override def rowSpan(rowSpan: Int): Self = super.rowSpan(rowSpan)
    override def drawer(drawer: AbstractCellDrawer[_ <: AbstractCell]): Self = super.drawer(drawer)
    override def row(row: Row): Self = super.row(row)
    override def column(column: Column): Self = super.column(column)
    override def width(width: Float): Self = super.width(width)
    override def minHeight(minHeight: Float): Self = super.minHeight(minHeight)
  }

  final class ParagraphCellBuilderImpl extends ParagraphCellBuilder[ParagraphCell, ParagraphCellBuilderImpl] {
    override protected def self(): ParagraphCellBuilderImpl = this
    override def build(): ParagraphCell = new ParagraphCell(this)
  }

  class Paragraph(processables: JList[ParagraphProcessable]) {
    def getProcessables: JList[ParagraphProcessable] = processables
  }

  object Paragraph {

    def builder(): ParagraphBuilder = new ParagraphBuilder

    class ParagraphBuilder {
      private val processables = new JArrayList[ParagraphProcessable]()

      def append(processable: ParagraphProcessable): ParagraphBuilder = { processables.add(processable); this }

      def build(): Paragraph = new Paragraph(Collections.unmodifiableList(new JArrayList(processables)))
    }
  }
}
