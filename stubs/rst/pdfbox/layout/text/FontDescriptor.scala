// Stand-in for pdfbox-layout's FontDescriptor, written for this project from its callers: a font
// together with the size it is drawn at.
package rst.pdfbox.layout.text

import org.apache.pdfbox.pdmodel.font.PDFont

class FontDescriptor(font: PDFont, size: Float) {
  def getFont: PDFont = font
  def getSize: Float = size
}
