/*
 * Picks fonts from ordered fallback lists so a PDF can show mixed-script text, and fits text to a
 * width by shrinking its font size. Four name lists (regular, bold, italic, bold italic) are kept
 * index-aligned, so one index means the same script in every style. getFontPack loads them for a
 * document, and getBaseFontFromFontPack joins the four faces at one index. textToFontAndAmountList
 * splits text into runs by calling findMaxCharsWithSameFont repeatedly, and tags each run with a
 * font index. A font is tested by encoding text with it and catching the exception thrown when a
 * glyph is missing.
 */
package com.dorviza.cloud.core.lib.report.fontresolver

import java.io.IOException

import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.PDDocument
import org.slf4j.LoggerFactory
import rst.pdfbox.layout.text.BaseFont
import scala.collection.immutable

/**
 * Both exceptions report status 500.
 */
case object EndOfTextException extends StatusCodeException("Reached end of text without a found font, should be impossible", 500)
case class FontNotFound(text: String) extends StatusCodeException("Didn't find font for the text: " + text, 500)

/**
 * Each of the four lists is built from one of the index-aligned name lists below.
 */
case class FontPack(regularFonts: PDFontList, boldFonts: PDFontList, italicFonts: PDFontList, boldItalicFonts: PDFontList)

object PDFBoxUtil {

  /**
   * The replacement character is emitted once for each code point that no font can encode.
   */
  private final val UNKNOWN_CHAR = "\uFFFD"
  private final val log = LoggerFactory.getLogger(getClass)
  /**
   * getStringAndFontForText returns this in place of the text when the font lookup throws.
   */
  private final val ERROR_MESSAGE = "Could not find a working font for this text"
  /**
   * Lookups try fonts from index 0 upward, so order matters. Every list must keep the same length
   * and script order as the others.
   */
  final val regularFontNames: immutable.Seq[String] = List(
    "NotoSans-Regular",
    "NotoSansSC-Regular",
    "NotoSansKR-Regular",
    "NotoSansArabic-Regular",
    "NotoSansThai-Regular",
    "NotoEmoji-Regular"
  )

  final val boldFontNames: immutable.Seq[String] = List(
    "NotoSans-Bold",
    "NotoSansSC-Bold",
    "NotoSansKR-Bold",
    "NotoSansArabic-Bold",
    "NotoSansThai-Bold",
    "NotoEmoji-Bold"
  )

  /**
   * After index 0, the italic and bold-italic lists reuse the upright regular or bold faces, which
   * keeps all four lists index-aligned.
   */
  final val italicFontNames: immutable.Seq[String] = List(
    "NotoSans-Italic",
    "NotoSansSC-Regular",
    "NotoSansKR-Regular",
    "NotoSansArabic-Regular",
    "NotoSansThai-Regular",
    "NotoEmoji-Regular"
  )

  final val boldItalicFontNames: immutable.Seq[String] = List(
    "NotoSans-BoldItalic",
    "NotoSansSC-Bold",
    "NotoSansKR-Bold",
    "NotoSansArabic-Bold",
    "NotoSansThai-Bold",
    "NotoEmoji-Bold"
  )

  /**
    * Shrinks the font size until the text fits the length, or it reaches minFontSize
    */
  def getTextOfMaxSize(text: String, font: PDFont, maxFontSize: Float, minFontSize: Float, maxLength: Float): Double = {
    // Width is getStringWidth, in 1/1000 em, times the size; for example, 500 units at size 12 is
    // 6.0.
    if (font.getStringWidth(text) / 1000 * maxFontSize < maxLength) {
      maxFontSize
    } else {
      var fontSize = maxFontSize
      var found = false
      // Steps down by whole points. With max 12, min 8, 500 units and maxLength 5, size 11 (5.5)
      // fails, size 10 (5.0, not strictly less) fails, and 9 (4.5) is returned.
      while (!found && fontSize > minFontSize) {
        fontSize -= 1
        if (font.getStringWidth(text) / 1000 * fontSize < maxLength) {
          found = true
        }
      }
      // When no tested size fits, minFontSize is returned without checking that the text fits at
      // it.
      if (found) fontSize else minFontSize
    }
  }

  def getStringAndFontForText(text: String, fonts: PDFontList): (String, PDFont) = {
    try {
      (text, getFontForText(text, fonts))
    } catch {
      // Any failure, not only a missing glyph, yields ERROR_MESSAGE with the first font, so the
      // caller always gets a pair.
      case t: Throwable => {
        log.error(t.getMessage)
        (ERROR_MESSAGE, fonts.get(0))
      }
    }
  }

  def getFontForText(text: String, fonts: PDFontList): PDFont = {
    var i = -1
    var done = false
    while (i < fonts.size() - 1 && !done) {
      i += 1
      try {
        // Line breaks become spaces only for the test. The first font that encodes the whole text
        // ends the loop, with i at its index.
        fonts.get(i).encode(text.replace('\n', ' '))
        log.trace("Will use font number {} for text {}", List(Integer.toString(i), text): _*)
        done = true
      } catch {
        case e: Throwable =>
      }
    }
    if (i < fonts.size()) {
      fonts.get(i)
    }
    else {
      log.error("Didn't find font for the text: {}", text)
      throw FontNotFound(text)
    }
  }

  /**
    * Gets a list of text blocks, each with the index of the font to use for it
    */
  def textToFontAndAmountList(text: String, fonts: PDFontList): Seq[(String, Int)] = {
    // Empty input is treated as one space, so the result always has at least one block.
    var str = text
    var current: Seq[(String, Int)] = Nil
    if (text.isEmpty) {
      str = " "
    }
    while (!str.isEmpty) {
      // result is (count of leading chars, font index), or (-1, 0) when nothing can show the first
      // char.
      val result = findMaxCharsWithSameFont(str, fonts)
      if (result._1 == -1) {
        // show unknown char
        if (current.nonEmpty && Character.toString(current.last._1.charAt(0)) == UNKNOWN_CHAR) {
          val size = current.last._1.size
          current = current.dropRight(1) :+(UNKNOWN_CHAR * (size + 1), result._2)
        } else {
          current = current :+(UNKNOWN_CHAR, result._2)
        }
        // A code point outside the BMP is a surrogate pair, so both of its chars are dropped.
        str = str.substring(Character.charCount(str.codePointAt(0)))
      }
      else {
        // rtl text needs to be reversed for pdf box; font index 3 is the Arabic (rtl) font in the font name lists
        if (result._2 == 3) current = current :+(str.substring(0, result._1).reverse, result._2)
        else current = current :+(str.substring(0, result._1), result._2)
        // Counts are in UTF-16 chars to match substring, so a surrogate pair consumes two.
        str = str.substring(result._1)
      }
    }
    current
  }


  /**
    * Returns how many leading chars of the text one font can show, with the index of that font,
    * or (-1, 0) when no font can show the first char
    */
  @throws(classOf[IOException])
  private def findMaxCharsWithSameFont(text: String, fonts: PDFontList): (Int, Int) = {
    // Fast path: when the first font encodes the whole text, the text is one block with index 0.
    try {
      fonts.get(0).encode(text.replace('\n', ' '))
      return (text.size, 0)
    }
    catch {
      case ignored: Throwable => {
        var i: Int = 0
        // The font loop and the run-extension loop below share this one iterator, so extension
        // continues from the code point after the first.
        val stepper = text.codePoints.iterator
        while (stepper.hasNext) {
          var found = false
          var fontIndex = -1
          val nextCodePointInt = stepper.next()
          var nextCodePoint = Character.toChars(nextCodePointInt)
          // Fonts are tried in list order for the first code point, and the first that encodes it
          // owns the run. If font 0 encodes 'H', 'i' and ' ' but not the next char, the result is
          // (3, 0).
          while (fontIndex < fonts.size() - 1) {
            fontIndex += 1
            val font: PDFont = fonts.get(fontIndex)
            try {
              var currentString = new StringBuilder()
              if (i < text.size) {
                // As in the fast path, a line break is tried as a space but kept in the text.
                font.encode(new String(nextCodePoint).replace('\n', ' '))
                currentString.appendAll(nextCodePoint)
                var j = i + 1
                while (stepper.hasNext) {
                  try {
                    // The first code point this font cannot encode ends the run, and the run's
                    // length in chars is returned.
                    nextCodePoint = Character.toChars(stepper.next())
                    font.encode(new String(nextCodePoint).replace('\n', ' '))
                    currentString.appendAll(nextCodePoint)
                    j += 1
                  } catch {
                    case ignored: IllegalArgumentException =>
                      return (currentString.size, fontIndex)
                  }
                }
                i = j
                found = true
                // Reached only when this font encodes every remaining code point.
                return (currentString.size, fontIndex)
              } else {
                return (text.size, fontIndex)
              }
            } catch {
              // Only an IllegalArgumentException moves on to the next font; other exceptions
              // propagate to the caller.
              case e: IllegalArgumentException => {
              }
            }
          }
          if (!found) {
            log.error("Could not show character with index" +
              nextCodePointInt +
              " ('" + new String(nextCodePoint) +
              "') with any of the following font" +
              (if (fonts.size() > 1) "s: " else ": ") +
              fonts.getFontNames().mkString(", "))
            // This returns right after the first code point fails, so the outer loop never reaches
            // a second code point.
            return (-1, 0)
          }
        }
        // Reached only when the slow path sees no code points at all.
        throw EndOfTextException
      }
    }
  }

  /**
   * Each getter builds a new PDFontList from the document and its own name list.
   */
  @throws(classOf[IOException])
  def getRegularFonts(document: PDDocument): PDFontList = {
    new PDFontList(document, regularFontNames)
  }

  @throws(classOf[IOException])
  def getBoldFonts(document: PDDocument): PDFontList = {
    new PDFontList(document, boldFontNames)
  }

  @throws(classOf[IOException])
  def getItalicFonts(document: PDDocument): PDFontList = {
    new PDFontList(document, italicFontNames)
  }

  @throws(classOf[IOException])
  def getBoldItalicFonts(document: PDDocument): PDFontList = {
    new PDFontList(document, boldItalicFontNames)
  }

  def getFontPack(document: PDDocument): FontPack = {
    FontPack(getRegularFonts(document), getBoldFonts(document), getItalicFonts(document), getBoldItalicFonts(document))
  }

  /**
   * Index 3 from textToFontAndAmountList gives the Arabic face in each of the four styles.
   */
  def getBaseFontFromFontPack(fontPack: FontPack, index: Int): BaseFont = {
    new BaseFont(fontPack.regularFonts.get(index), fontPack.boldFonts.get(index), fontPack.italicFonts.get(index), fontPack.boldItalicFonts.get(index))
  }

}
