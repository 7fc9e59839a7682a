// Stand-in for pdfbox-layout's BaseFont, written for this project from its callers: the four faces
// of one font family, as PDFBoxUtil.getBaseFontFromFontPack builds it and Markup draws with it.
package rst.pdfbox.layout.text

import org.apache.pdfbox.pdmodel.font.PDFont

class BaseFont(plain: PDFont, bold: PDFont, italic: PDFont, boldItalic: PDFont) {
  def getPlainFont: PDFont = plain
  def getBoldFont: PDFont = bold
  def getItalicFont: PDFont = italic
  def getBoldItalicFont: PDFont = boldItalic
}
