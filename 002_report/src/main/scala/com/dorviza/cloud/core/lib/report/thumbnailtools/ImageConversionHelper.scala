package com.dorviza.cloud.core.lib.report.thumbnailtools

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets

import com.dorviza.cloud.core.lib.report.ReportException
import com.dorviza.cloud.core.lib.report.model.aligninfo._
import com.dorviza.cloud.core.lib.report.reportpartmakers.AnnotationReportPartMaker
import com.dorviza.cloud.core.lib.report.util.DrawingUtils
import org.apache.batik.transcoder.image.PNGTranscoder
import org.apache.batik.transcoder.{SVGAbstractTranscoder, TranscoderInput, TranscoderOutput}
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.util.matching.Regex

/**
  * Helper class for cutting part out of the SVG and creating a image out of SVG.
  */
object ImageConversionHelper {

  val log = LoggerFactory.getLogger(getClass)

  /**
    *
    * @param original             the whole SVG as byte array
    * @param coordinatesToCutOut  ((x1,y1)(x2,y2)) coordinates to cut out
    * @param doc                  The current PDDocument which is the report
    * @param alignInfo            align info whose trimbox gives the shape coordinate system
    * @return the cut out svg within coordinatesToCutOut as PDImageXObjects
    */
  def getCutOutSVGPart(original: Array[Byte], coordinatesToCutOut: ((Double, Double), (Double, Double)), doc: PDDocument, alignInfo:AlignInfo): PDImageXObject = {
    val svg_input = new String(original, StandardCharsets.UTF_8)

    //get current svg dimensions
    val pattern = "(<svg.*?)viewBox=[\"'](-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?)[\"']".r
    // Empty when no <svg tag is followed by a viewBox of exactly four single-space-separated
    // numbers; the indexing below then throws IndexOutOfBoundsException.
    val svg_dimensions = pattern.findFirstMatchIn(svg_input) match {
      case None => Seq()
      case Some(m) => Seq(m.group(2), m.group(3), m.group(4), m.group(5))
    }

    // input coordinates
    val adaptedShapeCoordinates = Seq(
      DrawingUtils.mmToPoints(coordinatesToCutOut._1._1.toFloat),
      DrawingUtils.mmToPoints(coordinatesToCutOut._1._2.toFloat),
      DrawingUtils.mmToPoints(coordinatesToCutOut._2._1.toFloat),
      DrawingUtils.mmToPoints(coordinatesToCutOut._2._2.toFloat)
    )

    //svg coordinates
    // svgcoordinates have startx/starty, and the width and height as endbox (by adding them to the start point)
    val svgx1 = svg_dimensions(0).toDouble
    val svgy1 = svg_dimensions(1).toDouble
    // The viewBox holds start plus size, so "10 20 300 200" becomes the corners
    // ((10,20),(310,220)).
    val svgx2 = svgx1 + svg_dimensions(2).toDouble
    val svgy2 = svgy1 + svg_dimensions(3).toDouble
    val svgCoordinatesSpace = ((svgx1,svgy1),(svgx2,svgy2))

    // The trimbox of the first entry must hold at least four values x1,y1,x2,y2 in points, the
    // unit mmToPoints produces.
    val shapeCoordinateSpace = alignInfo.getTrimbox(0).asScala.map(_.doubleValue()).to[Seq]

    // a vertically flipped svg needs its y coordinates mirrored
    val inverseMatch: Option[Regex.Match] = "matrix\\(1,0,0,-1,0,0\\)".r.findFirstMatchIn(svg_input)
    // Only this exact matrix text counts, anywhere in the document; the same matrix written with
    // spaces is not detected.
    val inverse: Boolean = inverseMatch match {
      case None => false
      case _ => true
    }

    // transfer the input coordinates to the coordinates of the svg space
    val transferedCoordinates = transferCoordinatesFromShapeSpaceToSVGSpace(adaptedShapeCoordinates, shapeCoordinateSpace, svgCoordinatesSpace, inverse)

    // points for svg are start x and y, and then width height
    val finalCoordinates = transferPointsToStartPointWidthHeight(transferedCoordinates)

    //create the new values by using substituions; $1 keeps the attributes before the viewBox
    val replacement = "$1viewBox=" + "\"" + "  " + finalCoordinates(0) + " " + finalCoordinates(1) + " " + finalCoordinates(2) + " " + finalCoordinates(3)+"\""

    //also remove any images in the svg
    val imagePattern = "(?s)<image.*?>".r

    //PreserveAspectRatio needs to be removed so that the defined viewBox is actually used.
    val svg_output = svg_input.replaceAll(" preserveAspectRatio=\"xMidYMid meet\"","").replaceAll(pattern.toString, replacement).replaceAll(imagePattern.toString, "")

    // Use the bigger side for limitation, so the other side will be scaled accordingly.
    val svgwidth = finalCoordinates(2).abs
    val svgheight = finalCoordinates(3).abs
    val biggest = AnnotationReportPartMaker.pixelSizeCutout.toFloat

    // The longer side is fixed at 500 and the other keeps the ratio. Example: 1000 by 400 gives a
    // factor of 2 and a size of (500,200). Equal sides take the else branch, and a 0 by 0 cut
    // gives NaN.
    val size = if (svgwidth>svgheight){
      val shrink_by_factor = (svgwidth/biggest).toFloat
      Some(biggest,(svgheight/shrink_by_factor).toFloat)
    }
    else{
      val shrink_by_factor = (svgheight/biggest).toFloat
      Some(((svgwidth/shrink_by_factor).toFloat,biggest))
    }

    // Every match of the viewBox pattern is rewritten, not only the first; the attributes between
    // <svg and viewBox in those tags are kept.
    val byteArray = svg_output.getBytes(StandardCharsets.UTF_8)
    makeImageFromSVGByteArray(doc, byteArray, size)
  }

  /**
    * Transform shape coordinates to SVG coordinates. These coordinate system works different. Should have its counterpart in imposition!
    *
    * @param coordinates      Coordinates within the shapespace to transfer
    * @param coordinatesSpace from the input shapespace, it's begin x and y, end x and y
    * @param svgSpace         of the SVG space, it's dimensions
    * @param inverse          whether the y axis of the svg is flipped
    * @return the coordinates in the svg space, format x1,y1,x2,y2
    */
  private def transferCoordinatesFromShapeSpaceToSVGSpace(coordinates: Seq[Double], coordinatesSpace: Seq[Double], svgSpace: ((Double, Double), (Double, Double)), inverse: Boolean): Seq[Double] = {

    //width and height for all used spaces
    val coordinatesWidth = coordinatesSpace(2) - coordinatesSpace(0)
    val coordinatesHeight = coordinatesSpace(3) - coordinatesSpace(1)
    val svgWidth = svgSpace._2._1 - svgSpace._1._1
    val svgHeight = svgSpace._2._2 - svgSpace._1._2

    //helper values, where are x1 and y1 in respect to starting point of the coordinates
    val coordinatesWidthStartToX1 = coordinates(0) - coordinatesSpace(0)
    val coordinatesWidthStartToX2 = coordinates(2) - coordinatesSpace(0)

    val coordinatesHeightStartToY1 = coordinates(1) - coordinatesSpace(1)
    val coordinatesHeigthStartToY2 = coordinates(3) - coordinatesSpace(1)

    // A zero-width or zero-height trimbox gives an infinite or NaN factor here, since Double
    // division does not throw.
    val scaleFactorWidth = svgWidth / coordinatesWidth
    val scaleFactorHeight = svgHeight / coordinatesHeight

    val newX1 = svgSpace._1._1 + coordinatesWidthStartToX1 * scaleFactorWidth
    val newX2 = svgSpace._1._1 + coordinatesWidthStartToX2 * scaleFactorWidth

    if (!inverse) {
      val newY1 = svgSpace._1._2 + coordinatesHeightStartToY1 * scaleFactorHeight
      val newY2 = svgSpace._1._2 + coordinatesHeigthStartToY2 * scaleFactorHeight
      Seq(newX1, newY1, newX2, newY2)
    } else {
      // Flipped y is measured down from the top edge, so y1 and y2 swap roles. Example: svg y
      // 0..100, shape y 0..50 (factor 2), y1=10, y2=20 gives newY1=60 and newY2=80.
      val newY2 = svgSpace._2._2 - coordinatesHeightStartToY1 * scaleFactorHeight
      val newY1 = svgSpace._2._2 - coordinatesHeigthStartToY2 * scaleFactorHeight
      Seq(newX1, newY1, newX2, newY2)
    }
  }

  /**
    * Transform two points into a start coordinate and a width and height, as this is whats used for svg. Should have its counterpart in imposition!
    *
    * @param points format x1,y1,x2,y2
    * @return points format startx, starty, width, height
    */
  private def transferPointsToStartPointWidthHeight(points: Seq[Double]): Seq[Double] = {
    // Example: (10,20,110,70) becomes (10,20,100,50); width or height is negative when the second
    // point lies before the first.
    Seq(points(0), points(1), points(2) - points(0), points(3) - points(1))
  }

  private def makeImageFromSVGByteArray(doc: PDDocument, byteArray: Array[Byte], size:Option[(Float,Float)]=None): PDImageXObject = {

    val svg_input = new ByteArrayInputStream(byteArray)
    val transcoderInput = new TranscoderInput(svg_input)
    val os = new ByteArrayOutputStream()
    val output = new TranscoderOutput(os)
    val converter = new PNGTranscoder
    // Without a size, Batik renders at the SVG's own dimensions.
    if (size.isDefined) {
      converter.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, size.get._1)
      converter.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT,size.get._2)
    }
    try {
      converter.transcode(transcoderInput, output)
      // Cut-outs of several versions are made concurrently; only the document takes one at a time.
      doc.synchronized(PDImageXObject.createFromByteArray(doc, os.toByteArray, "thumbnail"))

    } catch {
      // Any failure, in transcoding or in building the PDF image, is logged and replaced by
      // ReportException without the cause.
      case e: Throwable =>
        log.error(e.getMessage, e)
        throw new ReportException("Wasn't able to handle the image!")
    }
  }

  def makeImageFromByteArray(doc: PDDocument, byteArray:Array[Byte], alignInfo:AlignInfo): PDImageXObject = {
    alignInfo match {
      // These kinds never read byteArray and always get the placeholder image.
      case _: UnviewableAlignInfo | _: OtherAlignInfo => PDImageXObject.createFromByteArray(doc, DrawingUtils.noThumbnail, "empty thumbnail")
      case _: CadAlignInfo => makeImageFromSVGByteArray(doc, byteArray)
      case _ => makeImageForSimpleImage(doc, byteArray)
    }
  }

  private def makeImageForSimpleImage(doc: PDDocument, byteArray:Array[Byte]):PDImageXObject = {
    try {
      PDImageXObject.createFromByteArray(doc, byteArray, "thumbnail")
    }
    catch {
      // Unlike the SVG path, a failure here yields the placeholder instead of an exception.
      case e:Throwable =>
        log.warn("Couldn't make image out of given byte array!")
        PDImageXObject.createFromByteArray(doc, DrawingUtils.noThumbnail, "empty thumbnail")
    }
  }

}
