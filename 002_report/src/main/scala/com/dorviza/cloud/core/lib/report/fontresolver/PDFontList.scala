package com.dorviza.cloud.core.lib.report.fontresolver

import com.dorviza.cloud.core.lib.report.util.Lazy
import java.io.IOException

import org.apache.fontbox.ttf.TTFParser
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.{PDType0Font, PDFont}
import org.slf4j.LoggerFactory

import scala.collection.immutable.Seq

object PDFontList {

  private val log = LoggerFactory.getLogger(classOf[PDFontList])

  /**
    * The names of all fonts we can use in pdfbox
    */
  val allFontNames = (PDFBoxUtil.regularFontNames ++ PDFBoxUtil.boldFontNames ++
    PDFBoxUtil.italicFontNames ++ PDFBoxUtil.boldItalicFontNames).distinct

  // each font file is parsed at most once, on first use
  val fontCache = allFontNames.map(name => name -> Lazy(loadTTF(name))).toMap

  val parser = new TTFParser

  private def loadTTF(fontName: String) = {
    log.trace("loading font {} into the global cache", fontName)
    val is = getClass.getResourceAsStream("/com/dorviza/cloud/core/fonts/" + fontName + ".ttf")
    parser.parse(is)
  }

}

/**
  * A font list that loads PDFonts lazily for the provided document
  *
  * @param document the document for which to load the fonts
  * @param fontNames the names of the fonts to load
  */
class PDFontList(val document: PDDocument, val fontNames: Seq[String]) {
  import PDFontList._

  def size(): Int = fontNames.length

  @throws[IOException]
  def get(index: Int): PDFont = {
    log.trace("getting font {}", index.toString)
    // An index outside 0 until size() throws before loading anything.
    fonts(index).get
  }

  def getFontNames(): Seq[String] = fontNames

  /**
   * Loaded per document, since a PDType0Font is bound to its document; only the parsed TTF is
   * shared via fontCache.
   */
  private val fonts = fontNames.map(x => Lazy(loadFont(document, x)))

  @throws(classOf[IOException])
  private def loadFont(document: PDDocument, fontName: String): PDFont = {
    try {
      log.trace("loading font {} into a pdf", fontName)
      // The true flag embeds a glyph subset; names missing from fontCache throw here, get logged
      // and rethrow.
      PDType0Font.load(document, fontCache(fontName).get, true)
    } catch {
      case e: Throwable =>
        log.error("loading font " + fontName + " failed")
        throw e
    }
  }

}
