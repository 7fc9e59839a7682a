// Stand-in for easytable's StyledText, written for this project from its callers: plain text in
// one font and size, drawn in the cell's text colour. A missing font or size is taken from the cell.
package org.vandeseer.easytable.structure.cell.paragraph

import org.apache.pdfbox.pdmodel.font.PDFont

class StyledText(text: String, font: PDFont, fontSize: Option[Float]) extends ParagraphProcessable {
  def getText: String = text
  def getFont: PDFont = font
  def getFontSize: Option[Float] = fontSize
}

object StyledText {

  def builder(): StyledTextBuilder = new StyledTextBuilder

  class StyledTextBuilder {
    private var text = ""
    private var font: PDFont = _
    private var fontSize: Option[Float] = None

    def text(text: String): StyledTextBuilder = { this.text = text; this }
    def font(font: PDFont): StyledTextBuilder = { this.font = font; this }
    def fontSize(fontSize: Float): StyledTextBuilder = { this.fontSize = Some(fontSize); this }

    def build(): StyledText = new StyledText(text, font, fontSize)
  }
}
