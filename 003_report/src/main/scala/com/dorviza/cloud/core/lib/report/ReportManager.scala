/*
 * Builds a PDF approval report for one or more versions of a file from data that a
 * ReportDataProvider supplies asynchronously, and writes it to a caller-given output stream. The
 * public entry points turn the provider's CompletableFutures into Scala Futures, select versions,
 * load each version's main page properties, then gather approval state, images and annotations for
 * all versions concurrently before drawing the requested parts into one shared PDDocument. A
 * second pass over every page then adds logo, footer and page number, and the document is saved,
 * or first merged in front of the raw content PDF. A NoThumbnailsException from a first attempt
 * triggers one thumbnail refresh and one more attempt.
 */
package com.dorviza.cloud.core.lib.report

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, OutputStream}
import java.util.concurrent.CompletableFuture
import java.util.{function => jF}

import akka.http.scaladsl.util.FastFuture
import com.dorviza.cloud.core.lib.report.fontresolver.{FontPack, PDFBoxUtil}
import com.dorviza.cloud.core.lib.report.model.aligninfo._
import com.dorviza.cloud.core.lib.report.model.annotation._
import com.dorviza.cloud.core.lib.report.model.api.{PageEnum, ReportSpec}
import com.dorviza.cloud.core.lib.report.model.approval.ApprovalState
import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException
import com.dorviza.cloud.core.lib.report.model.localization.{Language, LocalizationInfo}
import com.dorviza.cloud.core.lib.report.model.viewerrequests.RenderPreviewRequest
import com.dorviza.cloud.core.lib.report.model.{MainPageProperties, OrientationType}
import com.dorviza.cloud.core.lib.report.reportpartmakers.{AnnotationReportPartMaker, ApprovalTablePartMaker, MainPagePartMaker}
import com.dorviza.cloud.core.lib.report.thumbnailtools.ImageConversionHelper
import com.dorviza.cloud.core.lib.report.util.{AnnotationsUtil, DrawingUtils, FooterDrawer, FooterInfoForPage, MessageNumberingUtil}
import org.apache.pdfbox.io.MemoryUsageSetting
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.immutable.Seq
import scala.compat.java8.FutureConverters
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Each exception carries a status code used as an HTTP-style status; the defaults are 500 here,
 * 400 for the not-a-pdf, version and digital film cases, 416 for no content and 404 for missing
 * thumbnails.
 */
class ReportException(message: String, statusCode: Int = 500) extends StatusCodeException(message, statusCode)
class NoPDFException extends StatusCodeException("The requested file is not a pdf!", 400)
class NoVersionException(message: String, statusCode: Int = 400) extends StatusCodeException(message, statusCode)
class DigitalFilmException(message: String, statusCode: Int = 400) extends StatusCodeException(message, statusCode)
class NoContentException(message: String, statusCode: Int = 416) extends StatusCodeException(message, statusCode)
/**
 * versions lists the version numbers whose thumbnails are missing; getReportGivenExecutionContext
 * hands exactly these to provider.updateThumbnails before it tries again.
 */
class NoThumbnailsException(message: String, val versions: scala.collection.immutable.Seq[Int], statusCode: Int = 404) extends StatusCodeException(message, statusCode)

case class Properties(imageWidth: Double, imageHeight: Double, trimboxWidth: Double, trimboxHeight: Double, xScale: Double, yScale: Double)

object ReportManager {

  private val eskoLog = LoggerFactory.getLogger(ReportManager.getClass)

  /**
   * Main-memory cap for the mixed memory setting used when merging; past this amount PDFBox keeps
   * the remaining data in temporary files.
   */
  val maxMemoryBytesUsed: Int = 1024 * 1024 * 10 // 10MB

  // Writes the report into an in-memory buffer(!), so it is not suited for very large files.
  def getReportGivenExecutionContext(providerFut: CompletableFuture[ReportDataProvider], spec: ReportSpec)(implicit ec: ExecutionContext): CompletableFuture[OutputStream] = {
    // The whole report accumulates in this buffer and is handed to the caller only once writing
    // has completed.
    val outputStream = new ByteArrayOutputStream()
    // thenApply turns the Void completion into the same buffer, so the returned future completes
    // with the stream only after the full report has been written into it.
    getReportGivenExecutionContext(providerFut, spec, outputStream).thenApply(new jF.Function[Void, OutputStream] {
      override def apply(t: Void) = outputStream
    })
  }

  // Same as getReportGivenExecutionContext, run on the global execution context.
  def getReport(providerFut: CompletableFuture[ReportDataProvider], spec: ReportSpec, outputStream: OutputStream) =
    getReportGivenExecutionContext(providerFut, spec, outputStream)(ExecutionContext.global)

  def getReportGivenExecutionContext(providerFut: CompletableFuture[ReportDataProvider], spec: ReportSpec, outputStream: OutputStream)(implicit ec: ExecutionContext) : CompletableFuture[Void] = {
    // ReportData is built from the spec once per provider and reused by the retry, so both
    // attempts draw the same parts with the same filters.
    val reportFuture = FutureConverters.toScala(providerFut).flatMap { provider =>
      val data = ReportData(spec)
      tryToMakeAReport(provider, data, outputStream)
        .recoverWith {
          // Missing thumbnails are recoverable once: the provider regenerates them for the
          // reported versions and the report is attempted again on the same output stream. A
          // failure of the second attempt is not caught here and fails the returned future.
          case e: NoThumbnailsException =>
            eskoLog.warn(e.getMessage, e)
            // Scala Ints are boxed to java.lang.Integer because the provider takes a Java list.
            val updatedThumbnailsFut: Future[Void] = FutureConverters.toScala(provider.updateThumbnails(e.versions.map(i => i: Integer).asJava))
            updatedThumbnailsFut.flatMap { _ =>
              tryToMakeAReport(provider, data, outputStream)
            }
        }
    }
    // Converts back to a CompletableFuture for Java callers; success completes with null because
    // Void has no instance, and any failure is passed on unchanged.
    val completableFuture = new CompletableFuture[Void]
    reportFuture.onComplete {
      case Success(_) => completableFuture.complete(null)
      case Failure(e) => completableFuture.completeExceptionally(e)
    }
    completableFuture
  }

  /**
   * Merges two PDFs into outputStream: the report pages come first and the content pages of the
   * given version follow, since sources are added in that order.
   */
  def mergeReportWithContent(version: Int, reportInputStream: ByteArrayInputStream, provider: ReportDataProvider, outputStream:OutputStream)(implicit ec: ExecutionContext): Future[Unit] = {
    val futureInputStream = provider.getContent(version)
    FutureConverters.toScala(futureInputStream).map { contentSource =>
      // A null content stream from the provider fails the returned future with a ReportException
      // carrying the default status 500.
      if (!Option(contentSource).isDefined) {
        throw new ReportException("Could not retrieve content")
      }
      val pdfMerger: PDFMergerUtility = new PDFMergerUtility()
      pdfMerger.addSource(reportInputStream)
      pdfMerger.addSource(contentSource)
      eskoLog.debug("Merging approval stamp with original document")
      // Mixed memory lets large content PDFs be merged without holding all of them on the heap.
      val memoryUsageSetting: MemoryUsageSetting = MemoryUsageSetting.setupMixed(maxMemoryBytesUsed)
      pdfMerger.setDestinationStream(outputStream)
      pdfMerger.mergeDocuments(memoryUsageSetting)
    }
  }

  /**
   * Resolves the versions to report on, loads their main page properties in version order, checks
   * the RawPDF rule and then draws and writes the report.
   */
  private def tryToMakeAReport(provider: ReportDataProvider, data: ReportData, outputStream: OutputStream)(implicit ec: ExecutionContext) = {
    getVersions(data.spec.versionInfo, provider).flatMap { versions =>
      // Future.sequence keeps the order of its inputs, so the properties line up with versions for
      // the zip below.
      Future.sequence {
        versions.map(provider.getMainPageProperties(_)).map(FutureConverters.toScala(_))
      }.flatMap { mainPageProperties =>
        // Only the properties of the last version are checked; with versions Seq(3, 4) it is
        // version 4's name that must end in ".pdf". An empty version list makes last throw, which
        // fails the future.
        if (!mainPageProperties.last.getName.endsWith(".pdf") && data.spec.reportParts.contains(ReportPart.RawPDFPart)) {
          throw new ReportException("Asked for RawPDF part which is only possible for pdf files!", 400)
        }
        // Keyed by version number; a version listed twice would leave a single entry.
        val mainPagePerVersion: Map[Int, MainPageProperties] = versions.zip(mainPageProperties).toMap
        // The requester's mail address is added to each version's properties before anything is
        // drawn.
        mainPageProperties.foreach(_.addMail(provider.getRequesterMail))
        addInformationToReportAndReturnPDFOutputStream(data, mainPagePerVersion, provider, outputStream)
      }
    }
  }

  /**
   * Picks versions through Versions, using the selector and optional bounds from the DTO and the
   * versions the provider reports as having content; a null bound becomes None.
   */
  private def getVersions(versionDTO: model.api.VersionDTO, provider: ReportDataProvider)(implicit ec: ExecutionContext): Future[Seq[Int]] = {
    FutureConverters.toScala(provider.getVersionsWithContent).map(availableVersions =>
      Versions(versionDTO.selector, Option(versionDTO.lowerBound).map(_.toInt), Option(versionDTO.upperBound).map(_.toInt), availableVersions.asScala.map(i => i.toInt).to[Seq]))
  }

  /**
   * Draws every version into one new PDDocument and writes the result. Fonts are loaded into that
   * document up front so each part maker uses the same font objects.
   */
  private def addInformationToReportAndReturnPDFOutputStream(data: ReportData, mainPagePerVersion: Map[Int, MainPageProperties], provider: ReportDataProvider, outputStream: OutputStream)(implicit ec: ExecutionContext): Future[Unit] = {
    val doc = new PDDocument
    val fontPack = PDFBoxUtil.getFontPack(doc)
    // A language set in the spec takes precedence; otherwise the provider is asked for the user's
    // language.
    val languageFut = if (Option(data.spec.localizationInfo.language).isDefined) {
      FastFuture.successful(Language.getInstance(data.spec.localizationInfo.language))
    }
    else {
      FutureConverters.toScala(provider.getUserLanguage)
    }

    val drawLogo = data.spec.drawLogo
    // The logo is only fetched when it may be drawn; with NEVER the null result turns into None
    // below.
    val logoFut: Future[Array[Byte]] = if (drawLogo != PageEnum.NEVER)
          FutureConverters.toScala(provider.getDefaultLogo())
    else FastFuture.successful(null)

    // Both footer requests start here, before the chain below, so the language, footer and logo
    // lookups run at the same time and the nested flatMaps only wait for them.
    val footerTextFut = FutureConverters.toScala(provider.getFooterText())
    val footerLinkFut = FutureConverters.toScala(provider.getFooterLink())

    languageFut.flatMap{ language =>
      footerTextFut.flatMap{ footerText =>
        footerLinkFut.flatMap{ footerLink =>
          logoFut.map{ logoByteArray => (language, footerText, footerLink, logoByteArray)}}}}.flatMap {
      case (language, footerText, footerLink, logoByteArray) =>
        // A single image object is created in the document and shared by every page that draws the
        // logo.
        val logo = Option(logoByteArray).map(PDImageXObject.createFromByteArray(doc, _, "logo"))
        gatherAllInformation(data, mainPagePerVersion, doc, provider).flatMap { list =>
          // Only versions that have both approval data and an image are drawn; any other tuple
          // falls through to the empty case.
          list.foreach { case (version, approvalData, imageByteArray, annotationsMap, thumbnailMailbox, alignInfo) if approvalData != null && imageByteArray != null =>
            // Keys are widened from Integer to Long and each array is copied, so drawing never
            // works on the provider's own arrays.
            val mailbox = thumbnailMailbox.asScala.map { case (k, v) => (k.toLong, v.clone()) }.toMap
            makeAllPages(data = data, doc = doc, fontPack = fontPack, mainPageImage = imageByteArray, mainPageProperties = mainPagePerVersion(version),
              alignInfo = alignInfo, approvalData = approvalData, annotationsMap = annotationsMap, version = version, lang = language,
              thumbnailMailbox = mailbox, footerText = Option(footerText), footerLink = Option(footerLink), logo = logo)
            // A version without approval data or main image is skipped.
            case _ =>
          }
          // Page decoration and saving run only after every version's parts are in the document,
          // so the page count used for numbering is final.
          closeAllStreamsAndReturnPDF(data, doc, logo, mainPagePerVersion.keys.to[Seq], provider, outputStream, fontPack, footerText, footerLink).map { u =>
            eskoLog.debug(s"PDF report ${provider.getIdentifier} successfully sent!")
            u
          }}
    } recoverWith {
      // Any Exception in the drawing stage releases the provider's resources, closes the document
      // and the caller's output stream, then fails the future with the same exception.
      case e: Exception =>
        eskoLog.error("Got exception while making report.", e)
        provider.closeResources()
        doc.close()
        outputStream.close()
        FastFuture.failed(e)
    }
  }

  /**
   * Runs one chain per version concurrently and yields for each a tuple of version, approval
   * state, main image bytes, annotations grouped by page, provider thumbnails and align info. The
   * andThen releases the provider's resources once all chains have finished, whether they
   * succeeded or failed.
   */
  private def gatherAllInformation(data: ReportData, mainPagePerVersion: Map[Int, MainPageProperties], doc: PDDocument, provider: ReportDataProvider)(implicit ec: ExecutionContext)
  : Future[Iterable[(Int, ApprovalState, Array[Byte], Map[Int, Seq[Annotation]], java.util.Map[Integer, Array[Byte]], AlignInfo)]] = {

    Future.sequence {
      mainPagePerVersion.keys.map { version =>

        FutureConverters.toScala(provider.getAlignInfo(version)).flatMap { alignInfo =>
          alignInfo match {
            // Digital film images are rejected with status 400 before anything else is requested
            // for that version.
            case i: ImageAlignInfo if i.isDigitalFilm =>
              throw new DigitalFilmException("Can't generate a report for a digital film file. Please generate the report via the DFS file.")
            case _ =>
          }
          val approvalFut = FutureConverters.toScala(provider.getApprovalReportInformation(version))
          val imageFut: Future[Array[Byte]] = alignInfo match {
            // A multi-dimensional file that needs a thumbnail first fetches thumbnail URIs for
            // every version in the report, then this version's thumbnail. Other multi-dimensional,
            // unviewable and other files get no image and receive the placeholder below.
            case m: MultiDimensionalAlignInfo if m.needsThumbnail =>
              FutureConverters.toScala(provider.getThumbnailUris(mainPagePerVersion.keys.to[Seq].map(i => i: Integer).asJava))
                .flatMap(thumbnailUris => FutureConverters.toScala(provider.getThumbnailFromURI(version, thumbnailUris)))
            case _: MultiDimensionalAlignInfo => FastFuture.successful(null)
            case _: UnviewableAlignInfo | _: OtherAlignInfo => FastFuture.successful(null)
            case _ => FutureConverters.toScala(provider.getMainThumbnail(alignInfo, version))
          }
          // A separate copy of the image for the annotation stage, which reads it as SVG content
          // for CAD files; None when there is no image.
          val mainPageThumbnail: Future[Option[Array[Byte]]] = imageFut.map(imageByteArray => Option(imageByteArray).map(_.clone()))
          // The annotation work starts before approval and image are awaited, so the three
          // requests overlap.
          val annotationsFut = getAnnotationsMap(data, version, alignInfo, mainPageThumbnail, doc, provider)

          approvalFut.flatMap { approvalData =>
            imageFut.flatMap { imageByteArray =>
              annotationsFut.flatMap { annotationsMap =>
                // Converts page keys to Integer and annotation lists to Java lists for the
                // provider's Java interface.
                val annotations = for ((page, annotation) <- annotationsMap) yield (page: Integer, annotation.asJava)
                FutureConverters.toScala(provider.getThumbnails(annotations.asJava, version, alignInfo)).map { thumbnails =>
                  // A version without an image still gets drawn, using DrawingUtils.noThumbnail as
                  // its main image, and the gap is logged as an error.
                  val byteArray =
                    if (Option(imageByteArray).isDefined) imageByteArray
                    else {
                      eskoLog.error(s"No thumbnails found for report ${provider.getIdentifier}")
                      DrawingUtils.noThumbnail
                    }
                  (version, approvalData, byteArray, annotationsMap, thumbnails, alignInfo)
                }
              }
            }
          }
        }
      }
    } andThen {
      case _ => provider.closeResources()
    }
  }

  /**
   * Draws the requested parts of one version, in spec order, into the shared document. RawPDFPart
   * is skipped here because it is only appended while saving.
   */
  private def makeAllPages(data: ReportData, doc: PDDocument, fontPack: FontPack, mainPageImage : Array[Byte], mainPageProperties: MainPageProperties, alignInfo: AlignInfo,
                           approvalData: ApprovalState, annotationsMap: Map[Int, Seq[Annotation]], version: Int, lang: Language, thumbnailMailbox: Map[Long, Array[Byte]],
                           footerText: Option[String], footerLink: Option[String], logo : Option[PDImageXObject]) {
    import ReportPart._
    // A null timezone in the spec falls back to UTC.
    val localizationInfo = new LocalizationInfo(data.spec.localizationInfo.dateFormat, lang, Option(data.spec.localizationInfo.timezone).getOrElse("UTC"))
    // initprops also holds the version's main thumbnail, which the mailbox built below stores
    // under key 1 as Left, replacing any provider entry for key 1; provider thumbnails stay as raw
    // bytes in Right.
    val initprops = PDFDocumentHelper.initializeVersionPart(doc, fontPack, mainPageImage, alignInfo)
    // Keep the version's thumbnail on the first (main page)
    val mailBoxIncludingFirstPage = thumbnailMailbox.map(kv => (kv._1, Right(kv._2))) + (1L -> Left(initprops.thumbnail))

    // The index counts parts after RawPDFPart is removed, so index 0 is always the first part
    // drawn. With parts [RawPDFPart, ApprovalTablePart] the approval table gets index 0 and its
    // footer info is flagged as first.
    data.spec.reportParts.asScala
      .filterNot(part => part == ReportPart.RawPDFPart)
      .zipWithIndex
      .foreach{ case (part, index) =>
        part match {
          case MainPagePart(showSite: Boolean) =>
             eskoLog.debug("Adding main page part")
             val footerInfo = FooterInfoForPage(footerText, footerLink, fontPack, data.spec.drawLogo, index == 0, initprops.orientation, logo)
             MainPagePartMaker.addMainPage(initprops, mainPageProperties, alignInfo, approvalData, data.filterInfo, annotationsMap, version,
               showSite, data.spec, footerInfo)(localizationInfo)
          case ApprovalTablePart(skipOnlyStage: Boolean) =>
             eskoLog.debug("Adding Approval table part")
             // The approval table is always laid out in portrait, whatever the main page
             // orientation.
             val footerInfo = FooterInfoForPage(footerText, footerLink, fontPack, data.spec.drawLogo, index == 0, OrientationType.portrait, logo)
             ApprovalTablePartMaker.addApprovalTable(initprops, approvalData, skipOnlyStage, footerInfo)(localizationInfo)
          // Annotation pages use the orientation and zoom-in setting given in the part itself.
          case AnnotationReportPart(_, addZoomins: Boolean, orientationType : OrientationType) =>
             eskoLog.debug("Adding annotation part")
             val footerInfo = FooterInfoForPage(footerText, footerLink, fontPack, data.spec.drawLogo, index == 0, orientationType, logo)
             AnnotationReportPartMaker.addAnnotationPages(doc, alignInfo, annotationsMap, initprops.fontPack, mailBoxIncludingFirstPage, addZoomins, orientationType, footerInfo)(localizationInfo)
      }
    }
  }

  /**
   * Fetches this version's annotations from the provider, which receives the shared document, then
   * groups them by page with images attached.
   */
  private def getAnnotationsMap(
                                 data: ReportData,
                                 version: Int,
                                 alignInfo: AlignInfo,
                                 mainPageThumbnail: Future[Option[Array[Byte]]],
                                 doc: PDDocument,
                                 provider: ReportDataProvider
                               )(implicit ec: ExecutionContext) = {
    FutureConverters.toScala(provider.getAnnotations(version, doc)).flatMap { annotationsJava =>
      convertAnnotationArrayToMap(data, annotationsJava.asScala.to[Seq], doc, alignInfo, mainPageThumbnail, version, provider)
    }
  }

  private def convertAnnotationArrayToMap(
                                           data: ReportData,
                                           annotationPerPage: Seq[BaseAnnotation],
                                           doc: PDDocument,
                                           alignInfo: AlignInfo,
                                           mainPageThumbnail: Future[Option[Array[Byte]]],
                                           version: Int,
                                           provider: ReportDataProvider
                                         )(implicit ec: ExecutionContext) = {
    // First pass over all annotations: each gets the placeholder image and the shared document,
    // and each linked annotation is attached to every annotation whose name equals its linkedTo
    // value.
    annotationPerPage.foreach { (annotation: BaseAnnotation) =>
      if (annotation.isInstanceOf[Annotation]) {
        // Versions are gathered concurrently, and the document takes one new object at a time.
        annotation.asInstanceOf[Annotation].graphicInfoOpt.image = doc.synchronized(PDImageXObject.createFromByteArray(doc, com.dorviza.cloud.core.lib.report.annotation.Annotation.noThumbnailImage(), "no thumbnail possible"))
        annotation.asInstanceOf[Annotation].graphicInfoOpt.doc = doc
      }
      else if (annotation.isInstanceOf[LinkedAnnotation]) {
        // Same placeholder as above, created under the document lock for the same reason.
        annotation.asInstanceOf[LinkedAnnotation].graphicInfoOpt.image = doc.synchronized(PDImageXObject.createFromByteArray(doc, com.dorviza.cloud.core.lib.report.annotation.Annotation.noThumbnailImage(), "no thumbnail possible"))
        annotation.asInstanceOf[LinkedAnnotation].graphicInfoOpt.doc = doc
        //take the original annotation it is linked to, and add it to the linkedAnnotation list on that annotation
        annotationPerPage.filter(_.isInstanceOf[Annotation]).filter(_.asInstanceOf[Annotation].name == annotation.asInstanceOf[LinkedAnnotation].linkedTo).foreach(_.asInstanceOf[Annotation].linkedAnnotations.add(annotation.asInstanceOf[LinkedAnnotation]))
      }

    }

    // Filtering by the spec's filter info yields (page, annotation) pairs. After thumbnails are
    // filled in they are grouped by page, for example [(1,a),(2,b),(1,c)] becomes Map(1 -> [a,c],
    // 2 -> [b]), with the order inside a page kept.
    val filteredAnnotationsPerPage: Seq[(Int, Annotation)] = AnnotationsUtil.makeFilteredAnnotationsPerPage(annotationPerPage, data.filterInfo)
    fillInAnnotationThumbnails(data, filteredAnnotationsPerPage, doc, alignInfo, mainPageThumbnail, version, provider) map (_.groupBy(_._1) mapValues(entries => entries.map(_._2)))
  }

  private def fillInAnnotationThumbnails(data: ReportData,
                                         annotationPerPage: Seq[(Int, Annotation)],
                                         doc: PDDocument,
                                         alignInfo: AlignInfo,
                                         mainPageThumbnail: Future[Option[Array[Byte]]],
                                         version: Int,
                                         provider: ReportDataProvider)(implicit ec: ExecutionContext): Future[Seq[(Int, Annotation)]] = {
    // Without zoom-ins the placeholder images stay. CAD files cut their images from the main
    // thumbnail, multi-dimensional files keep placeholders, and all other files request rendered
    // previews.
    if (!data.addZoomins)  getAnnotationMapWithoutZoomins(annotationPerPage)
    else {
      alignInfo match {
        case info: CadAlignInfo => getAnnotationsMapForSVGLikeFiles(mainPageThumbnail, annotationPerPage, doc, info)
        case _: MultiDimensionalAlignInfo => getAnnotationMapWithoutZoomins(annotationPerPage)
        case _ => getAnnotationsMapForNormalFiles(annotationPerPage, doc, alignInfo, version, provider)
      }
  }}

  private def getAnnotationMapWithoutZoomins(annotationPerPage: Seq[(Int, Annotation)]) =
    FastFuture.successful(annotationPerPage)

  /**
   * Treats the main thumbnail bytes as SVG content and cuts out each annotation's area, and each
   * linked annotation's area, as its image. Without a main thumbnail the placeholders from the
   * first pass remain.
   */
  private def getAnnotationsMapForSVGLikeFiles(mainPageThumbnailFuture: Future[Option[Array[Byte]]], annotationPerPage: Seq[(Int, Annotation)], doc: PDDocument, alignInfo: CadAlignInfo)(implicit ec: ExecutionContext) =
    mainPageThumbnailFuture.map {
      case None => annotationPerPage
      case Some(mainPageXML) => {
        val thumbnails = annotationPerPage.map { case (page, annotation) =>
          val image = ImageConversionHelper.getCutOutSVGPart(
            mainPageXML,
            AnnotationsUtil.getAnnotationCoordinatesToCutFromImage(annotation),
            doc,
            alignInfo
          )
          annotation.graphicInfoOpt.image = image
          annotation.linkedAnnotations.asScala.foreach { linkedAnnotation: LinkedAnnotation =>
            val image = ImageConversionHelper.getCutOutSVGPart(
              mainPageXML,
              AnnotationsUtil.getAnnotationCoordinatesToCutFromImage(linkedAnnotation),
              doc,
              alignInfo)
            linkedAnnotation.graphicInfoOpt.image = image
          }

          (page, annotation)
        }
        thumbnails
      }
    }

  /**
   * Builds one render request per annotation and per linked annotation, grouped by zero-based page
   * index, sends them in a single provider call, and puts each returned image onto its annotation.
   */
  private def getAnnotationsMapForNormalFiles(annotationPerPage: Seq[(Int, Annotation)], doc: PDDocument, alignInfo: AlignInfo, version: Int, provider: ReportDataProvider)(implicit ec: ExecutionContext) = {
    val requestMap = annotationPerPage.flatMap { case (_, annotation) =>
      annotation.linkedAnnotations.asScala.map { linkedAnnotation =>
        linkedAnnotation -> AnnotationsUtil.getAnnotationCoordinatesToCutFromImage(linkedAnnotation)
      } :+ (annotation -> AnnotationsUtil.getAnnotationCoordinatesToCutFromImage(annotation))
    }.map {
      case (annotation, viewport) =>
        // Annotation pages are one-based while viewer offsets and request keys are zero-based,
        // hence the minus one.
        val offset: ViewerOffset = alignInfo.getViewerOffset(annotation.getPage - 1)
        // The cut-out rectangle is shifted by the page's viewer offset; a viewport
        // ((10,20),(110,70)) with offset (5,0) becomes Seq(15, 20, 115, 70).
        val rightViewPort = Seq(viewport._1._1 + offset.x, viewport._1._2 + offset.y, viewport._2._1 + offset.x, viewport._2._2 + offset.y)
        ((annotation.getPage - 1): Integer) ->
          new RenderPreviewRequest(
            MessageNumberingUtil.messageNumberToUniqueViewNumber(annotation.getMessageNumber, annotation.getPage),
            rightViewPort.map(x => x: java.lang.Double).asJava,
            ReportManagerUtils.getImageDimensions(rightViewPort, AnnotationReportPartMaker.pixelSizeCutout)
          )
    }.groupBy(_._1).mapValues(_.map(_._2).asJava)
    (if (requestMap.isEmpty) FastFuture.successful(new java.util.HashMap[java.lang.Long, Array[Byte]]())
    else {
      FutureConverters.toScala(
        provider.getRenderPreviewRequests(requestMap.asJava, version)
      )
    }).map { renderedImages => annotationPerPage.map { case (page, annotation) =>
      annotation.linkedAnnotations.asScala.foreach { linkedAnnotation =>
        val linkedAnnotationViewNumber = MessageNumberingUtil.messageNumberToUniqueViewNumber(linkedAnnotation.getMessageNumber, linkedAnnotation.getPage)
        // An image replaces the placeholder only when the provider returned one for that view
        // number; otherwise the placeholder from the first pass stays.
        if (renderedImages.asScala.contains(linkedAnnotationViewNumber)) {
          // The rendered bytes are copied and the image object is created under the document lock,
          // because other versions add objects to the same document concurrently.
          linkedAnnotation.graphicInfoOpt.image = doc.synchronized(PDImageXObject.createFromByteArray(doc, renderedImages.asScala(linkedAnnotationViewNumber).clone(), "no thumbnail possible"))
        }
      }
      val viewNumber = MessageNumberingUtil.messageNumberToUniqueViewNumber(annotation.messageNumber, annotation.page)
      if (renderedImages.asScala.contains(viewNumber)) {
        annotation.graphicInfoOpt.image = doc.synchronized(PDImageXObject.createFromByteArray(doc, renderedImages.asScala(viewNumber).clone(), "no thumbnail possible"))
      }
      (page, annotation)
    }
    }
  }

  /**
   * Draws the footer on every page for ALL_PAGES, on page 1 only for FIRST_PAGE, and on no page
   * for any other value.
   */
  private def addFooterToPage(page : PDPage, contents : PDPageContentStream, drawFooter: PageEnum, footerInfo: FooterInfoForPage,
                              drawLogo: PageEnum, logo : Option[PDImageXObject], pageNumber : Int): Unit = {
    def doAddFooter() =
      FooterDrawer.addLinkToDetailsPage(contents, page, footerInfo, drawLogo, pageNumber == 1, logo)

    drawFooter match {
      case PageEnum.ALL_PAGES  => doAddFooter()
      case PageEnum.FIRST_PAGE if (pageNumber == 1) => doAddFooter()
      case _ =>
    }
  }

  /**
   * Uses the same page rule as the footer, drawing the logo against a rectangle covering the whole
   * media box. A failure while drawing is logged as a warning and the report continues without the
   * logo on that page.
   */
  private def addLogoToPage(page : PDPage, doc: PDDocument, contents : PDPageContentStream, logo : Option[PDImageXObject], fontPack: FontPack, reportSpec: ReportSpec,
                    drawLogo: PageEnum, pageNumber : Int): Unit = {
    def doAddLogo(): Unit = {
      val decorationRect = new PDRectangle(0f, 0f, page.getMediaBox.getWidth, page.getMediaBox.getHeight)
      logo.foreach{ logoObject =>
        try {
          DrawingUtils.drawLogo(doc, contents, decorationRect, logoObject)
        }
        catch {
          case t: Throwable => eskoLog.warn(t.getMessage)
        }}
    }

    drawLogo match {
      case PageEnum.ALL_PAGES => doAddLogo()
      case PageEnum.FIRST_PAGE if (pageNumber == 1) => doAddLogo()
      case _ =>
    }
  }

  /**
   * Second pass over the finished document: numbers pages from 1 across all versions and parts,
   * adds logo, footer and page number to each, then saves.
   */
  private def closeAllStreamsAndReturnPDF(
                                           data: ReportData,
                                           doc: PDDocument,
                                           logo: Option[PDImageXObject],
                                           versions: Seq[Int],
                                           provider: ReportDataProvider,
                                           outputStream: OutputStream,
                                           fontPack: FontPack,
                                           footerText: String,
                                           footerLink: String
                                         )(implicit ec: ExecutionContext) = {
    var pageNumber = 0
    val totalPages = doc.getPages.getCount

    doc.getPages.forEach { page =>
      pageNumber = pageNumber + 1
      // Append mode adds the new drawing after the page's existing content, compressed; with the
      // last flag false the earlier content is not wrapped in a saved graphics state.
      val contents: PDPageContentStream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, false)
      // A page taller than wide is portrait; a square page counts as landscape.
      val orientation = if (page.getMediaBox.getHeight > page.getMediaBox.getWidth) OrientationType.portrait else OrientationType.landscape

      addLogoToPage(page, doc, contents, logo, fontPack, data.spec, data.spec.drawLogo, pageNumber)
      addFooterToPage(page, contents, data.spec.drawFooter,
        FooterInfoForPage(Option(footerText), Option(footerLink), fontPack, data.spec.drawLogo, pageNumber == 1, orientation, logo),
        data.spec.drawLogo, logo, pageNumber)
      DrawingUtils.drawPageNumber(contents, page, pageNumber, totalPages)
      // Each page's stream is closed before the next page is opened and before the document is
      // saved.
      contents.close()
    }
    // The first key of the version map picks whose content is merged when RawPDFPart is requested.
    appendRawPdfIfNeeded(data, doc, versions.head, provider, outputStream)
  }

  /**
   * RawPDFPart is honoured only as the last entry of reportParts: the report is saved to a byte
   * buffer, the document is closed, and the buffer is merged in front of the version's content.
   * Otherwise the document is saved straight to outputStream and closed.
   */
  private def appendRawPdfIfNeeded(data: ReportData, doc: PDDocument, version: Int, provider: ReportDataProvider, outputStream: OutputStream)(implicit ec: ExecutionContext): Future[Unit] = {
    data.spec.reportParts.asScala.last match {
      case ReportPart.RawPDFPart =>
        eskoLog.debug("Adding raw PDF part")
        val reportOutputStream = new ByteArrayOutputStream()
        doc.save(reportOutputStream)
        doc.close()
        val rawPDFInputStream = new ByteArrayInputStream(reportOutputStream.toByteArray)
        mergeReportWithContent(version, rawPDFInputStream, provider, outputStream)
      case _ =>
        doc.save(outputStream)
        doc.close()
        FastFuture.successful(())
    }
  }
}
