// Stand-in for pdfbox-layout's Pair, written for this project from its callers: two values of one
// type, as the word breaker returns them.
package rst.pdfbox.layout.util

class Pair[T](first: T, second: T) {
  def getFirst: T = first
  def getSecond: T = second
}
