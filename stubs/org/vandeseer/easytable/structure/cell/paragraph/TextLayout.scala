// Part of the stand-in for easytable's paragraph cell, written for this project from its callers:
// reads the inline markup of Markup parts and breaks a paragraph into lines for a given width.
package org.vandeseer.easytable.structure.cell.paragraph

import java.awt.Color

import org.apache.pdfbox.pdmodel.font.PDFont
import org.vandeseer.easytable.structure.cell.paragraph.ParagraphCell.Paragraph

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * The markup read from Markup parts, as the project writes it:
 *   - `*bold*`, `_italic_`, `__underline__` and `~~strike~~`, each mark turning its style on and off;
 *     underline and strike marks may be followed by a parameter such as `{0.25:}`, which is skipped;
 *   - `{_}subscript{_}` and `{^}superscript{^}`;
 *   - `{color:#rrggbb}`, which opens a colour, or closes it when it repeats the colour open last;
 *   - a backslash, which makes the next character plain text, and "\n", which breaks the line.
 * The style runs on from one part of a paragraph to the next, so a mark opened in one part can be
 * closed in a later one.
 */
private[easytable] object TextLayout {

  sealed abstract class Script(val scale: Float, val rise: Float)
  case object Normal extends Script(1f, 0f)
  case object Sub extends Script(0.65f, -0.15f)
  case object Super extends Script(0.65f, 0.35f)

  /** How a run of text is drawn. No colour means the cell's text colour. */
  final case class Style(font: PDFont, size: Float, color: Option[Color],
                         underline: Boolean, strike: Boolean, script: Script) {
    val fontSize: Float = size * script.scale

    def widthOf(text: String): Float = font.getStringWidth(text) / 1000f * fontSize

    /** Height of the font above the baseline, from the font's own ascent and descent. */
    def ascent: Float = Option(font.getFontDescriptor)
      .filter(d => d.getAscent > 0)
      .map(d => d.getAscent / (d.getAscent - math.min(d.getDescent, 0f)))
      .getOrElse(0.8f) * size
  }

  final case class Fragment(text: String, style: Style) {
    val width: Float = style.widthOf(text)
  }

  /** One line of text; size is the largest font size on it, and the height is size * lineSpacing. */
  final case class Line(fragments: Seq[Fragment], size: Float) {
    val width: Float = fragments.map(_.width).sum
    val ascent: Float = if (fragments.isEmpty) 0f else fragments.map(_.style.ascent).max
  }

  private sealed trait Piece
  private final case class Text(text: String, style: Style) extends Piece
  private final case class Break(size: Float) extends Piece

  /**
   * Breaks the paragraph into lines no wider than maxWidth. StyledText parts without their own font
   * or size use defaultFont and defaultSize.
   */
  def layout(paragraph: Paragraph, defaultFont: PDFont, defaultSize: Float, maxWidth: Float): Seq[Line] = {
    val state = new MarkupState
    val breaker = new LineBreaker(if (maxWidth > 0) maxWidth else Float.MaxValue)
    val sizes = paragraph.getProcessables.asScala.map {
      case markup: Markup =>
        readMarkup(markup, state).foreach(breaker.add)
        markup.getFontSize
      case styled: StyledText =>
        val size = styled.getFontSize.getOrElse(defaultSize)
        val style = Style(Option(styled.getFont).getOrElse(defaultFont), size, None, underline = false, strike = false, Normal)
        styled.getText.split("\n", -1).zipWithIndex.foreach { case (text, index) =>
          if (index > 0) breaker.add(Break(size))
          breaker.add(Text(text.replace("\r", "").replace('\t', ' '), style))
        }
        size
    }
    // The last line takes the size of the last part when it holds no text.
    sizes.lastOption.foreach(size => breaker.add(Break(size)))
    breaker.lines
  }

  private final class MarkupState {
    var bold, italic, underline, strike = false
    var script: Script = Normal
    var colors: List[Color] = Nil
  }

  private val ColorTag = """\{color:#([0-9a-fA-F]{6})\}""".r
  private val LineParameter = """\{[0-9.]*:[0-9.]*\}""".r

  private def readMarkup(markup: Markup, state: MarkupState): Seq[Piece] = {
    val source = markup.getMarkup
    val baseFont = markup.getBaseFont
    val size = markup.getFontSize
    val pieces = ArrayBuffer[Piece]()
    val text = new StringBuilder

    def face: PDFont = Option((state.bold, state.italic) match {
      case (true, true) => baseFont.getBoldItalicFont
      case (true, false) => baseFont.getBoldFont
      case (false, true) => baseFont.getItalicFont
      case (false, false) => baseFont.getPlainFont
    }).getOrElse(baseFont.getPlainFont)

    // Ends the text written so far in the style that held for it.
    def flush(): Unit = if (text.nonEmpty) {
      pieces += Text(text.toString, Style(face, size, state.colors.headOption, state.underline, state.strike, state.script))
      text.clear()
    }

    def skipLineParameter(at: Int): Int =
      LineParameter.findPrefixMatchOf(source.subSequence(at, source.length)).fold(at)(at + _.end)

    var i = 0
    while (i < source.length) {
      val c = source.charAt(i)
      lazy val colorTag = ColorTag.findPrefixMatchOf(source.subSequence(i, source.length))
      if (c == '\\' && i + 1 < source.length) {
        text += source.charAt(i + 1)
        i += 2
      } else if (c == '\n') {
        flush()
        pieces += Break(size)
        i += 1
      } else if (c == '{' && colorTag.isDefined) {
        flush()
        val color = new Color(Integer.parseInt(colorTag.get.group(1), 16))
        state.colors = if (state.colors.headOption.contains(color)) state.colors.tail else color :: state.colors
        i += colorTag.get.end
      } else if (source.startsWith("{_}", i) || source.startsWith("{^}", i)) {
        flush()
        val script = if (source.charAt(i + 1) == '_') Sub else Super
        state.script = if (state.script == script) Normal else script
        i += 3
      } else if (source.startsWith("__", i)) {
        flush()
        state.underline = !state.underline
        i = skipLineParameter(i + 2)
      } else if (source.startsWith("~~", i)) {
        flush()
        state.strike = !state.strike
        i = skipLineParameter(i + 2)
      } else if (c == '*') {
        flush()
        state.bold = !state.bold
        i += 1
      } else if (c == '_') {
        flush()
        state.italic = !state.italic
        i += 1
      } else {
        if (c == '\t') text += ' ' else if (c != '\r') text += c
        i += 1
      }
    }
    flush()
    pieces
  }

  /**
   * Fills lines word by word. A word may be made of several fragments when the style changes
   * inside it; it is never broken unless it is wider than a whole line. Spaces where a line breaks
   * are dropped.
   */
  private val Token = """ +|[^ ]+""".r

  private final class LineBreaker(maxWidth: Float) {
    val lines: ArrayBuffer[Line] = ArrayBuffer[Line]()
    private val line = ArrayBuffer[Fragment]()
    private var lineWidth = 0f
    private val spaces = ArrayBuffer[Fragment]()
    private val word = ArrayBuffer[Fragment]()

    def add(piece: Piece): Unit = piece match {
      case Text(text, style) =>
        Token.findAllIn(text).foreach { token =>
          if (token.startsWith(" ")) {
            placeWord()
            if (line.nonEmpty) spaces += Fragment(token, style)
          } else word += Fragment(token, style)
        }
      case Break(size) =>
        placeWord()
        endLine(size)
    }

    private def placeWord(): Unit = if (word.nonEmpty) {
      val wordWidth = word.map(_.width).sum
      if (line.nonEmpty && lineWidth + spaces.map(_.width).sum + wordWidth > maxWidth) endLine()
      spaces.foreach(append)
      spaces.clear()
      if (wordWidth > maxWidth) word.foreach(breakHard) else word.foreach(append)
      word.clear()
    }

    // Puts the fragment on the line character by character, starting a new line where it is full.
    private def breakHard(fragment: Fragment): Unit = {
      val part = new StringBuilder
      fragment.text.foreach { c =>
        if (lineWidth + fragment.style.widthOf(part.toString + c) > maxWidth && (line.nonEmpty || part.nonEmpty)) {
          if (part.nonEmpty) append(Fragment(part.toString, fragment.style))
          endLine()
          part.clear()
        }
        part += c
      }
      if (part.nonEmpty) append(Fragment(part.toString, fragment.style))
    }

    // Fragments of one style that follow each other are joined, so they are drawn in one go.
    private def append(fragment: Fragment): Unit = {
      if (line.nonEmpty && line.last.style == fragment.style) line(line.size - 1) = Fragment(line.last.text + fragment.text, fragment.style)
      else line += fragment
      lineWidth += fragment.width
    }

    // emptyLineSize is the height of a line without text; a line broken for width always has text.
    private def endLine(emptyLineSize: Float = 0f): Unit = {
      lines += Line(line.toVector, if (line.isEmpty) emptyLineSize else line.map(_.style.size).max)
      line.clear()
      spaces.clear()
      lineWidth = 0f
    }
  }
}
