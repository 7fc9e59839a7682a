/*
 * Tests CSVAnnotationReportManager.getReport by parsing a CSV spec from JSON with
 * ReportProtocol.cSVReportSpecFormat and reading back the CSV text. The tests cover row order,
 * localized dates, the state, user and tag filters, version selection and how comments are
 * sanitized. The csv helper wraps the blocking call in Try, so failure cases can inspect the
 * exception.
 */
package com.dorviza.cloud.core.lib.report.csv

import java.util.concurrent.CompletableFuture

import com.dorviza.cloud.core.lib.report.{ReportDataProvider, ReportProtocol, TestProvider, VersionException}
import com.dorviza.cloud.core.lib.report.TestProvider._
import com.dorviza.cloud.core.lib.report.model.annotation.{BaseAnnotation, ReviewState}
import com.dorviza.cloud.core.lib.report.model.localization.Language
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class CSVAnnotationReportManagerTest {

  /**
   * Every annotation in these tests uses this same bounding box.
   */
  private val box = Array(10.0, 10.0, 50.0, 50.0)

  /**
   * Await rethrows a failed future's exception, which Try then captures; the call waits at most 30
   * seconds.
   */
  private def csv(provider: TestProvider, json: String): Try[String] = Try(Await.result(CSVAnnotationReportManager.getReport(
    CompletableFuture.completedFuture[ReportDataProvider](provider), json.parseJson.convertTo(ReportProtocol.cSVReportSpecFormat)), 30.seconds))

  @Test
  def exportsEveryAnnotationReplyAndReviewOfTheChosenVersions(): Unit = {
    // Version 1 has an annotation with two replies out of number order, an accepted review on the
    // annotation and a rejected review on reply r1. Version 2 has one plain annotation, and the
    // user's language is French.
    val provider = new TestProvider(versions = Seq(1, 2), language = Language.fr, annotations = {
      case 1 => Seq(mainAnnotation("a1", "1", 1, "square", box, "<p>Fix <b>this</b>, &amp; that</p>"),
        reply("r2", "1.2", "a1", 1, "ok"), reply("r1", "1.1", "a1", 1, "=1+1"),
        review("s0", "a1", 1, ReviewState.accepted), review("s1", "r1", 1, ReviewState.rejected))
      case _ => Seq(mainAnnotation("a2", "1", 2, "square", box, "Plain"))
    })
    // The date as expected with French month names in Tokyo time.
    val d = "15 novembre 2023 07:13"
    // Newest version first. Within a thread, the annotation comes first, then its review, then its
    // replies sorted by number (1.1 before 1.2, although given in reverse), each followed by its
    // own reviews. Review rows fill State and leave Comment empty. The HTML comment is stripped,
    // decoded and quoted because of its comma, and "=1+1" gets a leading apostrophe.
    assertEquals(
      s"""Version,Page,Annotation ID,Reply ID,Own ID,User,Email,Date,State,Comment
         |2,2,1,1,1,Alice,alice,$d,,Plain
         |1,1,1,1,1,Alice,alice,$d,,"Fix this, & that"
         |1,1,1,1,s0,Carol,carol,$d,Accepted,
         |1,1,1,1,1.1,Bob,bob,$d,,'=1+1
         |1,1,1,1.1,s1,Carol,carol,$d,Rejected,
         |1,1,1,1,1.2,Bob,bob,$d,,ok
         |""".stripMargin,
      csv(provider, """{"version":"all","dateFormat":"d MMMM yyyy HH:mm","timezone":"Asia/Tokyo"}""").get)
    // The DTO's language wins over the user's; without a time zone the dates are in UTC.
    assertTrue(csv(provider, """{"language":"en","dateFormat":"d MMMM yyyy HH:mm"}""").get.contains(",14 November 2023 22:13,"))
  }

  @Test
  def filtersOnStatesUserNamesAndTags(): Unit = {
    // Three threads: a1 with an accepted review, a2 by another user with a reply, and a3 tagged
    // "Internal".
    val provider = new TestProvider(annotations = _ => Seq[BaseAnnotation](
      mainAnnotation("a1", "1", 1, "square", box, "x"), review("s1", "a1", 1, ReviewState.accepted),
      mainAnnotation("a2", "2", 1, "square", box, "x", user = "dave"), reply("r2", "2.1", "a2", 1, "x"),
      mainAnnotation("a3", "3", 1, "square", box, "x", user = "erin", tags = Set("Internal"))))
    // Takes the Own ID column (index 4) of each data row and drops review rows, whose ids start
    // with "s", so only annotations and replies are compared; the plain "x" comments keep the
    // comma split exact.
    def ids(json: String) = csv(provider, json).get.linesIterator.drop(1).map(_.split(",")(4)).filterNot(_.startsWith("s")).toSeq
    // An empty spec filters nothing.
    assertEquals(Seq("1", "2", "2.1", "3"), ids("{}"))
    // must_contain with Accepted keeps only the thread with an accepted review.
    assertEquals(Seq("1"), ids("""{"stateFilterType":"MUST_CONTAIN","stateFilterValues":["Accepted"]}"""))
    // Without a type, state values exclude, and the lower-case value still matches, so a1 is
    // dropped.
    assertEquals(Seq("2", "2.1", "3"), ids("""{"stateFilterValues":["accepted"]}"""))
    // A reply's or a review's user counts for its annotation.
    assertEquals(Seq("2", "2.1"), ids("""{"usernameFilterValues":["bob"]}"""))
    // Excluding the reviewer's name drops a1, because its review's user counts for the annotation.
    assertEquals(Seq("2", "2.1", "3"), ids("""{"usernameFilterType":"may_not_contain","usernameFilterValues":["carol"]}"""))
    // A tag that no annotation has keeps the untagged threads and drops a3; filtering on
    // "Internal" keeps a3 alone.
    assertEquals(Seq("1", "2", "2.1"), ids("""{"tags":["External"]}"""))
    assertEquals(Seq("3"), ids("""{"tags":["Internal"]}"""))
    // An unknown filter type fails with IllegalArgumentException.
    assertTrue(csv(provider, """{"stateFilterType":"sometimes"}""").failed.get.isInstanceOf[IllegalArgumentException])
  }

  @Test
  def exportsTheSelectedVersionsNewestFirst(): Unit = {
    // Each version has a single annotation, so each data row stands for one selected version.
    val provider = new TestProvider(versions = Seq(1, 2, 3), annotations = _ => Seq(mainAnnotation("a1", "1", 1, "square", box, "x")))
    def selected(json: String) = csv(provider, json).get.linesIterator.drop(1).map(_.takeWhile(_ != ',')).toSeq
    // Without a version field, only the latest version (3) is exported.
    assertEquals(Seq("3"), selected("{}"))
    // The bounds are inclusive and rows come newest first: bounds 1 to 2 give versions 2 and then
    // 1.
    assertEquals(Seq("2", "1"), selected("""{"version":"BOUND","lowerBound":1,"upperBound":2}"""))
    // The bound selector with only an upper bound fails with this VersionException message.
    assertEquals("Please provide the version bounds!", csv(provider, """{"version":"bound","upperBound":2}""").failed.get.asInstanceOf[VersionException].message)
  }

  @Test
  def commentsBecomeGuardedCsvText(): Unit = {
    // Tags are removed, and because the text holds quotes it is wrapped in quotes with each inner
    // quote doubled.
    assertEquals("\"say \"\"hi\"\"\"", AnnotationCSVEntry.sanitizeHtmlComment("<i>say \"hi\"</i>"))
    // Escaped tags stay as text; the formula guard sees the decoded, trimmed text.
    assertEquals("<b>", AnnotationCSVEntry.sanitizeHtmlComment("&lt;b&gt;"))
    // The leading space is trimmed and the entity decoded to "+", so the formula guard adds an
    // apostrophe.
    assertEquals("'+1", AnnotationCSVEntry.sanitizeHtmlComment(" &#43;1"))
    // Markup with no text gives an empty string without quotes.
    assertEquals("", AnnotationCSVEntry.sanitizeHtmlComment("<p></p>"))
  }
}
