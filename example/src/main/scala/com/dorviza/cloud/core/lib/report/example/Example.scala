/*
 * Runs the report library end to end against an in-memory data source and writes a PDF report and
 * a CSV of annotations. main wraps one LabelProvider in an already-completed future and hands it
 * first to ReportManager.getReport and then to CSVAnnotationReportManager.getReport. LabelProvider
 * answers every ReportDataProvider call with a completed future. It draws 800 x 600 thumbnails of
 * a 200 x 150 mm label on the fly, builds a two-page PDF with PDFBox, and returns a fixed approval
 * state and annotation list. It serves zoom-in requests by cropping the same drawn thumbnail at
 * the requested viewport, so cut-outs line up with annotation coordinates given in points.
 */
package com.dorviza.cloud.core.lib.report.example

import java.awt.image.BufferedImage
import java.awt.{BasicStroke, Color, Font}
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, FileOutputStream, InputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util
import java.util.concurrent.{CompletableFuture, TimeUnit}
import java.util.Date

import com.dorviza.cloud.core.lib.report.csv.{CSVAnnotationReportManager, CSVAnnotationReportSpecDTO}
import com.dorviza.cloud.core.lib.report.model.MainPageProperties
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.aligninfo.{AlignInfo, FileType, GraphicAlignInfo, PageBoxList}
import com.dorviza.cloud.core.lib.report.model.annotation._
import com.dorviza.cloud.core.lib.report.model.api.{LocalizationInfoDTO, PageEnum, ReportSpec, VersionDTO}
import com.dorviza.cloud.core.lib.report.model.approval.status.ApprovalStatus
import com.dorviza.cloud.core.lib.report.model.approval.{ApprovalStage, ApprovalState, ApprovalType, Approver}
import com.dorviza.cloud.core.lib.report.model.localization.Language
import com.dorviza.cloud.core.lib.report.model.qualitycheck.QualityCheckReport
import com.dorviza.cloud.core.lib.report.model.viewerrequests.RenderPreviewRequest
import com.dorviza.cloud.core.lib.report.{AnnotationFilterInfo, ReportDataProvider, ReportManager, ReportPart}
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.apache.pdfbox.pdmodel.common.PDRectangle

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Plays the library's caller: an in-memory provider of a two-page label PDF in two versions, with
 * its own drawn thumbnails, an approval cycle and annotations. Writes report.pdf and annotations.csv.
 */
object Example {

  /**
   * Both reports read from the same provider future. Each call blocks for at most two minutes and
   * throws a timeout exception if its report takes longer.
   */
  def main(args: Array[String]): Unit = {
    // Both report managers take a future of the provider, so the provider is handed over already
    // completed.
    val provider = CompletableFuture.completedFuture[ReportDataProvider](new LabelProvider)
    // The parts are rendered in list order: main page, approval table, annotation report for all
    // annotations in portrait, then the raw PDF. The VersionDTO selects the last version with no
    // bounds, and both page selectors are set to ALL_PAGES.
    val spec = new ReportSpec(
      util.Arrays.asList(ReportPart.MainPagePart(true), ReportPart.ApprovalTablePart(false),
        ReportPart.AnnotationReportPart(AnnotationFilterInfo.ALL, true, OrientationType.portrait), ReportPart.RawPDFPart),
      new VersionDTO("LAST", null, null), new LocalizationInfoDTO("dd/MM/yyyy HH:mm", "en", "Europe/Brussels"),
      PageEnum.ALL_PAGES, PageEnum.ALL_PAGES)

    // getReport writes into this stream. The file is closed only after get has waited for the
    // whole report.
    val out = new FileOutputStream("report.pdf")
    ReportManager.getReport(provider, spec, out).get(2, TimeUnit.MINUTES)
    out.close()

    // Unlike the PDF's LAST selector, Some("ALL") asks the CSV for every version. The result comes
    // back as one string.
    val csv = Await.result(CSVAnnotationReportManager.getReport(provider, CSVAnnotationReportSpecDTO(version = Some("ALL"))), 2.minutes)
    // The CSV is encoded as UTF-8 so that the non-Latin reply text keeps its characters.
    Files.write(Paths.get("annotations.csv"), csv.getBytes(StandardCharsets.UTF_8))
    println("Wrote report.pdf and annotations.csv")
  }
}

/**
 * Each answer is a completed future, so the library never waits on this class. Versions 1 and 2
 * share properties and annotations and differ only where the version is passed into drawn text,
 * PDF text and the approval state.
 */
class LabelProvider extends ReportDataProvider {
  // The label's pages are 200 x 150 mm; annotation coordinates are in points from the bottom left.
  private val pageWidthMm = 200.0
  private val pageHeightMm = 150.0
  /**
   * 72 / 25.4 gives about 2.835 points per millimetre. The page is therefore about 566.9 x 425.2
   * points, the space that annotation coordinates and viewports use.
   */
  private val pointsPerMm = 72 / 25.4
  /**
   * 800 x 600 has the page's 4:3 ratio, so one scale of about 1.411 pixels per point fits both
   * axes.
   */
  private val thumbnailWidth = 800
  private val thumbnailHeight = 600
  /**
   * This fixed timestamp serves as both creation and modification date of every annotation, so
   * repeated runs print the same dates.
   */
  private val created = new Date(1760000000000L)

  private def done[T](t: T): CompletableFuture[T] = CompletableFuture.completedFuture(t)

  override def getIdentifier: String = "Label.file.42"
  override def getUserLanguage: CompletableFuture[Language] = done(Language.en)
  override def getRequesterMail: String = "reviewer@example.com"
  /**
   * Everything lives in memory, so there is nothing to release.
   */
  override def closeResources(): Unit = ()

  /**
   * With the PDF's LAST selector, only version 2 is reported. The CSV's ALL selector covers both
   * versions.
   */
  override def getVersionsWithContent: CompletableFuture[util.List[Integer]] = done(util.Arrays.asList(1, 2))

  /**
   * The same properties are returned whatever version is asked for.
   */
  override def getMainPageProperties(version: Int): CompletableFuture[MainPageProperties] =
    done(new MainPageProperties("spring-label.pdf", 184320L, 1759000000000L, 1760000000000L, "https://example.com/files/42",
      2, "Packaging", "repo-42", "/Brands/Spring/Labels", "LBL-0042", null))

  /**
   * One PageBoxList covers the label, with box and trim as the same full-page rectangle. As the
   * viewport test shows, a trim inset would shift zoom-in viewports, and here that shift is zero.
   */
  override def getAlignInfo(version: Int): CompletableFuture[AlignInfo] = {
    val box = util.Arrays.asList[java.lang.Double](0.0, 0.0, pageWidthMm, pageHeightMm)
    done(new GraphicAlignInfo(util.Arrays.asList(new PageBoxList(0, 1, box, box)), new FileType("pdf", "graphic")))
  }

  /**
   * The main thumbnail is always side 1 of the requested version.
   */
  override def getMainThumbnail(info: AlignInfo, version: Int): CompletableFuture[Array[Byte]] = done(png(drawLabel(1, version)))

  /**
   * One PNG is drawn per key of pageGroups, and the keys are used directly as 1-based side
   * numbers. Sides with no grouped annotations get no thumbnail.
   */
  override def getThumbnails(pageGroups: util.Map[Integer, util.List[Annotation]], version: Int, alignInfo: AlignInfo): CompletableFuture[util.Map[Integer, Array[Byte]]] =
    done(pageGroups.keySet.asScala.map(page => page -> png(drawLabel(page, version))).toMap.asJava)

  /**
   * No stored thumbnail URIs exist, so the URI path has nothing to fetch, and updating thumbnails
   * does nothing.
   */
  override def getThumbnailUris(versions: util.List[Integer]): CompletableFuture[util.Map[Integer, String]] = done(new util.HashMap())
  override def getThumbnailFromURI(version: Int, viewerRequests: util.Map[Integer, String]): CompletableFuture[Array[Byte]] = done(null)
  override def updateThumbnails(versions: util.List[Integer]): CompletableFuture[Void] = done(null)

  // Zoom-ins are cut out of the page's own thumbnail at the requested viewport.
  override def getRenderPreviewRequests(requests: util.Map[Integer, util.List[RenderPreviewRequest]], version: Int): CompletableFuture[util.Map[java.lang.Long, Array[Byte]]] = {
    // Request map keys are 0-based page indexes, hence the + 1. The side is redrawn for each
    // request instead of once per page.
    val images = for ((pageIndex, pageRequests) <- requests.asScala; request <- pageRequests.asScala) yield {
      val image = drawLabel(pageIndex + 1, version)
      // The viewport holds left, bottom, right, top in points from the bottom left, matching the
      // order the viewport test expects.
      val v = request.viewPort.asScala.map(_.doubleValue())
      // Converts x in points to a pixel column clamped to 0..799. For example, x = 330 gives 330 /
      // 566.9 * 800 = 465.7, which becomes column 465.
      def px(x: Double) = math.max(0, math.min(thumbnailWidth - 1, (x / (pageWidthMm * pointsPerMm) * thumbnailWidth).toInt))
      // Image rows count down from the top, so y is flipped and then clamped to 0..599. For
      // example, y = 230 gives (1 - 230 / 425.2) * 600 = 275.4, which becomes row 275.
      def py(y: Double) = math.max(0, math.min(thumbnailHeight - 1, ((1 - y / (pageHeightMm * pointsPerMm)) * thumbnailHeight).toInt))
      // Because of the flip, the viewport's top (v(3)) gives the smaller row and its bottom (v(1))
      // the larger one. A zero-sized cut is widened to 1 pixel below so getSubimage accepts it.
      val (left, right, top, bottom) = (px(v(0)), px(v(2)), py(v(3)), py(v(1)))
      (request.id: java.lang.Long) -> png(image.getSubimage(left, top, math.max(1, right - left), math.max(1, bottom - top)))
    }
    // Results are keyed by request id. Requests that share an id collapse into one entry.
    done(images.toMap.asJava)
  }

  /**
   * Builds a two-page PDF whose pages have the label's size in points, so the appended raw PDF
   * matches the annotation coordinates. Each page carries one line of 28 pt Helvetica Bold at (60,
   * 300).
   */
  override def getContent(version: Int): CompletableFuture[InputStream] = {
    val doc = new PDDocument()
    for (page <- 1 to 2) {
      val pdPage = new PDPage(new PDRectangle((pageWidthMm * pointsPerMm).toFloat, (pageHeightMm * pointsPerMm).toFloat))
      doc.addPage(pdPage)
      // Each content stream has to be closed before the document is saved.
      val stream = new PDPageContentStream(doc, pdPage)
      stream.beginText()
      stream.setFont(PDType1Font.HELVETICA_BOLD, 28)
      stream.newLineAtOffset(60, 300)
      stream.showText(s"Spring label, side $page, version $version")
      stream.endText()
      stream.close()
    }
    val out = new ByteArrayOutputStream()
    // The document is saved into a byte buffer before it is closed. The returned stream reads
    // those bytes, not the PDDocument.
    doc.save(out)
    doc.close()
    done(new ByteArrayInputStream(out.toByteArray))
  }

  /**
   * Draws a 220-pixel square ARGB logo with transparent corners around a filled green disc
   * carrying white letters.
   */
  override def getDefaultLogo(): CompletableFuture[Array[Byte]] = {
    val logo = new BufferedImage(220, 220, BufferedImage.TYPE_INT_ARGB)
    val g = logo.createGraphics()
    g.setColor(new Color(0, 110, 80))
    g.fillOval(10, 10, 200, 200)
    g.setColor(Color.WHITE)
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 90))
    g.drawString("SL", 55, 145)
    g.dispose()
    done(png(logo))
  }

  override def getFooterText(): CompletableFuture[String] = done("Spring Labels - approval report")
  override def getFooterLink(): CompletableFuture[String] = done("https://example.com/files/42")

  /**
   * The overall state is rejected. The first stage is approved by one group member (one_of_group),
   * the second is rejected by one user while another user is still pending. The version passed in
   * is copied into the state.
   */
  override def getApprovalReportInformation(version: Int): CompletableFuture[ApprovalState] = {
    val anna = new Approver("g1", "Prepress", ApprovalType.one_of_group, "Anna Prepress", "reviewer", ApprovalStatus.APPROVED,
      1760100000000L, util.Arrays.asList("Bleed and trim are fine."))
    // approvedVersion is a field set after construction, not a constructor argument.
    anna.approvedVersion = 2
    val ben = new Approver(null, null, ApprovalType.user, "Ben Brand", "manager", ApprovalStatus.REJECTED,
      1760200000000L, util.Arrays.asList("The green is too dark.", "Please use the brand green."))
    ben.approvedVersion = 2
    // The pending approver has no decision time (null) and a single empty comment.
    val clara = new Approver(null, null, ApprovalType.user, "Clara Legal", "approval master", ApprovalStatus.PENDING, null, util.Arrays.asList(""))
    done(new ApprovalState(ApprovalStatus.REJECTED, version, util.Arrays.asList(
      new ApprovalStage("Prepress", ApprovalStatus.APPROVED, util.Arrays.asList(anna)),
      new ApprovalStage("Brand and legal", ApprovalStatus.REJECTED, util.Arrays.asList(ben, clara))), 1760200000000L))
  }

  /**
   * Returns seven main annotations, one per shape kind: square, circle, text, highlight, line,
   * arrow and ink. Box shapes take x1, y1, x2, y2, the text note a single point, and line, arrow
   * and ink a list of points. The version and document arguments are ignored.
   */
  override def getAnnotations(version: Int, document: PDDocument): CompletableFuture[util.List[BaseAnnotation]] = {
    // Passes the author's name in lower case as the first constructor argument. Every other field
    // the samples do not need is an empty list or null.
    def annotation(name: String, number: String, page: Int, shape: String, coordinates: AnyRef, comment: String, author: String, color: Color) =
      new Annotation(author.toLowerCase, name, number, page, comment, color, created, created, author,
        new util.ArrayList[ReviewAnnotation](), new util.ArrayList[ReplyAnnotation](), new AnnotationGraphicInfo(shape, coordinates, null, null),
        new util.ArrayList[LinkedAnnotation](), null)
    // Replies r1 and r2, review s1 and linked square l1 (numbered 8) all point at a1. The second
    // reply mixes several non-Latin scripts, one of them right to left.
    done(util.Arrays.asList[BaseAnnotation](
      annotation("a1", "1", 1, "square", Array(60.0, 250.0, 250.0, 380.0), "<html><body><p>The <strong>logo</strong> sits too close to the edge; move it <em>5 mm</em> inwards.</p></body></html>", "Anna", Color.RED),
      annotation("a2", "2", 1, "circle", Array(330.0, 120.0, 470.0, 230.0), "<html><body><p>Barcode must be <strong>scannable at this size</strong>; <span style=\"text-decoration: underline\">check the quiet zone on both sides</span> before the proof goes out, and compare it with the previous version of the label.</p></body></html>", "Ben", Color.BLUE),
      annotation("a3", "3", 1, "text", Array(450.0, 340.0), "Check the spelling of the product name.", "Clara", Color.ORANGE),
      annotation("a4", "4", 1, "highlight", Array(80.0, 60.0, 300.0, 90.0), "Allergens must be in bold.", "Anna", Color.YELLOW),
      annotation("a5", "5", 2, "line", Array(Array(60.0, 100.0), Array(400.0, 100.0)), "Align the text baseline with this line.", "Ben", Color.MAGENTA),
      annotation("a6", "6", 2, "arrow", Array(Array(500.0, 350.0), Array(420.0, 260.0)), "This icon is outdated.", "Clara", Color.RED),
      annotation("a7", "7", 2, "ink", Array(Array(100.0, 300.0), Array(140.0, 340.0), Array(180.0, 300.0), Array(220.0, 340.0)), "Remove the scribble.", "Anna", Color.GREEN.darker),
      new ReplyAnnotation("ben", "r1", 1, created, "Ben", "1A", new util.ArrayList[ReviewAnnotation](), new util.ArrayList[ReplyAnnotation](),
        "Agreed, 5 mm is enough.", "a1", null),
      new ReplyAnnotation("mei", "r2", 1, created, "Mei", "1C", new util.ArrayList[ReviewAnnotation](), new util.ArrayList[ReplyAnnotation](),
        "标志太靠近边缘了 / 로고가 가장자리에 너무 가깝습니다 / الشعار قريب جدا من الحافة / โลโก้ชิดขอบเกินไป", "a1", null),
      new ReviewAnnotation("clara", "s1", 1, created, "Clara", "1B", "a1", ReviewState.accepted, null),
      new LinkedAnnotation("anna", "l1", "8", 1, Color.RED, created, created, "Anna", "a1",
        new AnnotationGraphicInfo("square", Array(420.0, 40.0, 540.0, 100.0), null, null), null)
    ))
  }

  /**
   * No quality-check report is offered for any version.
   */
  override def getQualityCheckReport(version: Int, alignInfo: AlignInfo): CompletableFuture[QualityCheckReport] = done(null)

  /**
   * Draws a side at thumbnail resolution: a green tint for side 1, blue for side 2, a frame, a
   * title, the side and version, and an oval. The oval spans pixels 100-260 across and 90-210
   * down, about 71-184 by 276-361 in points, so a1's square (60-250 by 250-380) encloses it.
   */
  private def drawLabel(page: Int, version: Int): BufferedImage = {
    val image = new BufferedImage(thumbnailWidth, thumbnailHeight, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setColor(if (page == 1) new Color(235, 245, 225) else new Color(225, 235, 245))
    g.fillRect(0, 0, thumbnailWidth, thumbnailHeight)
    g.setColor(new Color(0, 110, 80))
    g.setStroke(new BasicStroke(6))
    g.drawRect(20, 20, thumbnailWidth - 40, thumbnailHeight - 40)
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 54))
    g.drawString(if (page == 1) "SPRING LEMONADE" else "INGREDIENTS", 120, 300)
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 26))
    g.drawString(s"side $page - version $version", 120, 350)
    g.fillOval(100, 90, 160, 120)
    g.dispose()
    image
  }

  /**
   * Encodes the image as PNG bytes in memory.
   */
  private def png(image: BufferedImage): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    out.toByteArray
  }
}
