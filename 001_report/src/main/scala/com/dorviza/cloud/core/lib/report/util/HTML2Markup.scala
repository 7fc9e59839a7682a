/*
 * Turns an HTML fragment into a sequence of (alignment, text) pairs whose text carries a light
 * inline markup ("*" bold, "_" italic, "__" underline, "~~" strike, "{^}" and "{_}" for super and
 * sub). convert is the only driver, and its steps depend on order: it extracts the body, collapses
 * nested divs, escapes literal markup characters, swaps tags for markup, stashes direction
 * markers, strips the remaining tags, restores the markers, and unescapes entities.
 * applyAllignment then splits the text on the two direction tags and merges neighbouring pieces
 * that share an alignment. The methods share only immutable regexes and token maps.
 */
package com.dorviza.cloud.core.lib.report.util

import java.util.regex.Pattern

import org.apache.commons.text.StringEscapeUtils
import org.slf4j.LoggerFactory
import org.vandeseer.easytable.settings.HorizontalAlignment

import scala.annotation.tailrec
import scala.util.matching.Regex

/**
  * This object reads HTML input and converts it to text with markup. The markup
  * is simple text, used to annotate the text with special styling.
  */
object HTML2Markup {

  private val log = LoggerFactory.getLogger(getClass)
  /**
   * Matches only if a closing body tag exists; the opening part is optional, so without "<body>"
   * the capture starts at the beginning, and the greedy group runs up to the last "</body>".
   */
  private val patternBody = "(?s)(?:.*<body>)?(.*)(?:</body>).*".r
  private val pOpeningTagRegex = "<p.*?>".r
  private val pClosingTagRegex = "</p>".r
  private val spanOpeningTagRegex = "<span.*?>".r
  private val spanClosingTagRegex = "</span>".r
  private val tdOpeningTagRegex = "<td.*?>".r
  private val tdClosingTagRegex = "</td>".r
  private val divOpeningTagRegex = "<div.*?>".r
  private val divClosingTagRegex = "</div>".r

  def deleteAllHtmlTags(str: String) = str.replaceAll("<.*?>", "")

  def extractBodyFromHtml(html: String): String = {
    html match {
      case patternBody(body) => body
      // Without a body, whitespace and line breaks between adjacent tags are dropped instead, e.g.
      // "</p>\n  <p>" becomes "</p><p>".
      case _ => html.replaceAll(">\\s*?\\r*?\\n*?\\s*?<", "><")
    }
  }

  /**
   * Each pass turns every adjacent pair of opening divs into a bare "<div>", so the attributes of
   * both are lost; it stops because every replacement shortens the string, e.g. three stacked
   * openings need two passes.
   */
  @tailrec
  def deleteNestedDivs(str: String): String = {
    nestedDivOpeningRegex.findFirstIn(str) match {
      case Some(_) => deleteNestedDivs(nestedDivOpeningRegex.replaceAllIn(str, "<div>"))
      case _ => str
    }
  }

  @tailrec
  def deleteNestedDivClosings(str: String): String = {
    nestedDivClosingRegex.findFirstIn(str) match {
      case Some(_) => deleteNestedDivClosings(nestedDivClosingRegex.replaceAllIn(str, "</div>"))
      case _ => str
    }
  }

  def convert(html: String): Seq[(HorizontalAlignment, String)] = {
    var str = extractBodyFromHtml(html)
    str = deleteNestedDivs(str)
    str = deleteNestedDivClosings(str)
    // Newlines are removed so that later "." patterns can match across the whole text; line breaks
    // come back only from br tags and paragraph or div endings.
    str = str.replaceAll("\r?\n", "")
    // Backslashes are doubled before "*" and "_" are escaped, so the backslashes added next are
    // not doubled again; e.g. "a*" becomes "a\*".
    for (map <- firstEscapeTokens) {
      str = str.replace(map._1, map._2)
    }
    for (map <- lastEscapeTokens) {
      str = str.replace(map._1, map._2)
    }
    // Tag markup is put in after the escaping, so its "*" and "_" stay active while literal ones
    // are already escaped.
    for (map <- simpleTokens) {
      str = str.replace(map._1, map._2)
    }
    // Runs while the source paragraph tags are still intact, because applyPLikeTags replaces them
    // next.
    str = insertLeftAlignment(str)
    str = applyPLikeTags(str)
    str = replaceTripleUnderscores(str)
    str = str.replaceAll("____", "")
    str = fixItalicsPositions(str)
    str = str.replaceAll("&nbsp;", " ")
    str = str.replaceAll(" +", " ")
    // The negative lookahead keeps only the two paragraph-direction tags, which applyAllignment
    // splits on; every other tag is removed, and both placeholders become their tags again.
    str = str.replaceAll("(?!(?:<p dir=\"rtl\">)|(?:<p dir=\"ltr\">))<.*?>", "")
      .replace("REPLACE_ME_RTL", "<p dir=\"rtl\">").replace("REPLACE_ME_LTR", "<p dir=\"ltr\">")
    str = UnicodeSuperSubNormalizer.normalize(str)
    str = deleteUnderliningWhenSuper(str)
    // Unescaped last, so entities such as "&lt;" are not taken as tags or markup by earlier steps.
    // On failure the still-escaped text is kept.
    try {
      str = StringEscapeUtils.unescapeHtml4(str)
    }
    catch {
      case e: RuntimeException => log.error(e.getMessage, e)
    }

    applyAllignment(str)
  }

  // Replaces triple underscores (indicating overlapping underscore and italic)
  // with alternating patterns, so that each of underscore and italic ends and restarts
  // right before the third underscore, like so: "__ _", and "_ __", and "__ _"...
  def replaceTripleUnderscores(str: String): String = {
    val firstPattern = "_ __"
    val secondPattern = "__ _"
    var newStr = ""
    val regex = "___".r

    var firstMatch = regex.findFirstMatchIn(str)
    var takeFirstPattern = true
    var inputStr = str
    // Example: "a___b___c" becomes "a_ __b__ _c"; the alternation carries on across the whole
    // string.
    while (firstMatch.isDefined) {
      val replacement = if (takeFirstPattern) firstPattern else secondPattern
      takeFirstPattern = !takeFirstPattern
      newStr += inputStr.substring(0, firstMatch.get.start) + replacement
      inputStr = inputStr.substring(firstMatch.get.end)
      firstMatch = regex.findFirstMatchIn(inputStr)
    }
    // add leftover string
    newStr += inputStr

    newStr
  }

  /**
   * Puts the italic marker outside an opening strike token and after a closing underline, e.g.
   * "~~{0.25:}_ __" becomes "_~~{0.25:}__".
   */
  def fixItalicsPositions(str: String): String =
    str.replaceAll("~~\\{0.25:\\}_ __", "_~~{0.25:}__")
      .replaceAll("__ _~~", "__~~_")

  /**
   * After each right-to-left paragraph an ltr tag is added, so following text falls back to LEFT,
   * e.g. '<p dir="rtl">x</p>y' becomes '<p dir="rtl">x</p><p dir="ltr">y'.
   */
  def insertLeftAlignment(str: String): String = {
    val regex = "<p dir=\"rtl\">.*?</p>|REPLACE_ME_RTL".r
    var firstMatch = regex.findFirstMatchIn(str)
    var newStr = ""
    var inputStr = str
    while (firstMatch.isDefined) {
      newStr += inputStr.substring(0, firstMatch.get.end) + "<p dir=\"ltr\">"
      inputStr = inputStr.substring(firstMatch.get.end)
      firstMatch = regex.findFirstMatchIn(inputStr)
    }
    // add leftover string
    newStr += inputStr
    newStr
  }

  /**
   * Walks the tokens left to right and keeps the open annotation types in a set. Inside a
   * superscript, underline and strike tokens are dropped and closed or reopened around it, e.g.
   * "__a{^}b{^}c__" becomes "__a__{^}b{^}__c__".
   */
  private def deleteUnderliningWhenSuper(str: String) = {
    val allTokens = Set("{^}", "__", "~~", "__{0.25:}", "~~{0.25:}")
    val superToken = "{^}"
    var stack = Set.empty[ANNOTATION_TYPE]
    var tempStr = str
    val finalStr = new StringBuilder()
    // -2 only makes the loop run once before the first search sets a real index.
    var tokenIndex = -2
    var lastToken = ""

    while ( {
      tokenIndex != -1
    }) {
      tokenIndex = -1

      for (word <- allTokens) {
        val index = tempStr.indexOf(word)
        // The earliest token wins, and at equal positions the longer one wins, so "__{0.25:}" is
        // not read as "__".
        if (index != -1 && (tokenIndex == -1 || index < tokenIndex || (index == tokenIndex && lastToken.length < word.length))) {
          tokenIndex = index
          lastToken = word
        }
      }

      if (tokenIndex != -1) {
        if (lastToken != superToken && !stack.contains(typePerToken(superToken))) {
          // If it is not a superToken and super was not found in stack, append plain.
          finalStr.append(tempStr.substring(0, tokenIndex + lastToken.length))
        }
        else if (lastToken == superToken) {
          val replacementToken = new StringBuilder
          if (!stack.contains(typePerToken(superToken))) {
            // Super starts: close open underline and strikethrough before it.
            if (stack.contains(UNDERLINED)) replacementToken.append("__")
            if (stack.contains(STRIKETHROUGH)) replacementToken.append("~~")
            replacementToken.append(superToken)
          }
          else {
            // Super ends: write super, and then restart the underline and strikethrough again.
            replacementToken.append(superToken)
            if (stack.contains(STRIKETHROUGH)) replacementToken.append("~~")
            if (stack.contains(UNDERLINED)) replacementToken.append("__")
          }
          finalStr.append(tempStr.substring(0, tokenIndex)) //annotate previous text
          finalStr.append(replacementToken) //annotate super
        }
        else if (lastToken != superToken && stack.contains(typePerToken(superToken))) {
          //if current token is not super, and superToken was found in stack.
          finalStr.append(tempStr.substring(0, tokenIndex)) //ignore this token.
        }

        tempStr = tempStr.substring(tokenIndex + lastToken.length)
        // update the stack
        val tokenType = typePerToken(lastToken)
        // The set toggles, so a second token of an open type closes it; nesting depth is not
        // counted.
        if (stack.contains(tokenType)) stack -= tokenType
        else stack += tokenType
      }
      else {
        //no more found tokens
        finalStr.append(tempStr)
      }
    }
    finalStr.toString
  }

  /**
   * Text before the first direction tag is LEFT, e.g. 'a<p dir="rtl">b<p dir="ltr">c' gives
   * (LEFT,"a"), (RIGHT,"b"), (LEFT,"c").
   */
  private def applyAllignment(givenString: String) = {
    var str = givenString.trim
    var seq = Seq[(HorizontalAlignment, String)]()

    var previousAlignment = HorizontalAlignment.LEFT
    var previousIndex = 0

    // Read only after a tag has been found, so the null is never used.
    var currentAlignment: HorizontalAlignment = null
    var winningWord = ""

    while ( {
      previousIndex != -1
    }) {
      previousIndex = -1

      for (word <- alignmentTokens.keys) {
        val index = str.indexOf(word)
        if (index != -1 && (previousIndex == -1 || index < previousIndex)) {
          previousIndex = index
          currentAlignment = alignmentTokens(word)
          winningWord = word
        }
      }

      if (previousIndex != -1) {
        seq :+= (previousAlignment, str.substring(0, previousIndex))
        previousAlignment = currentAlignment
        str = str.substring(previousIndex + winningWord.length)
      }
    }

    seq :+= (previousAlignment, str)

    putInSameBuckets(seq)
  }

  /**
   * Merges each run of entries that share the first entry's alignment, and absorbs entries that
   * are exactly "\n" whatever their alignment; e.g. (L,"a"), (R,"\n"), (L,"b"), (R,"c") gives
   * (L,"a\nb"), (R,"c").
   */
  def putInSameBuckets(seq: Seq[(HorizontalAlignment, String)]) = {
    var tempSeq = seq
    var finalSeq = Seq[(HorizontalAlignment, String)]()

    while (tempSeq.nonEmpty) {
      var lastSameIndex = 0
      var stop = false
      while (!stop && tempSeq.length > lastSameIndex + 1) {
        if (tempSeq(lastSameIndex + 1)._1 == tempSeq(0)._1 || tempSeq(lastSameIndex + 1)._2 == "\n") lastSameIndex += 1
        else stop = true
      }

      val text = new StringBuilder("")
      for (i <- 0 to lastSameIndex) {
        text.append(tempSeq(i)._2)
      }
      finalSeq :+= (tempSeq(0)._1, text.toString())
      tempSeq = tempSeq.drop(lastSameIndex + 1)
    }

    deleteEmptyBuckets(finalSeq)
  }

  /**
   * Removes empty-text entries from the back, so the indices still to visit stay valid, and keeps
   * at least one entry; an empty input stays empty.
   */
  private def deleteEmptyBuckets(seq: Seq[(HorizontalAlignment, String)]) = {
    val length = seq.length
    var tempseq = seq
    for (index <- length - 1 to 0 by -1) {
      if (tempseq.length > 1 && tempseq(index)._2.isEmpty) {
        tempseq = tempseq.take(index) ++ tempseq.drop(index + 1)
      }
    }
    tempseq
  }

  /**
   * Kept apart from the other escape map so the backslash step always runs first.
   */
  private val firstEscapeTokens = Map(
    "\\" -> "\\\\"
  )

  private val lastEscapeTokens = Map(
    "*" -> "\\*",
    "_" -> "\\_"
  )

  /**
   * Sub and sup use one token for both opening and closing.
   */
  private val simpleTokens = Map(
    "<strong>" -> "*",
    "</strong>" -> "*",
    "<em>" -> "_",
    "</em>" -> "_",
    "<sub>" -> "{_}",
    "</sub>" -> "{_}",
    "<sup>" -> "{^}",
    "</sup>" -> "{^}",
    "<br />" -> "\n",
    "<br/>" -> "\n",
    "<br>" -> "\n"
  )

  private def applyPLikeTags(givenString: String): String = {
    // Replaces each opening tag and the first following closing tag with the markup of the tag's styles.
    def replaceCollectionTag(openingRegex: Regex, closingRegex: Regex, input: String, addNewLine: Boolean): String = {
      val optNewLine = if (addNewLine) "\n" else ""
      // Openings are found in the unchanged input but replaced by their quoted text in the running
      // output; each one pairs with the first closing tag still left.
      openingRegex.findAllMatchIn(input).foldLeft(input){ (outputString, openingMatch) =>
        val openingMatches = regexTokens.collect {
          case (openeningSymbolRegex, (openingSymbol, closingSymbol)) if openeningSymbolRegex.findFirstIn(openingMatch.matched).isDefined => (openingSymbol, closingSymbol)
        }
        // Example: '<span style="font-weight: bold">x</span>' becomes "*x*"; a tag with no known
        // style loses both of its tags to empty markup.
        val openingSymbols = openingMatches.keySet.mkString
        val closingSymbols = openingMatches.values.mkString + optNewLine
        closingRegex.findFirstIn(outputString).map {
          closingTag => outputString.replaceFirst(Pattern.quote(openingMatch.matched), openingSymbols).replaceFirst(closingTag, closingSymbols)
        }.getOrElse(outputString)
      }
    }

    // The order is p, span, td, div; p and div endings add a line break.
    val afterReplacingPTags = replaceCollectionTag(pOpeningTagRegex, pClosingTagRegex, givenString, addNewLine = true)
    val afterReplacingSpanTags = replaceCollectionTag(spanOpeningTagRegex, spanClosingTagRegex, afterReplacingPTags, addNewLine = false)
    val afterReplacingTableTags = replaceCollectionTag(tdOpeningTagRegex, tdClosingTagRegex, afterReplacingSpanTags, addNewLine = false)
    replaceCollectionTag(divOpeningTagRegex, divClosingTagRegex, afterReplacingTableTags, addNewLine = true)
  }

  /**
   * Direction attributes become placeholders so they survive the general tag strip in convert,
   * which turns them back into tags; a leftColumn cell becomes "\n*label*: ".
   */
  private val regexTokens = Map[Regex, (String, String)](
    "text-decoration: ?underline".r -> ("__", "__"),
    "text-decoration: ?line-through".r -> ("~~{0.25:}", "~~"),
    "font-weight: ?bold".r -> ("*", "*"),
    "font-style: ?italic".r -> ("_", "_"),
    "dir= ?\"rtl\"".r -> ("REPLACE_ME_RTL", ""),
    "dir= ?\"ltr\"".r -> ("REPLACE_ME_LTR", ""),
    "class=['\"]leftColumn['\"]".r -> ("\n*","*: "),
    "class=['\"]rightColumn['\"]".r -> ("","")
  )

  private val alignmentTokens = Map(
    "<p dir=\"rtl\">" -> HorizontalAlignment.RIGHT,
    "<p dir=\"ltr\">" -> HorizontalAlignment.LEFT
  )

  /**
   * The plain and "{0.25:}" forms of a token map to the same type, so either one toggles it.
   */
  private trait ANNOTATION_TYPE

  private object UNDERLINED extends ANNOTATION_TYPE

  private object STRIKETHROUGH extends ANNOTATION_TYPE

  private object SUPER extends ANNOTATION_TYPE

  private val typePerToken = Map[String, ANNOTATION_TYPE](
            "__" -> UNDERLINED,
            "~~" -> STRIKETHROUGH,
            "__{0.25:}" -> UNDERLINED,
            "~~{0.25:}" -> STRIKETHROUGH,
            "{^}" -> SUPER
  )

  /**
   * Whitespace between the two tags still counts as nesting.
   */
  private val nestedDivOpeningRegex = "<div[^>]*?>\\s*<div[^>]*?>".r

  private val nestedDivClosingRegex = "</div>\\s*</div>".r
}
