/*
 * An in-memory ReportDataProvider for the report tests, plus helpers that build fixture images,
 * approvals, annotations, specs and PDFs and that run ReportManager and read its output back.
 * Every provider answer is an already completed future built from the constructor vars, which a
 * test may reassign between runs. updatedThumbnails and renderRequests record what the report code
 * asked for, and renderAnswer chooses the render bytes. missingThumbnailsOnce drives the thumbnail
 * retry path: getMainThumbnail fails while it is set, and updateThumbnails clears it, so a caller
 * that refreshes thumbnails and asks again gets the image on the second try.
 */
package com.dorviza.cloud.core.lib.report

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.{util => ju}
import java.util.concurrent.CompletableFuture
import java.util.{Date, concurrent}

import com.dorviza.cloud.core.lib.report.model.MainPageProperties
import com.dorviza.cloud.core.lib.report.model.aligninfo.{AlignInfo, FileType, ImageAlignInfo}
import com.dorviza.cloud.core.lib.report.model.annotation._
import com.dorviza.cloud.core.lib.report.model.api.{PageEnum, ReportSpec, VersionDTO, LocalizationInfoDTO => LocalizationDTO, ReportPart => ApiReportPart}
import com.dorviza.cloud.core.lib.report.model.approval.status.ApprovalStatus
import com.dorviza.cloud.core.lib.report.model.approval.{ApprovalStage, ApprovalState, ApprovalType, Approver}
import com.dorviza.cloud.core.lib.report.model.localization.Language
import com.dorviza.cloud.core.lib.report.model.qualitycheck.QualityCheckReport
import com.dorviza.cloud.core.lib.report.model.viewerrequests.RenderPreviewRequest
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.text.PDFTextStripper

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext

/**
 * The caller's side for the tests: an in-memory ReportDataProvider whose answers each test sets.
 */
class TestProvider(var versions: Seq[Int] = Seq(1),
                   var fileName: String = "drawing.png",
                   var alignInfo: AlignInfo = TestProvider.imageAlignInfo,
                   var thumbnail: Array[Byte] = TestProvider.png(400, 300),
                   var annotations: Int => Seq[BaseAnnotation] = _ => Nil,
                   var approval: ApprovalState = TestProvider.notStarted,
                   var logo: Array[Byte] = null,
                   var footerText: String = null,
                   var footerLink: String = null,
                   var content: Array[Byte] = null,
                   var missingThumbnailsOnce: Boolean = false,
                   var language: Language = Language.en) extends ReportDataProvider {

  /**
   * Each updateThumbnails call appends its page list, so a test can see how many refreshes were
   * asked for and for which pages.
   */
  var updatedThumbnails: Seq[Seq[Int]] = Nil
  /**
   * Holds only the map from the latest getRenderPreviewRequests call; each call replaces it.
   */
  var renderRequests: Map[Integer, ju.List[RenderPreviewRequest]] = Map.empty
  /**
   * Decides the bytes for each render request; returning None leaves that request's id out of the
   * answer. The default answers with a 50x50 PNG.
   */
  var renderAnswer: RenderPreviewRequest => Option[Array[Byte]] = (_: RenderPreviewRequest) => Some(TestProvider.png(50, 50))

  /**
   * Wraps a value in a future that is already complete, so callers never wait on this provider.
   */
  private def done[T](t: T): CompletableFuture[T] = CompletableFuture.completedFuture(t)

  override def getIdentifier: String = "Test.file.1"
  override def getUserLanguage: CompletableFuture[Language] = done(language)

  /**
   * Page 1 never gets a thumbnail: only the other keys of pageGroups map to a light grey 400x300
   * PNG, so a request for pages 1 and 2 yields a map with key 2 alone.
   */
  override def getThumbnails(pageGroups: ju.Map[Integer, ju.List[Annotation]], versionId: Int, alignInfo: AlignInfo): CompletableFuture[ju.Map[Integer, Array[Byte]]] =
    done(pageGroups.keySet.asScala.filter(_ != 1).map(p => p -> TestProvider.png(400, 300, Color.LIGHT_GRAY)).toMap.asJava)

  /**
   * When content is null, the future completes with null rather than with an empty stream.
   */
  override def getContent(version: Int): CompletableFuture[InputStream] =
    done(Option(content).map(new ByteArrayInputStream(_)).orNull)

  /**
   * Returns the same thumbnail bytes whatever version and URIs are asked for.
   */
  override def getThumbnailFromURI(version: Int, viewerRequests: ju.Map[Integer, String]): CompletableFuture[Array[Byte]] = done(thumbnail)
  /**
   * Maps each requested version v to the string "uri:v".
   */
  override def getThumbnailUris(versions: ju.List[Integer]): CompletableFuture[ju.Map[Integer, String]] =
    done(versions.asScala.map(v => v -> s"uri:$v").toMap.asJava)

  override def getDefaultLogo(): CompletableFuture[Array[Byte]] = done(logo)
  override def getFooterText(): CompletableFuture[String] = done(footerText)
  override def getFooterLink(): CompletableFuture[String] = done(footerLink)
  /**
   * Boxes each Int as an Integer for the Java list; the order of versions is kept.
   */
  override def getVersionsWithContent: CompletableFuture[ju.List[Integer]] = done(versions.map(v => v: Integer).asJava)
  /**
   * The same approval state is returned for every version.
   */
  override def getApprovalReportInformation(versionId: Int): CompletableFuture[ApprovalState] = done(approval)

  override def getMainPageProperties(versionId: Int): CompletableFuture[MainPageProperties] =
    // The latest version is versions.max, which throws on an empty Seq. The value built as "file-"
    // plus versionId is what tests search for to tell which versions reached the report.
    done(new MainPageProperties(fileName, 2048L, 1700000000000L, 1700003600000L, versions.max, "Main site", "repo-1", "/projects/labels", "file-" + versionId, null))

  /**
   * Records the requested pages and clears missingThumbnailsOnce, so the next getMainThumbnail
   * call succeeds.
   */
  override def updateThumbnails(pages: ju.List[Integer]): CompletableFuture[Void] = {
    updatedThumbnails :+= pages.asScala.map(_.toInt)
    missingThumbnailsOnce = false
    done(null)
  }

  /**
   * The PDDocument argument is not used; annotations come from the per-version function.
   */
  override def getAnnotations(version: Int, document: PDDocument): CompletableFuture[ju.List[BaseAnnotation]] =
    done(annotations(version).asJava)

  override def getRequesterMail: String = "requester@example.com"

  override def getAlignInfo(version: Int): CompletableFuture[AlignInfo] = done(alignInfo)

  override def getMainThumbnail(info: AlignInfo, version: Int): CompletableFuture[Array[Byte]] =
    // While the flag is set, returns a future failed with NoThumbnailsException naming the
    // requested version, instead of throwing directly.
    if (missingThumbnailsOnce) {
      val failed = new CompletableFuture[Array[Byte]]
      failed.completeExceptionally(new NoThumbnailsException("no thumbnail", scala.collection.immutable.Seq(version)))
      failed
    } else done(thumbnail)

  override def getRenderPreviewRequests(requests: ju.Map[Integer, ju.List[RenderPreviewRequest]], version: Int): CompletableFuture[ju.Map[java.lang.Long, Array[Byte]]] = {
    // Replaces the recorded requests with this call's map.
    renderRequests = requests.asScala.toMap
    // Flattens the per-page request lists, asks renderAnswer for each request and keys the answers
    // by request id; if two requests share an id, toMap keeps the later one.
    done(requests.values.asScala.flatMap(_.asScala).flatMap(r => renderAnswer(r).map(bytes => (r.id: java.lang.Long) -> bytes)).toMap.asJava)
  }

  /**
   * There is no quality check report; callers get a future completed with null.
   */
  override def getQualityCheckReport(version: Int, alignInfo: AlignInfo): CompletableFuture[QualityCheckReport] = done(null)

  override def closeResources(): Unit = ()
}

object TestProvider {

  /**
   * Default align info for a 400x300 image, matching the default thumbnail size.
   */
  val imageAlignInfo = new ImageAlignInfo(400, 300, 10.0, 10.0, false, new FileType("png", "image"))

  /**
   * Fills the image with the colour, draws a dark grey frame inset by 10 pixels on each side, then
   * encodes it as PNG bytes.
   */
  def png(width: Int, height: Int, color: Color = new Color(200, 220, 240)): Array[Byte] = {
    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setColor(color)
    g.fillRect(0, 0, width, height)
    g.setColor(Color.DARK_GRAY)
    g.drawRect(10, 10, width - 20, height - 20)
    g.dispose()
    val out = new ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    out.toByteArray
  }

  /**
   * An approval with status NOT_STARTED and no stages, used as the provider default.
   */
  val notStarted = new ApprovalState(ApprovalStatus.NOT_STARTED, 1, new ju.ArrayList[ApprovalStage](), null)

  /**
   * Two stages: an approved group stage whose approver has one comment and approved version 1, and
   * a pending user stage whose approver has one empty comment and no time.
   */
  def startedApproval(): ApprovalState = {
    val alice = new Approver("g1", "Prepress", ApprovalType.one_of_group, "Alice Approver", "reviewer", ApprovalStatus.APPROVED, 1700000000000L, ju.Arrays.asList("Colours are fine"))
    alice.approvedVersion = 1
    val bob = new Approver(null, null, ApprovalType.user, "Bob Brand", "manager", ApprovalStatus.PENDING, null, ju.Arrays.asList(""))
    new ApprovalState(ApprovalStatus.PENDING, 1, ju.Arrays.asList(
      new ApprovalStage("Prepress check", ApprovalStatus.APPROVED, ju.Arrays.asList(alice)),
      new ApprovalStage("Brand sign-off", ApprovalStatus.PENDING, ju.Arrays.asList(bob))), null)
  }

  /**
   * One fixed timestamp is used for every created and modified date, so date text in test output
   * is predictable.
   */
  private val date = new Date(1700000000000L)

  /**
   * Builds a red main annotation with empty review, reply and linked lists; the display name is
   * the user name capitalized, and the tags are copied into a new HashSet.
   */
  def mainAnnotation(name: String, number: String, page: Int, shape: String, coordinates: AnyRef, comment: String,
                 user: String = "alice", tags: Set[String] = Set.empty): Annotation =
    new Annotation(user, name, number, page, comment, Color.RED, date, date, user.capitalize,
      new ju.ArrayList[ReviewAnnotation](), new ju.ArrayList[ReplyAnnotation](),
      new AnnotationGraphicInfo(shape, coordinates, null, null), new ju.ArrayList[LinkedAnnotation](), new ju.HashSet[String](tags.asJava))

  /**
   * The to argument is the name of the annotation being answered; a reply starts with no reviews
   * or replies of its own.
   */
  def reply(name: String, number: String, to: String, page: Int, comment: String, user: String = "bob"): ReplyAnnotation =
    new ReplyAnnotation(user, name, page, date, user.capitalize, number, new ju.ArrayList[ReviewAnnotation](), new ju.ArrayList[ReplyAnnotation](), comment, to, null)

  /**
   * A review's own number is its name, which is why review rows show ids such as "s0".
   */
  def review(name: String, to: String, page: Int, state: ReviewState, user: String = "carol"): ReviewAnnotation =
    new ReviewAnnotation(user, name, page, date, user.capitalize, name, to, state, null)

  /**
   * Builds a blue linked annotation by the default user, attached by name to the annotation given
   * in to.
   */
  def linked(name: String, number: String, to: String, page: Int, shape: String, coordinates: AnyRef): LinkedAnnotation =
    new LinkedAnnotation("alice", name, number, page, Color.BLUE, date, date, "Alice", to, new AnnotationGraphicInfo(shape, coordinates, null, null), null)

  /**
   * By default this selects the latest version, in English and UTC, with the logo and footer on
   * all pages.
   */
  def spec(parts: Seq[ApiReportPart], selector: String = "LAST", lower: Integer = null, upper: Integer = null,
           drawLogo: PageEnum = PageEnum.ALL_PAGES, drawFooter: PageEnum = PageEnum.ALL_PAGES): ReportSpec =
    new ReportSpec(parts.asJava, new VersionDTO(selector, lower, upper), new LocalizationDTO(null, "en", "UTC"), drawLogo, drawFooter)

  /** Runs ReportManager as a caller does and reads the PDF back. */
  def report(provider: ReportDataProvider, spec: ReportSpec): PDDocument = {
    val out = new ByteArrayOutputStream()
    // The provider is passed as a completed future, and the report runs on the global execution
    // context. The 60-second wait makes a hung report fail with TimeoutException instead of
    // blocking the test.
    ReportManager.getReportGivenExecutionContext(CompletableFuture.completedFuture(provider), spec, out)(ExecutionContext.global)
      .get(60, concurrent.TimeUnit.SECONDS)
    // The caller owns the loaded document and should close it.
    PDDocument.load(out.toByteArray)
  }

  /** The failure a report ends with. */
  def reportFailure(provider: ReportDataProvider, spec: ReportSpec): Throwable = {
    // The PDF output is discarded; only the outcome of the future matters.
    val future = ReportManager.getReportGivenExecutionContext(CompletableFuture.completedFuture(provider), spec, new ByteArrayOutputStream())(ExecutionContext.global)
    // Returns null when the report succeeds; an ExecutionException is unwrapped to its cause, and
    // other exceptions, including a timeout, propagate.
    try { future.get(60, concurrent.TimeUnit.SECONDS); null }
    catch { case e: concurrent.ExecutionException => e.getCause }
  }

  /**
   * Extracts text from an inclusive, 1-based page range; the defaults cover the whole document.
   */
  def text(doc: PDDocument, from: Int = 1, to: Int = Int.MaxValue): String = {
    val stripper = new PDFTextStripper()
    stripper.setStartPage(from)
    stripper.setEndPage(to)
    stripper.getText(doc)
  }

  /** A PDF of the given pages, each holding its text. */
  def pdf(pages: String*): Array[Byte] = {
    val doc = new PDDocument()
    pages.foreach { text =>
      val page = new PDPage()
      doc.addPage(page)
      val stream = new PDPageContentStream(doc, page)
      stream.beginText()
      stream.setFont(PDType1Font.HELVETICA, 14)
      stream.newLineAtOffset(72, 700)
      stream.showText(text)
      stream.endText()
      // Each content stream is closed before the next page is added and before saving.
      stream.close()
    }
    val out = new ByteArrayOutputStream()
    doc.save(out)
    // The document is closed only after it has been saved to the byte stream.
    doc.close()
    out.toByteArray
  }
}
