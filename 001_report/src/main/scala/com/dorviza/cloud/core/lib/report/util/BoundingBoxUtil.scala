package com.dorviza.cloud.core.lib.report.util

import com.dorviza.cloud.core.lib.report.annotation.Annotation
import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.BoundingBox
import com.dorviza.cloud.core.lib.report.tablemakers.AnnotationCellDrawer
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

object BoundingBoxUtil {
  type BoundingBoxMailbox = Map[(Integer, BoundingBox), Either[PDImageXObject, Array[Byte]]]

  def indexToMessageNumber(index: Int): String = s"bb$index"

  def getViewerCoordinates(boundingBox: BoundingBox): ((Double, Double), (Double, Double)) = {
    ((boundingBox.x1, boundingBox.y1), (boundingBox.x2, boundingBox.y2))
  }

  /**
   * To have a nicely cropped out image, we actually need to define a view that is larger than the bounding box
   * This way all the defects will look nice on their own
   *
   * The function will add invisible padding around the bounding box
   */
  def addMargin(bottomLeft: (Double, Double), topRight: (Double, Double)): ((Double, Double), (Double, Double)) = {
    // Both sides are at least 10, so a zero-size box still gets a visible view and height / width
    // below never divides by zero.
    val width = Math.max(10.0, topRight._1 - bottomLeft._1)
    val height = Math.max(10.0, topRight._2 - bottomLeft._2)
    if (width >= height) {
      val newPoint1 = (bottomLeft._1 - width * Annotation.marginForViewer, bottomLeft._2 - height * Annotation.marginForViewer)
      val newPoint2 = (topRight._1 + width * Annotation.marginForViewer, topRight._2 + height * Annotation.marginForViewer)
      (newPoint1, newPoint2)
    } else {
      // Now we have to deal with a cell that could blow up the including table
      // As we don't know which tables will appear together in 1 column, all of them have to limit their height
      val heightWidthRatio = Math.min(height / width, AnnotationCellDrawer.maxHeightWidthRatioForLongImages)
      // This widens the view so its height-to-width ratio stays within the cap. The full width
      // becomes height * (1 + 2 * marginForViewer) / heightWidthRatio. When the ratio is not
      // capped, this margin equals width * marginForViewer.
      val absoluteWidthMargin = (height * (1 + 2 * Annotation.marginForViewer) / heightWidthRatio - width) / 2
      // The max keeps at least the usual proportional margin. Extra width appears only when the
      // ratio cap applies.
      val newPoint1 = (bottomLeft._1 - Math.max(absoluteWidthMargin, width * Annotation.marginForViewer), bottomLeft._2 - height * Annotation.marginForViewer)
      val newPoint2 = (topRight._1 + Math.max(absoluteWidthMargin, width * Annotation.marginForViewer), topRight._2 + height * Annotation.marginForViewer)
      (newPoint1, newPoint2)
    }
  }

  def getBoundingBoxCoordinatesToCutFromImage(boundingBox: BoundingBox): ((Double, Double), (Double, Double)) = {
    val (point1, point2) = getViewerCoordinates(boundingBox)
    addMargin(point1, point2)
  }

}
