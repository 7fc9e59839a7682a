// Stand-in for pdfbox-layout's WordBreakerFactory, written for this project from its callers: hands
// out the one word breaker the project uses.
package rst.pdfbox.layout.util

import rst.pdfbox.layout.text.{FontDescriptor, TextSequenceUtil}

object WordBreakerFactory {

  // The misspelt name is the one the callers use.
  def getWorkBreaker: WordBreaker = SpaceWordBreaker

  private object SpaceWordBreaker extends WordBreaker {

    override def breakWord(word: String, fontDescriptor: FontDescriptor, maxWidth: Float,
                           breakHardIfNecessary: Boolean): Pair[String] = {
      def fits(end: Int) = TextSequenceUtil.getStringWidth(word.substring(0, end), fontDescriptor) <= maxWidth

      val spaces = (0 until word.length).filter(word.charAt(_) == ' ')
      if (fits(word.length)) new Pair(word, "")
      // Widths grow with the prefix, so scanning stops at the first prefix that is too wide.
      else spaces.takeWhile(fits).lastOption match {
        case Some(end) => new Pair(word.substring(0, end), word.substring(end + 1))
        case None if breakHardIfNecessary =>
          // At least one character goes into the first part, so repeated breaking always ends.
          val end = (1 until word.length).takeWhile(fits).lastOption.getOrElse(1)
          new Pair(word.substring(0, end), word.substring(end))
        case None =>
          val end = spaces.headOption.getOrElse(word.length)
          new Pair(word.substring(0, end), word.substring(math.min(end + 1, word.length)))
      }
    }
  }
}
