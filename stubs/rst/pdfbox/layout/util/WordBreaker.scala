// Stand-in for pdfbox-layout's WordBreaker, written for this project from its callers: splits a
// text so that its first part fits into a given width.
package rst.pdfbox.layout.util

import rst.pdfbox.layout.text.FontDescriptor

trait WordBreaker {

  /**
   * Returns the longest leading part of word that fits into maxWidth, broken at a space, and the
   * rest. When not even the first space-separated part fits, that part is cut between characters
   * if breakHardIfNecessary is set, and is returned whole otherwise.
   */
  def breakWord(word: String, fontDescriptor: FontDescriptor, maxWidth: Float,
                breakHardIfNecessary: Boolean): Pair[String]
}
