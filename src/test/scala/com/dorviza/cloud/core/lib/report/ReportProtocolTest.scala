/*
 * Tests the JSON formats in ReportProtocol that turn a request body into report parts, a version
 * selector and localization settings. It also covers choosing a ReportType by name and the
 * pass-all annotation filter. One test runs a parsed request through TestProvider.report and
 * checks the PDF's page count and text. The others convert small JSON snippets and compare the
 * resulting objects, or the DeserializationException message, with expected values.
 */
package com.dorviza.cloud.core.lib.report

import com.dorviza.cloud.core.lib.report.ReportPart._
import com.dorviza.cloud.core.lib.report.ReportProtocol._
import com.dorviza.cloud.core.lib.report.TestProvider.{reply, report, review, startedApproval}
import com.dorviza.cloud.core.lib.report.model.OrientationType._
import com.dorviza.cloud.core.lib.report.model.annotation.{BaseAnnotation, ReviewState}
import com.dorviza.cloud.core.lib.report.model.annotation.StateFilterType._
import com.dorviza.cloud.core.lib.report.model.api.{PageEnum, ReportSpec, VersionDTO, LocalizationInfoDTO => LocDTO, ReportPart => Part}
import com.dorviza.cloud.core.lib.report.util.AnnotationsUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.collection.JavaConverters._

class ReportProtocolTest {

  /**
   * Builds a main annotation on page 1 whose number is the name minus its first character, so "a1"
   * gets number "1" and the comment "Note a1".
   */
  private def note(name: String, user: String = "alice", tags: Set[String] = Set.empty) =
    TestProvider.mainAnnotation(name, name.tail, 1, "square", Array(10.0, 10.0, 50.0, 50.0), s"Note $name", user, tags)
  /**
   * Converts a JSON array using the implicit API ReportPart format brought in by the
   * ReportProtocol import.
   */
  private def parts(json: String) = json.parseJson.convertTo[Seq[Part]]

  @Test
  def aRequestReadFromJsonGivesTheReportItAsksFor(): Unit = {
    // Every version gets the same three annotations: a1 by the default user, a reply to a1 by the
    // reply helper's default user, and a2 by a different user.
    val provider = new TestProvider(versions = Seq(1, 2, 3), approval = startedApproval(),
      annotations = _ => Seq(note("a1"), reply("r1", "1.1", "a1", 1, "Logo fixed"), note("a2", "dave")))
    // The selector here is lower-case "bound", unlike the upper-case one elsewhere, yet versions 2
    // and 3 are still selected. The user filter keeps a1 only through its reply's author, because
    // a reply's user counts for its annotation.
    val spec = new ReportSpec(parts("""[{"partType":"MainPage","showSite":false},{"partType":"ApprovalTable","skipOnlyStage":false},
        {"partType":"AnnotationReport","usernameFilterValues":["bob"],"addZoomins":false}]""").asJava,
      """{"selector":"bound","lowerBound":2,"upperBound":3}""".parseJson.convertTo[VersionDTO],
      """{"language":"en"}""".parseJson.convertTo[LocDTO], PageEnum.ALL_PAGES, PageEnum.ALL_PAGES)
    // Runs the full report pipeline and loads the written bytes back as a PDF.
    val doc = report(provider, spec)
    val text = TestProvider.text(doc)
    // Per version: the main page, the approval table, the annotation overview and its table.
    assertEquals(8, doc.getNumberOfPages)
    // "file-N" is built from the version id by getMainPageProperties, so finding file-2 and file-3
    // shows that the bounds were applied. "Prepress check" is the first approval stage of
    // startedApproval.
    for (expected <- Seq("file-2", "file-3", "Number of annotations 1 (filtered)", "Prepress check", "Note a1", "Logo fixed"))
      assertTrue(text.contains(expected), s"missing '$expected' in:\n$text")
    // Leaving out file-1 checks the lower bound; "Main site" is hidden by showSite false; "Note
    // a2" is removed by the user filter.
    for (absent <- Seq("file-1", "Main site", "Note a2")) assertFalse(text.contains(absent), absent)
  }

  @Test
  def readsEachPartTypeWithItsDefaults(): Unit = {
    // Each part type appears once without options and, where it has options, once more with all of
    // them set.
    val read = parts("""[{"partType":"MainPage"},{"partType":"MainPage","showSite":false},{"partType":"ApprovalTable"},
      {"partType":"ApprovalTable","skipOnlyStage":false},{"partType":"RawPDF"},{"partType":"AnnotationReport"},
      {"partType":"AnnotationReport","stateFilterType":"MUST_CONTAIN","stateFilterValues":["Accepted"],
       "usernameFilterValues":["bob"],"tags":["Internal"],"addZoomins":false,"orientationType":"Portrait"}]""")
    // A missing showSite or skipOnlyStage defaults to true; RawPDFPart has no options, so it
    // compares as a single object.
    assertEquals(Seq(MainPagePart(true), MainPagePart(false), ApprovalTablePart(true), ApprovalTablePart(false), RawPDFPart), read.take(5))
    // Unpacks each annotation part's filter into a tuple, converting the Java collections so they
    // compare equal to Scala Nil, List and Set.
    val Seq(plain, full) = read.drop(5).map { case p: AnnotationReportPart => val f = p.annotationFilter
      (f.stateFilterType, f.stateFilterValues.asScala, f.userNameFilterType, f.userNameFilterValues.asScala, f.tags.asScala, p.addZoomins, p.orientationType)
    }
    // With no options, both filter types are may_not_contain with empty values, so nothing is
    // excluded; zoom-ins are on and orientation is landscape.
    assertEquals((may_not_contain, Nil, may_not_contain, Nil, Set(), true, landscape), plain)
    // "Accepted" is read as ReviewState.accepted. The user filter type comes out must_contain,
    // although the JSON sets only the user values.
    assertEquals((must_contain, List(ReviewState.accepted), must_contain, List("bob"), Set("Internal"), false, portrait), full)
    // An unknown partType fails with a message that lists the known types alphabetically.
    val e = assertThrows(classOf[DeserializationException], () => parts("""[{"partType":"Cover"}]"""))
    assertEquals("Cover is not a known report part type. Known types: AnnotationReport, ApprovalTable, MainPage and RawPDF", e.getMessage)
  }

  @Test
  def absentLocalizationFieldsAndVersionBoundsBecomeNull(): Unit = {
    // Reads a localization DTO and returns its three fields as a tuple so absent ones can be
    // compared with null.
    def loc(json: String) = { val l = json.parseJson.convertTo[LocDTO]; (l.dateFormat, l.language, l.timezone) }
    def version(json: String) = { val v = json.parseJson.convertTo[VersionDTO]; (v.selector, v.lowerBound, v.upperBound) }
    assertEquals(("d MMM", "de", "CET"), loc("""{"dateFormat":"d MMM","language":"de","timezone":"CET"}"""))
    // Absent localization fields stay null; no default language or time zone is filled in at this
    // step.
    assertEquals((null, null, null), loc("{}"))
    assertEquals(("BOUND", 1, 2), version("""{"selector":"BOUND","lowerBound":1,"upperBound":2}"""))
    // The bounds are Integer, so a selector without bounds leaves both null rather than zero.
    assertEquals(("LAST", null, null), version("""{"selector":"LAST"}"""))
    // The selector field is required; JSON with only a bound fails to convert.
    assertThrows(classOf[RuntimeException], () => version("""{"lowerBound":1}"""))
  }

  @Test
  def reportTypeIsPickedFromItsName(): Unit =
    // Name matching ignores case, and an empty name falls back to Both.
    assertEquals(Seq(ReportType.Annotation, ReportType.Approval, ReportType.Both, ReportType.Both),
      Seq("annotation", "APPROVAL", "both", "").map(ReportType(_)))

  @Test
  def theAllFilterLetsEveryAnnotationThrough(): Unit = {
    // Mixes a tagged note, a rejected review, a second note by another user and a reply, none of
    // which the ALL filter should drop.
    val all = List[BaseAnnotation](note("a1", tags = Set("Internal")), review("s1", "a1", 1, ReviewState.rejected),
      note("a2", "dave"), reply("r2", "2.1", "a2", 1, "x"))
    // The result pairs hold the annotation second. Only message numbers "1" and "2" come back, so
    // the review and the reply are not listed as entries of their own.
    assertEquals(Seq("1", "2"), AnnotationsUtil.makeFilteredAnnotationsPerPage(all, AnnotationFilterInfo.ALL).map(_._2.messageNumber))
  }
}
