/*
 * Tests QualityCheckReportParser and QualityCheckReportPartMaker. The companion object builds
 * inspection report JSON from string pieces: rb wraps results into one rulebook, res makes one
 * check result, and obj makes one page-0 object with a Fail message and one attribute. box, xd and
 * reviews add a bounding box, extraData and n identical reviews. One test parses two rulebooks,
 * renders them into a new PDDocument, saves and reloads it, and checks the text page by page; the
 * other checks parse error messages.
 */
package com.dorviza.cloud.core.lib.report.util

import java.io.ByteArrayOutputStream
import java.{util => ju}

import com.dorviza.cloud.core.lib.report.TestProvider
import com.dorviza.cloud.core.lib.report.fontresolver.PDFBoxUtil
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.aligninfo.{FileType, GraphicAlignInfo, PageBoxList}
import com.dorviza.cloud.core.lib.report.model.api.PageEnum
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.image.ImageCheckAttribute
import com.dorviza.cloud.core.lib.report.reportpartmakers.QualityCheckReportPartMaker
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json.DeserializationException

import scala.collection.JavaConverters._

class QualityCheckReportTest {
  import QualityCheckReportTest._

  @Test
  def twoRulebooksGiveOverviewAndDetailsPages(): Unit = {
    // A base64 PNG for the logo check's embedded image.
    val png = ju.Base64.getEncoder.encodeToString(TestProvider.png(40, 30))
    // Rulebook_One holds a failing word check with a box and one review, a passing font check, and
    // a colour check whose attribute has no extra data. Rulebook_Two holds an error-level table
    // check with 14 reviews and an info-level logo check with an image.
    val json = "[" + rb("Rulebook_One",
      res("Fail", "Words", "wordcheck", obj(s"""$box${xd("Identified Text", "richText", "Helo")}""", reviews(1, "Looks fine"))),
      res("Pass", "Fonts", "font", obj(""","title":"Arial"""")),
      res("Fail", "Colours", "colour", obj(""))) + "," + rb("Rulebook_Two",
      res("Error", "Rows", "table", obj(xd("Identified row", "richText", "Row 1"), reviews(14, "Seen again"))),
      res("Info", "Logo", "logo", obj(xd("Identified image", "image", s"data:image/png;base64,$png")))) + "]"
    val report = QualityCheckReportParser.parse(json, alignInfo)
    // The first attribute's bounding box, used with page 0 as the key of the region image map.
    val bb = report.getRulebooks()(0).getResults()(0).getInspectionObjects()(0).getAttributes()(0).boundingBox.get

    val doc = new PDDocument()
    // The font pack is loaded into this document, so it must be the same document that gets the
    // pages.
    val fontPack = PDFBoxUtil.getFontPack(doc)
    // The footer is never drawn, and the orientation is portrait.
    val footer = FooterInfoForPage(Some("footer"), None, fontPack, PageEnum.NEVER, true, OrientationType.portrait, None)
    // Region images are keyed by page and bounding box; Right carries the PNG bytes to draw.
    QualityCheckReportPartMaker.addQualityCheckReport(report, Map(((0: Integer), bb) -> Right(TestProvider.png(300, 200))),
      includeDetailsSection = true, doc, fontPack, footer)(new LocalizationInfo(null, Language.en, "UTC"))
    val out = new ByteArrayOutputStream()
    doc.save(out)
    // Saving and reloading means the text is read from the bytes actually written.
    val pdf = PDDocument.load(out.toByteArray)
    // Text per page; the list is 0-based while PDFTextStripper pages are 1-based.
    val pages = (1 to pdf.getNumberOfPages).map(p => TestProvider.text(pdf, p, p))

    // overview, Words, Fonts | overview, Rows, Rows (continued), Logo
    assertEquals(7, pages.size, pages.mkString("\n---\n"))
    // "Total checks 2" leaves out the colour check, which appears on no page, as the next
    // assertion shows.
    for (expected <- Seq("Module Prepress", "Profile Rulebook_One", "Date March 1, 2024, 10:00 AM UTC", "Document version 3",
      "Total checks 2 (0 Critical, 1 Fail, 0 Error, 0 Fix, 0 Info, 1 Pass, 0 Warning)", "Checks",
      "1. Words (Fail: 1 result), Status: Rejected", "2. Fonts (Pass: "))
      assertTrue(pages(0).contains(expected), s"missing '$expected' in:\n${pages(0)}")
    assertFalse(pages.exists(_.contains("Colours")))
    // Overview pages are portrait and detail pages are landscape.
    assertTrue(pdf.getPage(0).getMediaBox.getHeight > pdf.getPage(0).getMediaBox.getWidth)
    assertTrue(pdf.getPage(1).getMediaBox.getWidth > pdf.getPage(1).getMediaBox.getHeight)

    for (expected <- Seq("Details of check", "About Words", "Identified text:", "Helo", "Error:", "Wrong", "(Fail)",
      "Lee, Ann (ann)", "March 2, 2024", "Looks fine"))
      assertTrue(pages(1).contains(expected), s"missing '$expected' in:\n${pages(1)}")
    // The region image comes from the mailbox, found by page and bounding box.
    assertEquals(1, pdf.getPage(1).getResources.getXObjectNames.asScala.size)
    assertTrue(pages(2).contains("Font type") && pages(2).contains("Identified font:"), pages(2))
    assertTrue(pages(3).contains("Profile Rulebook_Two") && pages(3).contains("1. Rows (Error: "), pages(3))
    // An object with many reviews is split to fit: its first reviews stay on the result's first page.
    assertTrue(pages(4).contains("Identified row:") && pages(4).contains("Seen again"), pages(4))
    // Each of the 14 reviews appears exactly once across all pages, though they span more than one
    // page.
    assertEquals(14, pages.map("Seen again".r.findAllIn(_).size).sum)
    assertTrue(pages(6).contains("2. Logo (Info: "), pages(6))
    // The logo detail page holds two image objects.
    assertEquals(2, pdf.getPage(6).getResources.getXObjectNames.asScala.size)
  }

  @Test
  def parserReportsMalformedInputAsDeserializationErrors(): Unit = {
    // A minimal valid report; parsing it first shows that each failure below comes from its single
    // change.
    val valid = "[" + rb("R", res("Fail", "Words", "wordcheck", obj(box, reviews(1, "ok")))) + "]"
    QualityCheckReportParser.parse(valid, alignInfo)
    def failure(json: String) = assertThrows(classOf[DeserializationException], () => QualityCheckReportParser.parse(json, alignInfo))
    // Each case changes the valid JSON in one place and expects a message containing the given
    // text.
    for ((json, message) <- Seq(
      "{}" -> "Expected top-level JSON array",
      "[]" -> "Expected non-empty array",
      valid.replace("\"3\"", "\"v3\"") -> "Expected valid number as assetVersion, got v3.",
      valid.replace("{\"id\":\"R\"}", "{}") -> "Missing expected string field 'id'",
      valid.replace("0.2,0.4]", "0.2]") -> "Expected bounding box array with 4 numbers.",
      valid.replace("\"page\":0", "\"page\":1") -> "Expected trim box array with 4 numbers.",
      valid.replace("\"accepted\"", "\"maybe\"") -> "Expected review status. Got maybe.",
      valid.replace("userReviews", "reviews") -> "Expected array of user reviews in 'reviews.userReviews'.",
      "[" + rb("R", res("Info", "Logo", "logo", obj(xd("Identified image", "image", "data:image/png;base64,@@")))) + "]"
        -> "Invalid base64 image data"))
      // A message is matched by contains, so surrounding detail may vary.
      assertTrue(failure(json).getMessage.contains(message), s"$message <- $json")
    // An image is found behind extraData entries that hold none.
    val png = ju.Base64.getEncoder.encodeToString(TestProvider.png(4, 3))
    val laterImage = ""","extraData":[{"key":"Details","data":{"richText":"x"}},{"key":"Found","data":{"image":"data:image/png;base64,""" + png + """"}}]"""
    val logo = QualityCheckReportParser.parse("[" + rb("R", res("Info", "Logo", "logo", obj(laterImage))) + "]", alignInfo)
    assertTrue(logo.getRulebooks()(0).getResults()(0).getInspectionObjects()(0).getAttributes()(0).asInstanceOf[ImageCheckAttribute].identifiedImage.isPresent)
    // An unparsable creationDate gives its own message, and the exception keeps the parse error as
    // its cause.
    val badDate = failure(valid.replace("2024-03-01T10:00:00Z\",\"asset", "soon\",\"asset"))
    assertEquals("Invalid date format soon in field creationDate.", badDate.getMessage)
    assertNotNull(badDate.getCause)
  }
}

object QualityCheckReportTest {
  /**
   * The only page box spans page 0 alone, so an inspection object on page 1 finds no trim box.
   */
  val alignInfo = new GraphicAlignInfo(ju.Arrays.asList(new PageBoxList(0, 0, ju.Arrays.asList(0.0, 0.0, 600.0, 800.0),
    ju.Arrays.asList(10.0, 10.0, 590.0, 790.0))), new FileType("pdf", "graphic"))

  /**
   * A bounding box needs exactly four numbers; dropping one triggers the bounding box error.
   */
  val box = ""","boundingBoxes":[0.1,0.5,0.2,0.4]"""
  /**
   * A message whose type and status are the same string.
   */
  def msg(t: String) = s"""{"messageType":"$t","status":"$t"}"""
  def xd(key: String, field: String, value: String) = s""","extraData":[{"key":"$key","data":{"$field":"$value"}}]"""
  /**
   * n identical accepted reviews with fixed dates; the one comment is repeated in each.
   */
  def reviews(n: Int, comment: String) = ""","reviews":{"userReviews":[""" + Seq.fill(n)(
    s"""{"user":{"firstName":"Ann","surName":"Lee","email":"","userId":"u1","username":"ann"},"createdDate":"2024-03-01T10:00:00Z","modifiedDate":"2024-03-02T10:00:00Z","reviewStatus":"accepted","comment":"$comment"}""").mkString(",") + "]}"
  /**
   * One inspection object on page 0 with a Fail message; the attribute fragment is added to its
   * only attribute, and more is added to the object.
   */
  def obj(attribute: String, more: String = "") = s"""{"page":0,"message":${msg("Fail")},"attributes":[{"annotationsText":"Wrong"$attribute}]$more}"""
  def res(t: String, name: String, checkType: String, objects: String*) =
    // The description's rich text is "About" plus the check name, which the detail pages show.
    s"""{"message":${msg(t)},"checkDescription":{"checkType":"$checkType","checkName":"$name","extraData":[{"data":{"richText":"About $name"}}],"inspectionObjects":[${objects.mkString(",")}]}}"""
  def rb(id: String, results: String*) =
    // Every rulebook shares the same creation date, asset version "3" and quality module; only the
    // id and results differ.
    s"""{"data":{"inspectionReport":{"reportInfo":{"creationDate":"2024-03-01T10:00:00Z","assetVersion":"3"},"inspectionInfo":{"resourceSettings":{"id":"$id"},"qualityModule":"Prepress"},"inspectionResults":[${results.mkString(",")}]}}}"""
}
