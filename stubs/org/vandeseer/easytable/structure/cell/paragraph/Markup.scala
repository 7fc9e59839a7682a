// Stand-in for easytable's Markup, written for this project from its callers: text with inline
// markup, drawn in the four faces of one BaseFont at one size. TextLayout reads the markup.
package org.vandeseer.easytable.structure.cell.paragraph

import rst.pdfbox.layout.text.BaseFont

class Markup(markup: String, baseFont: BaseFont, fontSize: Float) extends ParagraphProcessable {
  def getMarkup: String = markup
  def getBaseFont: BaseFont = baseFont
  def getFontSize: Float = fontSize
}

object Markup {

  def builder(): MarkupBuilder = new MarkupBuilder

  class MarkupBuilder {
    private var markup = ""
    private var baseFont: BaseFont = _
    private var fontSize = 12f

    def markup(markup: String): MarkupBuilder = { this.markup = markup; this }
    def baseFont(baseFont: BaseFont): MarkupBuilder = { this.baseFont = baseFont; this }
    def fontSize(fontSize: Float): MarkupBuilder = { this.fontSize = fontSize; this }

    def build(): Markup = new Markup(markup, baseFont, fontSize)
  }
}
