package com.dorviza.cloud.core.lib.report.annotation

import java.io.ByteArrayInputStream

import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException
import com.dorviza.cloud.core.lib.report.util.DrawingUtils
import javax.imageio.ImageIO

case object NoGraphicInfoForAnnotationException extends StatusCodeException("The annotation has no graphic info to draw or cut out", 500)
class AnnotationNotRecognizedException(shapeName: String) extends StatusCodeException("Annotation shape not recognized: " + shapeName, 500)

object Annotation {

  /**
   * The placeholder image that an annotation shows until a zoom-in replaces it.
   */
  def noThumbnailImage(): Array[Byte] = DrawingUtils.noThumbnail

  /**
   * Half the side of the box cut out around a note's point: the note icon is drawn at a quarter of
   * its pixel size from that point, so the box holds the whole icon.
   */
  lazy val noteMargin: Double = {
    val icon = ImageIO.read(new ByteArrayInputStream(DrawingUtils.textBalloon))
    Math.max(icon.getWidth, icon.getHeight) / 4.0
  }

  /**
   * The share of a cut-out's width and height added on each side, so a zoom-in shows the shape
   * with some of its surroundings.
   */
  val marginForViewer: Double = 0.2
}
