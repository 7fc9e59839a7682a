/*
 * Tests the non-annotation report parts: main page, approval table, footer and logo, version
 * selection, thumbnail retry, refusal of unsupported files, and appending the original PDF. Most
 * tests render a report from a TestProvider, sometimes subclassed inline to override one data
 * call, and read the text, page sizes, images and link annotations back with PDFBox. Failure cases
 * use reportFailure to inspect the exception that ended the report. The date test calls
 * TranslationHelper directly before checking that an unknown zone fails a whole report.
 */
package com.dorviza.cloud.core.lib.report

import com.dorviza.cloud.core.lib.report.ReportPart.{ApprovalTablePart, MainPagePart, RawPDFPart}
import com.dorviza.cloud.core.lib.report.TestProvider._
import com.dorviza.cloud.core.lib.report.model.aligninfo.{FileType, ImageAlignInfo}
import com.dorviza.cloud.core.lib.report.model.{MainPageEntry, MainPageProperties}
import com.dorviza.cloud.core.lib.report.model.api.PageEnum
import com.dorviza.cloud.core.lib.report.model.approval.ApprovalState
import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import com.dorviza.cloud.core.lib.report.util.{TimeZoneException, TranslationHelper}
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import java.{util => ju}
import java.util.concurrent.CompletableFuture

import org.apache.pdfbox.text.{PDFTextStripper, TextPosition}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ReportManagerTest {

  @Test
  def mainPageShowsTheFilePropertiesAboveTheThumbnail(): Unit = {
    val doc = report(new TestProvider(), spec(Seq(MainPagePart(true))))
    val text = TestProvider.text(doc)
    assertEquals(1, doc.getNumberOfPages)
    // Labels and values of the default properties, including the size in kB and an approval status
    // that has not started.
    for (expected <- Seq("Name", "drawing.png", "Folder", "/projects/labels", "Site", "Main site", "ID", "file-1",
      "Number of annotations", "Created", "Modified", "Size", "kB", "Version", "Downloaded by", "requester@example.com",
      "Approval status", "Not started"))
      assertTrue(text.contains(expected), s"missing '$expected' in:\n$text")
    // Without an annotation filter, the annotation count carries no "(filtered)" mark.
    assertFalse(text.contains("(filtered)"))
    // A wide thumbnail turns the page to landscape.
    assertTrue(doc.getPage(0).getMediaBox.getWidth > doc.getPage(0).getMediaBox.getHeight)
    // The page holds exactly one XObject.
    assertEquals(1, doc.getPage(0).getResources.getXObjectNames.asScala.size)
  }

  @Test
  def mainPageFieldsWithoutAPartnerGetARowOfTheirOwn(): Unit = {
    // Each entry's value is its name plus "-value", so the text check can find every entry.
    def entry(name: String, colSpan: Int) = new MainPageEntry(name, name + "-value", false, colSpan)
    val provider = new TestProvider() {
      // Spans of 3, 1, 3, 1, 1, 1: "alone" is followed by a full-width entry and "last" by
      // nothing, so neither has a partner, while "left" and "right" can share a row.
      override def getMainPageProperties(versionId: Int): CompletableFuture[MainPageProperties] = CompletableFuture.completedFuture(new MainPageProperties(
        ju.Arrays.asList(entry("name", 3), entry("alone", 1), entry("wide", 3), entry("left", 1), entry("right", 1), entry("last", 1)), null))
    }
    val text = TestProvider.text(report(provider, spec(Seq(MainPagePart(true)))))
    for (name <- Seq("name", "alone", "wide", "left", "right", "last")) assertTrue(text.contains(name + "-value"), text)
  }

  @Test
  def datesShowTheZoneOfTheirOwnDayAndAnUnknownZoneFailsTheReport(): Unit = {
    val july = new ju.Date(1720000000000L)
    // For this timestamp the Berlin zone is expected to print its summer abbreviation.
    assertTrue(TranslationHelper.getDateString(july, new LocalizationInfo(null, Language.en, "Europe/Berlin")).endsWith(" CEST"))
    val unknownZone = spec(Seq(MainPagePart(true)))
    // localizationInfo is mutable on the spec, so one field is swapped to an id no zone database
    // knows.
    unknownZone.localizationInfo.timezone = "Europe/Nowhere"
    // The unknown zone fails the report with a TimeZoneException whose status code is 400.
    assertEquals(400, reportFailure(new TestProvider(), unknownZone).asInstanceOf[TimeZoneException].statusCode)
  }

  @Test
  def mainPageLeavesTheSiteOutAndIsPortraitForATallThumbnail(): Unit = {
    // A 300 x 400 thumbnail is taller than wide.
    val provider = new TestProvider(thumbnail = png(300, 400), alignInfo = new ImageAlignInfo(300, 400, 10, 10, false, new FileType("png", "image")))
    val doc = report(provider, spec(Seq(MainPagePart(false))))
    // MainPagePart(false) leaves the site row out.
    assertFalse(TestProvider.text(doc).contains("Main site"))
    assertTrue(doc.getPage(0).getMediaBox.getHeight > doc.getPage(0).getMediaBox.getWidth)
  }

  @Test
  def approvalTableListsStagesGroupsAndUsers(): Unit = {
    val doc = report(new TestProvider(approval = startedApproval()), spec(Seq(ApprovalTablePart(false))))
    val text = TestProvider.text(doc)
    // Stage names, group, users, comments, status labels and the group approval type must all
    // appear in the table.
    for (expected <- Seq("Approval status", "Prepress check", "Brand sign-off", "Prepress", "Alice Approver", "Approved (1)",
      "Colours are fine", "Bob Brand", "Pending", "One of group"))
      assertTrue(text.contains(expected), s"missing '$expected' in:\n$text")
  }

  @Test
  def approvalTableIsLeftOutWhileNoStageHasStarted(): Unit = {
    // While no stage has started, the approval part adds no page, leaving only the main page.
    val doc = report(new TestProvider(), spec(Seq(MainPagePart(true), ApprovalTablePart(false))))
    assertEquals(1, doc.getNumberOfPages)
  }

  @Test
  def footerLinkAndPageNumbersOnEveryPage(): Unit = {
    // An approval that has started gives a second page, so footer, link and page numbers are
    // checked on two pages.
    val provider = new TestProvider(approval = startedApproval(), logo = png(220, 220), footerText = "Made by the test caller", footerLink = "https://example.com/file")
    val doc = report(provider, spec(Seq(MainPagePart(true), ApprovalTablePart(false))))
    assertEquals(2, doc.getNumberOfPages)
    for (page <- 1 to 2) {
      val text = TestProvider.text(doc, page, page)
      assertTrue(text.contains("Made by the test caller"), text)
      // Page numbers read "page/total".
      assertTrue(text.contains(s"$page/2"), text)
      // Each page must carry a link annotation whose URI is the footer link.
      val link = doc.getPage(page - 1).getAnnotations.asScala.collect { case l: PDAnnotationLink => l }.head
      assertEquals("https://example.com/file", link.getAction.asInstanceOf[PDActionURI].getURI)
      // At least one XObject per page, since the logo goes on every page here.
      assertTrue(doc.getPage(page - 1).getResources.getXObjectNames.asScala.nonEmpty)
    }
  }

  @Test
  def footerShowsTheLinkWithoutTextAndOnlyOnTheFirstPage(): Unit = {
    val provider = new TestProvider(approval = startedApproval(), logo = png(220, 220), footerLink = "https://example.com/only-link")
    // With no footer text, the footer shows the link itself. drawFooter = FIRST_PAGE keeps the
    // link off page 2, while the page number stays.
    val doc = report(provider, spec(Seq(MainPagePart(true), ApprovalTablePart(false)), drawLogo = PageEnum.NEVER, drawFooter = PageEnum.FIRST_PAGE))
    assertTrue(TestProvider.text(doc, 1, 1).contains("https://example.com/only-link"))
    assertFalse(TestProvider.text(doc, 2, 2).contains("https://example.com/only-link"))
    assertTrue(TestProvider.text(doc, 2, 2).contains("2/2"))
    // No link annotation is placed on page 2.
    assertTrue(doc.getPage(1).getAnnotations.isEmpty)
    // Without the logo, the approval page holds no image at all.
    assertTrue(doc.getPage(1).getResources.getXObjectNames.asScala.isEmpty)
  }

  @Test
  def footerTextKeepsClearOfTheLogoOnTheFirstPage(): Unit = {
    // 22 characters repeated 12 times give a 264-character footer with no spaces to break at.
    val provider = new TestProvider(logo = png(220, 220), footerText = "footer-without-spaces-" * 12)
    val doc = report(provider, spec(Seq(MainPagePart(true)), drawLogo = PageEnum.FIRST_PAGE))
    val page = doc.getPage(0).getMediaBox
    // The anonymous stripper below writes the rightmost glyph end it meets into this var.
    var footerEnd = 0f
    new PDFTextStripper() {
      // Positions use top-down y, so y above height - 84 means the bottom 84 points. Each glyph's
      // x plus width pushes footerEnd right.
      override def writeString(text: String, positions: ju.List[TextPosition]): Unit = positions.asScala
        .filter(_.getYDirAdj > page.getHeight - 84).foreach(p => footerEnd = footerEnd max (p.getXDirAdj + p.getWidthDirAdj))
    }.getText(doc)
    // The 220 pixel square logo is drawn 84 points wide, 10 points from the right edge.
    assertTrue(footerEnd > 0 && footerEnd < page.getWidth - 94, s"footer ends at $footerEnd")
  }

  @Test
  def versionsAreSelectedFromTheSpec(): Unit = {
    // Renders one main page per selected version and reads the version back from the "file-N"
    // identifier printed on each page.
    def versionsIn(selector: String, lower: Integer = null, upper: Integer = null) = {
      val doc = report(new TestProvider(versions = Seq(1, 2, 3)), spec(Seq(MainPagePart(true)), selector, lower, upper))
      (1 to doc.getNumberOfPages).map(p => "file-(\\d)".r.findFirstMatchIn(TestProvider.text(doc, p, p)).get.group(1).toInt).toSet
    }
    // The selector is accepted in lower case, and "last" picks version 3 of 1 to 3.
    assertEquals(Set(3), versionsIn("last"))
    assertEquals(Set(1, 2, 3), versionsIn("ALL"))
    // BOUND includes both bounds.
    assertEquals(Set(1, 2), versionsIn("BOUND", 1, 2))
  }

  @Test
  def aVersionWithoutApprovalDataIsLeftOut(): Unit = {
    val provider = new TestProvider(versions = Seq(1, 2)) {
      override def getApprovalReportInformation(versionId: Int): CompletableFuture[ApprovalState] =
        // Version 1 answers null, so that version is skipped and only version 2 gets a page.
        CompletableFuture.completedFuture(if (versionId == 1) null else approval)
    }
    val doc = report(provider, spec(Seq(MainPagePart(true)), "ALL"))
    assertEquals(1, doc.getNumberOfPages)
    assertTrue(TestProvider.text(doc).contains("file-2"))
  }

  @Test
  def wrongVersionSelectionsFailTheReport(): Unit = {
    def failure(selector: String, lower: Integer = null, upper: Integer = null) =
      reportFailure(new TestProvider(versions = Seq(1, 2, 3)), spec(Seq(MainPagePart(true)), selector, lower, upper)).asInstanceOf[StatusCodeException]
    // A missing bound, a lower bound above the upper one, and an upper bound past the last version
    // each fail with their own message.
    assertEquals("Please provide the version bounds!", failure("BOUND", 1, null).message)
    assertEquals("upperBound must be higher than or equal to lowerBound!", failure("BOUND", 3, 2).message)
    assertEquals("upperBound can't be higher than the last version!", failure("BOUND", 1, 4).message)
    val unknown = failure("FIRST")
    assertTrue(unknown.message.startsWith("Unknown version selector: FIRST"))
    // An unknown selector fails with status code 400.
    assertEquals(400, unknown.statusCode)
  }

  @Test
  def missingThumbnailsAreUpdatedOnceAndTheReportRetried(): Unit = {
    // The provider lacks thumbnails on the first attempt. The report asks for an update once, for
    // version 1, and then succeeds.
    val provider = new TestProvider(missingThumbnailsOnce = true)
    assertEquals(1, report(provider, spec(Seq(MainPagePart(true)))).getNumberOfPages)
    assertEquals(Seq(Seq(1)), provider.updatedThumbnails)
  }

  @Test
  def digitalFilmIsRefused(): Unit = {
    // A digital-film image is refused with DigitalFilmException before any page is made.
    val provider = new TestProvider(alignInfo = new ImageAlignInfo(400, 300, 10, 10, true, null))
    assertTrue(reportFailure(provider, spec(Seq(MainPagePart(true)))).isInstanceOf[DigitalFilmException])
  }

  @Test
  def originalPdfIsAppendedAfterTheReport(): Unit = {
    val provider = new TestProvider(fileName = "label.pdf", content = pdf("Original page one", "Original page two"))
    val doc = report(provider, spec(Seq(MainPagePart(true), RawPDFPart)))
    // The main page comes first, followed by both original pages in their order.
    assertEquals(3, doc.getNumberOfPages)
    assertTrue(TestProvider.text(doc, 1, 1).contains("label.pdf"))
    assertTrue(TestProvider.text(doc, 2, 2).contains("Original page one"))
    assertTrue(TestProvider.text(doc, 3, 3).contains("Original page two"))
  }

  @Test
  def originalPdfIsRefusedForOtherFilesAndMissingContent(): Unit = {
    // The default file name is not a PDF, so the raw PDF part fails with status code 400 even
    // though PDF content exists.
    val notPdf = reportFailure(new TestProvider(content = pdf("x")), spec(Seq(MainPagePart(true), RawPDFPart))).asInstanceOf[ReportException]
    assertEquals(400, notPdf.statusCode)
    // A PDF name without content fails with "Could not retrieve content".
    val noContent = reportFailure(new TestProvider(fileName = "label.pdf"), spec(Seq(MainPagePart(true), RawPDFPart)))
    assertEquals("Could not retrieve content", noContent.getMessage)
  }
}
