/*
 * Builds the rows of a CSV annotation report. A main annotation yields its own row, then rows for
 * its review states, then each reply in message-number order, each followed by that reply's review
 * states. The companion's apply turns any annotation kind into the flat case class, escaping user
 * text and translating dates and state names through TranslationHelper. asString writes a row in
 * the same column order that getHeader labels.
 */
package com.dorviza.cloud.core.lib.report.csv

import org.apache.commons.text.StringEscapeUtils

import scala.collection.JavaConverters._

import com.dorviza.cloud.core.lib.report.model.annotation.Annotation
import com.dorviza.cloud.core.lib.report.model.annotation.BaseAnnotation
import com.dorviza.cloud.core.lib.report.model.annotation.ReplyAnnotation
import com.dorviza.cloud.core.lib.report.model.annotation.ReviewAnnotation
import com.dorviza.cloud.core.lib.report.model.localization.Language
import com.dorviza.cloud.core.lib.report.util.TranslationHelper

object AnnotationCSVEntry {

  /**
   * Cleanup HTML tags and convert HTML entities
   * e.g. for '&euro;' -> '€'
   * 'd &amp; f &lt; 3' -> 'd & f < 3'
   */
  def sanitizeHtmlComment(html: String): String = {
    // Tags are stripped before entities are decoded, so an escaped "&lt;b&gt;" survives as the
    // text "<b>"; CSV escaping comes last so quoting sees the decoded text. html must not be null.
    escapeCsvField(StringEscapeUtils.unescapeHtml4(html.replaceAll("<[^>]*?>", "").trim))
  }

  /**
   * Values starting with =, +, -, @, tab or carriage return get a leading apostrophe so
   * spreadsheet programs show them as text, not formulas. For example, "=SUM(A1)" becomes
   * "'=SUM(A1)". escapeCsv then quotes the value if it holds a comma, quote or line break.
   */
  private def escapeCsvField(value: String): String = {
    val guarded =
      if (value != null && value.nonEmpty && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) "'" + value
      else value
    StringEscapeUtils.escapeCsv(guarded)
  }

  def getHeader(language: Language): String = {
    val version = TranslationHelper.getString(language, "version")
    val page = TranslationHelper.getString(language, "page")
    val annotationId = TranslationHelper.getString(language, "annotation_id")
    val replyId = TranslationHelper.getString(language, "reply_id")
    val ownId = TranslationHelper.getString(language, "own_id")
    val user = TranslationHelper.getString(language, "user")
    val email = TranslationHelper.getString(language, "email")
    val date = TranslationHelper.getString(language, "date")
    val comment = TranslationHelper.getString(language, "comment")
    val state = TranslationHelper.getString(language, "state")

    // The state column comes before comment, matching asString. The translated labels are not
    // CSV-escaped.
    s"$version,$page,$annotationId,$replyId,$ownId,$user,$email,$date,$state,$comment\n"
  }

  def fromMainAnnotation(annotation: Annotation, version: Int,
    spec: CSVAnnotationReportSpec): Seq[AnnotationCSVEntry] = {
    val annotationId = annotation.messageNumber
    // A main annotation uses its own message number as both annotation id and reply id.
    val mainEntry = AnnotationCSVEntry(annotation, version, spec, annotationId, annotationId)
    val sortedReplies = annotation.replies.asScala.sortBy(_.messageNumber)
    val reviewEntriesMainAnnotation = annotation.states.asScala.map(review =>
      AnnotationCSVEntry(review, version, spec, annotationId, annotationId))
    val replyEntriesWithStates = sortedReplies.flatMap(reply => {
      val replyId = reply.messageNumber
      // Review rows under a reply take the reply's number as replyId, which links them to that
      // reply rather than to the main annotation.
      val replyEntry = AnnotationCSVEntry(reply, version, spec, annotationId, annotationId)
      val reviewEntries = reply.states.asScala.map(review =>
        AnnotationCSVEntry(review, version, spec, annotationId, replyId))
      replyEntry +: reviewEntries
    })
    // The main annotation's reviews keep the order of states and are not sorted; the replies are
    // sorted.
    mainEntry +: (reviewEntriesMainAnnotation.to[Seq] ++ replyEntriesWithStates)
  }

  def apply(base: BaseAnnotation, version: Int, spec: CSVAnnotationReportSpec,
    annotationId: String, replyId: String): AnnotationCSVEntry = {
    // The date is CSV-escaped but gets no apostrophe guard.
    val date = StringEscapeUtils.escapeCsv(TranslationHelper.getGlobalDateString(base.date, spec.localizationInfo))
    val lang = spec.localizationInfo.language
    base match {
      case a: Annotation =>
        AnnotationCSVEntry(version, a.page, a.messageNumber, a.messageNumber, a.messageNumber, escapeCsvField(a.author), escapeCsvField(a.userName), date, sanitizeHtmlComment(a.comment), "")
      case a: ReplyAnnotation =>
        AnnotationCSVEntry(version, a.page, annotationId, annotationId, a.messageNumber, escapeCsvField(a.author), escapeCsvField(a.userName), date, sanitizeHtmlComment(a.comment), "")
      case a: ReviewAnnotation =>
        // The state enum's name is the translation key. Review rows leave the comment column
        // empty.
        val state = TranslationHelper.getString(lang, a.state.name())
        AnnotationCSVEntry(version, a.page, annotationId, replyId, a.messageNumber, escapeCsvField(a.author), escapeCsvField(a.userName), date, "", state)
    }
  }
}

case class AnnotationCSVEntry(version: Int, page: Int, annotationId: String, replyId: String, ownId: String, user: String, email: String, date: String, comment: String, state: String) {

  /**
   * No escaping happens here, since text fields were already escaped when apply built the row.
   */
  def asString(): String = s"$version,$page,$annotationId,$replyId,$ownId,$user,$email,$date,$state,$comment\n"
}
