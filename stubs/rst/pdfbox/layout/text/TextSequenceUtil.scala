// Stand-in for pdfbox-layout's TextSequenceUtil, written for this project from its callers: only
// the width measurement that AnnotationTableMaker uses.
package rst.pdfbox.layout.text

object TextSequenceUtil {

  /** Width in points of the text drawn in the given font and size; for several lines, the widest. */
  def getStringWidth(text: String, fontDescriptor: FontDescriptor): Float =
    text.split("\n", -1).map { line =>
      fontDescriptor.getFont.getStringWidth(line) / 1000f * fontDescriptor.getSize
    }.max
}
