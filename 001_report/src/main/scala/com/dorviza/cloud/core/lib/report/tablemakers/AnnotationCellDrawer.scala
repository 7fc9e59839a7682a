/*
 * Draws a table image cell and puts one annotation on top of it. drawContent limits the image
 * height to 1.2 times its width, places the image by the cell's alignment, strokes an optional
 * dotted border and passes the annotation to AnnotationsUtil.draw. First, the annotation's stored
 * shape is mapped into the image's space. Its bounding box is centred inside the area cut from the
 * source image, and each coordinate is scaled by the ratio of drawn size to cut-out size.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

import java.awt.geom.Point2D

import com.dorviza.cloud.core.lib.report.annotation.{AnnotationNotRecognizedException, NoGraphicInfoForAnnotationException}
import com.dorviza.cloud.core.lib.report.model.annotation._
import com.dorviza.cloud.core.lib.report.tablemakers.AnnotationCellDrawer.maxHeightWidthRatioForLongImages
import com.dorviza.cloud.core.lib.report.util.DrawingUtils.pointsToPixels
import com.dorviza.cloud.core.lib.report.util.{AnnotationUtils, AnnotationsUtil, DrawingUtils}
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.slf4j.LoggerFactory
import org.vandeseer.easytable.drawing.DrawingContext
import org.vandeseer.easytable.drawing.cell.ImageCellDrawer
import org.vandeseer.easytable.settings.HorizontalAlignment
import org.vandeseer.easytable.structure.cell.ImageCell

object AnnotationCellDrawer {
  /**
   * Upper limit on drawn height compared with drawn width; taller images are shrunk evenly on both
   * axes to meet it.
   */
  val maxHeightWidthRatioForLongImages = 1.2
}

/**
  * Class responsible for drawing an ImageCell object on the page with annotation on top of it
  */
class AnnotationCellDrawer(imageCell: ImageCell, val annotation: DrawableAnnotation) extends ImageCellDrawer(imageCell) {
  val log = LoggerFactory.getLogger(AnnotationCellDrawer.getClass)

  override def drawContent(drawingContext: DrawingContext): Unit = {

    val contentStream: PDPageContentStream = drawingContext.getContentStream()
    val moveX: Float = drawingContext.getStartingPoint().x
    val cellSize: Point2D.Float = cell.getFitSize()
    var drawAt: Point2D.Float = new Point2D.Float()

    val (imageWidth, imageHeight) = getRealSizeOfImage(cellSize)

    // A null horizontal alignment falls back to RIGHT. The x position comes from the fitted cell
    // size: right alignment keeps the right padding, and centre or justify split the spare width
    // evenly.
    drawAt.x = Option(cell.getSettings().getHorizontalAlignment()).getOrElse(HorizontalAlignment.RIGHT) match {
      case HorizontalAlignment.RIGHT => moveX + (cell.getWidth() - (cellSize.x + cell.getPaddingRight()))
      case HorizontalAlignment.LEFT => moveX + cell.getPaddingLeft()
      case HorizontalAlignment.CENTER | HorizontalAlignment.JUSTIFY => moveX + (cell.getWidth() - cellSize.x) / 2
    }

    // PDF y grows upward, so the image's lower edge sits the fitted height below the vertically
    // adjusted top of the cell.
    drawAt.y = drawingContext.getStartingPoint().y + getAdaptionForVerticalAlignment() - cellSize.y

    contentStream.drawImage(cell.getImage(), drawAt.x, drawAt.y, imageWidth, imageHeight)

    drawBorder(contentStream, drawAt, imageWidth, imageHeight)

    drawAnnotation(imageWidth, imageHeight, drawAt, contentStream)

  }

  /**
   * Only NONE and DOTTED are matched. The dash is 3 units on and 1 off, and it is reset to solid
   * afterwards so later strokes on the same stream are not dashed.
   */
  protected def drawBorder(contentStream: PDPageContentStream, drawAt: Point2D.Float, imageWidth: Int, imageHeight: Int): Unit = {
    annotation.getBorderStrokeType() match {
      case StrokeType.NONE => ()
      case StrokeType.DOTTED => {
        contentStream.setStrokingColor(annotation.getColor())
        contentStream.setLineDashPattern(Array(3, 1), 0)
        contentStream.addRect(drawAt.x, drawAt.y, imageWidth, imageHeight)
        contentStream.stroke()
        contentStream.setLineDashPattern(Array[Float](), 0)
      }
    }
  }

  private def drawAnnotation(imageWidth: Int, imageHeight: Int, drawAt: Point2D.Float, contentStream: PDPageContentStream) = {
    val trimbox: Seq[Float] = Seq(drawAt.x, drawAt.y, drawAt.x + imageWidth, drawAt.y + imageHeight)
    // These spans are just imageWidth and imageHeight, so the drawing helper gets the drawn
    // image's own size.
    val trimBoxWidth = trimbox(2) - trimbox(0)
    val trimBoxHeight = trimbox(3) - trimbox(1)
    val drawingUtils = new DrawingUtils(1, 1, trimBoxWidth, trimBoxHeight)

    val imageRect = new PDRectangle(drawAt.x, drawAt.y, imageWidth, imageHeight)
    val customShape = getTransformedShapeForAnnotation(imageRect)

    AnnotationsUtil.draw(annotation, drawingUtils, imageRect, contentStream, Some(customShape))
  }

  /**
   * Keeps the fitted width and scales both sides by min(1, 1.2 × width / height). A 100 × 200 fit
   * gets 120 / 200 = 0.6 and becomes 60 × 120. A 100 × 50 fit keeps scale 1. The results are cut
   * down to whole units.
   */
  private def getRealSizeOfImage(size: Point2D.Float): (Int, Int) = {
    val maxWidth = size.getX
    val maxHeight = maxWidth * maxHeightWidthRatioForLongImages
    val widthRatio = maxWidth / size.getX
    val heightRatio = maxHeight / size.getY
    val scale = Math.min(widthRatio, heightRatio)
    ((size.getX * scale).intValue, (size.getY * scale).intValue)
  }

  /**
   * The return type is Serializable because the branches give different shapes: four corner
   * values, one two-value point, arrays of points, or a tuple of zeros. A null graphic info throws
   * NoGraphicInfoForAnnotationException.
   */
  private def getTransformedShapeForAnnotation(viewRect: PDRectangle): java.io.Serializable = {
    val graphicInfo: AnnotationGraphicInfo = Option(annotation.getAnnotationGraphicInfo) match {
      case None => throw NoGraphicInfoForAnnotationException
      case Some(info) => info
    }
    // get the bounding box coordinates of the annotation
    val boundingBox: ((Double, Double), (Double, Double)) = AnnotationsUtil.getBoundingBoxCoordinates(annotation)
    // The line and ink branches below treat the first corner of the bounding box as its lower-left
    // point.
    val boundingBoxWidth = Math.abs(boundingBox._1._1 - boundingBox._2._1)
    val boundingBoxHeight = Math.abs(boundingBox._1._2 - boundingBox._2._2)
    val boundingBoxLowerLeftX = boundingBox._1._1
    val boundingBoxLowerLeftY = boundingBox._1._2

    // coordinates of the area cut from the image for this annotation
    val coordinates: ((Double, Double), (Double, Double)) = AnnotationsUtil.getAnnotationCoordinatesToCutFromImage(annotation)
    val coordinatesWidth = Math.abs(coordinates._1._1 - coordinates._2._1)
    val coordinatesHeight = Math.abs(coordinates._1._2 - coordinates._2._2)

    // Scale from cut-out units to the drawn image. A NaN result, for example from a zero-width
    // cut-out in a zero-width image, becomes 0.
    val widthScale = pointsToPixels(viewRect.getWidth / coordinatesWidth) match {
      case a if a.isNaN => 0
      case a => a
    }
    // Here only a positive-infinity result is replaced by 0, and a NaN passes through unchanged.
    val heightScale = pointsToPixels(viewRect.getHeight / coordinatesHeight) match {
      case Double.PositiveInfinity => 0
      case a => a
    }

    // now that we have the width and height ratios we need to calculate the new coordinates of the annotation based upon this ratio.
    // First we need to calculate the offset that the placed image has on the x and y axis to place the shapes correct over this image
    val (offsetX, offsetY) = calculateOffsetXAndY(coordinatesWidth, coordinatesHeight, boundingBoxWidth, boundingBoxHeight)

    graphicInfo.shapeName match {
      // Rectangle-like shapes become [x1, y1, x2, y2], which is the bounding box centred in the
      // cut-out and then scaled. A 100-wide box in a 200-wide cut-out spans 50 to 150 before
      // scaling.
      case shapeName if shapeName == AnnotationUtils.SQUARE || shapeName == AnnotationUtils.CIRCLE || shapeName == AnnotationUtils.HIGHLIGHT => {
        Array(
          offsetX * widthScale,
          offsetY * heightScale,
          (offsetX + boundingBoxWidth) * widthScale,
          (offsetY + boundingBoxHeight) * heightScale)
      }
      case AnnotationUtils.TEXT => {
        // a text annotation is placed at the middle of the cut out area
        val y = coordinatesHeight / 2.0
        Array(
          (coordinatesWidth / 2.0) * widthScale,
          y * heightScale)
      }
      // Each endpoint is made relative to the box's lower-left corner, shifted by the centring
      // offset and scaled. With corner x 100, offset 50 and scale 2, a point at x 150 lands at
      // (150 − 100 + 50) × 2 = 200.
      case shapeName if shapeName == AnnotationUtils.LINE || shapeName == AnnotationUtils.ARROW =>
        val points = graphicInfo.shape.asInstanceOf[Array[Array[Double]]]
        Array(
          Array(
            (points(0)(0) - boundingBoxLowerLeftX + offsetX) * widthScale,
            (points(0)(1) - boundingBoxLowerLeftY + offsetY) * heightScale),
          Array(
            (points(1)(0) - boundingBoxLowerLeftX + offsetX) * widthScale,
            (points(1)(1) - boundingBoxLowerLeftY + offsetY) * heightScale)
        )
      // Freehand ink applies the same transform as a line, but to every point.
      case shapeName if shapeName == AnnotationUtils.INK => {
        val freehandCoordinates: Array[Array[Double]] = graphicInfo.shape.asInstanceOf[Array[Array[Double]]]
        // transform each point of the freehand drawing
        freehandCoordinates.map { point =>
          Array(
            (point(0) - boundingBoxLowerLeftX + offsetX) * widthScale,
            (point(1) - boundingBoxLowerLeftY + offsetY) * heightScale
          )
        }
      }
      // Unknown shape names are logged with an exception instead of being thrown, and a tuple of
      // zeros is returned in place of a shape.
      case _ => log.error(s"Annotation type not recognised: ${graphicInfo.shapeName}", new AnnotationNotRecognizedException(graphicInfo.shapeName))
        ((0.0F, 0.0F), (0.0F, 0.0F))
    }
  }

  /**
   * Half the spare room on each axis, which centres the bounding box inside the cut-out. The
   * offset is negative when the box is larger than the cut-out.
   */
  private def calculateOffsetXAndY(coordinatesWidth: Double, coordinatesHeight: Double, boundingBoxWidth: Double, boundingBoxHeight: Double): (Double, Double) = {
    val difWidth = (coordinatesWidth - boundingBoxWidth)
    val difHeight = (coordinatesHeight - boundingBoxHeight)
    val startX = difWidth / 2.0
    val startY = difHeight / 2.0

    (startX, startY)
  }
}
