package com.dorviza.cloud.core.lib.report.util

/**
  * Converts Unicode superscript and subscript characters to marker-based text.
  *
  * Unicode super/sub chars are converted to `{^}...{^}` / `{_}...{_}`
  * markers wrapping the base characters decomposed via NFKD.
  *
  * Marker format: `{^}` for superscript, `{_}` for subscript.
  */
object UnicodeSuperSubNormalizer {

  /**
   * Each run opens and closes with the same token, so consumers of the output must pair markers
   * up.
   */
  private val superscriptMarker = "{^}"
  private val subscriptMarker   = "{_}"

  private sealed trait ScriptType {
    def marker: String
  }
  private case object Superscript extends ScriptType {
    val marker = superscriptMarker
  }
  private case object Subscript extends ScriptType {
    val marker = subscriptMarker
  }

  /**
    * Classifies a character as superscript, subscript, or neither.
    * Uses contiguous Unicode ranges wherever possible to cover all digits,
    * letters, and symbols in each block.
    */
  private def classifyScriptType(ch: Char): Option[ScriptType] = ch match {
    // Superscript: standalone symbols (not in contiguous blocks)
    case '\u00B2' | '\u00B3' | '\u00B9' => Some(Superscript)
    // Superscript: U+2070–U+207F (contiguous: ⁰ ⁱ    ⁺ ⁻ ⁼ ⁽ ⁾ ⁿ digits & symbols)
    case c if c >= '\u2070' && c <= '\u207F' => Some(Superscript)
    // Subscript: U+2080–U+209C (contiguous: ₀–₉ ₊ ₋ ₌ ₍ ₎ and limited letters)
    case c if c >= '\u2080' && c <= '\u209C' => Some(Subscript)
    // Modifier letter superscripts: U+1D2C–U+1D61 (letters)
    case c if c >= '\u1D2C' && c <= '\u1D61' => Some(Superscript)
    // Modifier letter subscripts: U+1D62–U+1D6A (limited letters)
    case c if c >= '\u1D62' && c <= '\u1D6A' => Some(Subscript)
    // Modifier letter capital superscripts used in phonetics
    case c if c >= '\u2C7D' && c <= '\u2C7D' => Some(Superscript) // MODIFIER LETTER CAPITAL V
    case _ => None
  }

  /**
    * Decomposes a single character via NFKD, with U+2212 mapped to '-'.
    */
  private def decomposeChar(ch: Char): String = {
    val decomposed = java.text.Normalizer.normalize(ch.toString, java.text.Normalizer.Form.NFKD)
    // Characters with no compatibility decomposition pass through unchanged, but still inside the
    // markers.
    if (decomposed != ch.toString) {
      // NFKD turns superscript minus U+207B into U+2212, which becomes ASCII '-': "x⁻¹" gives
      // "x{^}-1{^}".
      decomposed.replace('\u2212', '-')
    } else {
      ch.toString
    }
  }

  /**
    * Normalizes a text string by converting Unicode superscript/subscript
    * characters to marker-wrapped equivalents.
    *
    * Consecutive super/sub characters of the same type are grouped under
    * a single marker pair: "CO₂" → "CO{_}2{_}", "m²" → "m{^}2{^}".
    *
    * @param text the input string (may be null or empty)
    * @return the normalized string with markers, or the original if no super/sub chars found
    */
  def normalize(text: String): String = {
    // Check if any super/sub characters are present
    if (!containsSuperSubCharacters(text)) return text

    val result = new scala.collection.mutable.StringBuilder()
    var i      = 0
    val len    = text.length

    while (i < len) {
      // Work is per UTF-16 char; surrogates fall in no range, so characters outside the BMP are
      // copied as-is.
      val ch         = text.charAt(i)
      val scriptType = classifyScriptType(ch)

      scriptType match {
        case Some(st) =>
          result.append(st.marker)
          // The current char already matched st, so this loop consumes at least one char and the
          // outer loop always advances. A change of type closes the run: "x²₂" gives
          // "x{^}2{^}{_}2{_}".
          while (i < len && classifyScriptType(text.charAt(i)).contains(st)) {
            result.append(decomposeChar(text.charAt(i)))
            i += 1
          }
          result.append(st.marker)
        case None =>
          result.append(ch)
          i += 1
      }
    }

    result.toString
  }

  /**
    * Checks if a text string contains any Unicode superscript or subscript characters.
    * Useful for deciding whether to apply normalization.
    */
  def containsSuperSubCharacters(text: String): Boolean = {
    // Null or empty input counts as having none, so normalize returns it unchanged, null included.
    if (text == null || text.isEmpty) return false
    text.exists(ch => classifyScriptType(ch).isDefined)
  }
}
