/*
 * Builds the starting layout for a report page from thumbnail bytes. The image is first sized down
 * to at most 500 pixels on its longer side, and that shape picks a portrait or landscape A4 box.
 * The first trimbox and the reduced size then set the scale of a DrawingUtils, and all the results
 * come back as one InitialPDFProperties.
 */
package com.dorviza.cloud.core.lib.report

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.aligninfo.AlignInfo
import com.dorviza.cloud.core.lib.report.thumbnailtools.ImageConversionHelper
import com.dorviza.cloud.core.lib.report.util.DrawingUtils
import com.dorviza.cloud.core.lib.report.util.DrawingUtils.pixelsToPoints
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.slf4j.LoggerFactory

object PDFDocumentHelper {

  val log = LoggerFactory.getLogger(getClass)

  import scala.collection.JavaConverters._

  def initializeVersionPart(doc: PDDocument, fontPack: FontPack, thumbnailImage: Array[Byte], alignInfo: AlignInfo) : InitialPDFProperties = {
    val pdImage = ImageConversionHelper.makeImageFromByteArray(doc, thumbnailImage, alignInfo)
    val (width, height) = getNormalizedTo500PixelsWidthAndHeight(pdImage)
    val (mediabox, orientation) =
      // A wider-than-tall image gets A4 with width and height swapped: for example, 500x300 gives
      // a landscape page. A square image stays portrait.
      if (width > height) (new PDRectangle(PDRectangle.A4.getHeight, PDRectangle.A4.getWidth), OrientationType.landscape)
      else (PDRectangle.A4, OrientationType.portrait)

    // trimbox of the first page (key 0), or the whole media box when it is missing
    val realTrimbox: Seq[Double] = alignInfo.getTrimboxes.asScala.map {
      case (k, v) => k -> v.asScala.to[Seq].map(d => d.doubleValue())
    }.getOrElse(0, Seq[Double](mediabox.getLowerLeftX(), mediabox.getLowerLeftY(), mediabox.getUpperRightX(), mediabox.getUpperRightY()))

    // The code reads indices 0 to 3 directly, so a trimbox list with fewer than four values throws
    // here.
    val trimBoxWidth = realTrimbox(2)-realTrimbox(0)
    val trimBoxHeight = realTrimbox(3)-realTrimbox(1)
    val imageWidth = pixelsToPoints(width)
    val imageHeight = pixelsToPoints(height)

    val scale = alignInfo.getScale(width, height, trimBoxWidth, trimBoxHeight)
    val drawingutils = new DrawingUtils(scale.x, scale.y, mediabox.getWidth, mediabox.getHeight)
    val properties = Properties(imageWidth = imageWidth, imageHeight = imageHeight, trimboxWidth = trimBoxWidth, trimboxHeight = trimBoxHeight, xScale = scale.x, yScale = scale.y)

    InitialPDFProperties( doc = doc,
      realTrimbox = realTrimbox,
      properties = properties,
      mediabox = mediabox,
      thumbnail = pdImage,
      drawingUtils = drawingutils,
      fontPack = fontPack,
      orientation = orientation)
  }

  def getNormalizedTo500PixelsWidthAndHeight(pdImage: PDImageXObject): (Int, Int) = {
    // For example, 1000x600 gives (500, 300) and 600x1000 gives (300, 500). A square 800x800 takes
    // the second branch, and images within 500 pixels keep their size.
    if (pdImage.getWidth > 500 && pdImage.getWidth > pdImage.getHeight) (500, (500.toDouble / pdImage.getWidth() * pdImage.getHeight).toInt)
    else if (pdImage.getHeight > 500) ((500.toDouble / pdImage.getHeight() * pdImage.getWidth).toInt, 500)
    else (pdImage.getWidth(), pdImage.getHeight())
  }
}
