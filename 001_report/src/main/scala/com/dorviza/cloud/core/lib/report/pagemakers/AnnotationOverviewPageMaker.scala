package com.dorviza.cloud.core.lib.report.pagemakers

import com.dorviza.cloud.core.lib.report.model.aligninfo.AlignInfo
import com.dorviza.cloud.core.lib.report.model.annotation.{Annotation, DrawableAnnotation}
import com.dorviza.cloud.core.lib.report.thumbnailtools.ImageConversionHelper
import com.dorviza.cloud.core.lib.report.util.{AnnotationsUtil, DrawingUtils, FooterInfoForPage, Geometry}
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}

import scala.collection.immutable.Seq

sealed trait AnnotationPosition

object AnnotationPosition {

  object RIGHT extends AnnotationPosition

  object LEFT extends AnnotationPosition

  object TOP extends AnnotationPosition

  object BOTTOM extends AnnotationPosition

}

/**
 * Throughout, the first side is left or bottom and the second is right or top.
 */
sealed trait AnnotationPositions

object AnnotationPositions {

  object LEFT_AND_RIGHT extends AnnotationPositions

  object TOP_AND_BOTTOM extends AnnotationPositions

}

object AnnotationOverviewPageMaker {

  import scala.collection.JavaConverters._

  val marginToEdge = 100.0f //Space kept between the image and the page edges on the sides without annotations
  val marginToEdgeAnnotations = 150.0f //Space kept between the image and the page edges on the sides with annotations
  val maxAnnotationsAtOneSide = 10 //Maximum number of annotations at one side of the image
  val pageNumberHeightPadding = 20.0f //The annotations at the vertical right side of the image will stop at the height of this padding (from the top of the page)
  val pageNumberWidthPadding = 30.0f //The annotations at the horizontal top side of the image will stop at the width of this padding (from the right end of the page)
  val marginNumberBoxToEdge = 30 //distance between outer edge of number box and page
  val minimumMarginBetweenNumberBoxes = 2.0f //minimum distance between number boxes
  val minimumNumberFontSize = 5
  val maximumNumberFontSize = 20
  val footerPadding = 35.0f //distance between the vertical or horizontal part of the footer and the annotation text boxes

  case class NumberBoxDetails(middleOfBox: (Double, Double), fontSize: Int, totalBoxSize: Double)

  /**
   * Adds one page with all the annotations.
   * @param doc pdf document
   * @param alignInfo align info
   * @param logoNeeded if true, room is left for the logo; our annotations shouldn't overlap it
   * @param annotationsMap annotations
   * @param thumbnailMailbox thumbnails
   * @param page page for which the annotation overview should be made
   */
  def addAnnotationOverviewPage(doc: PDDocument, alignInfo: AlignInfo, logoNeeded: Boolean,
                                annotationsMap: Map[Int, Seq[Annotation]],
                                thumbnailMailbox: Map[Long, Either[PDImageXObject, Array[Byte]]], page: Int, footerInfo: FooterInfoForPage): Unit = {
    // Without a thumbnail for the page, no overview page is added.
    thumbnailMailbox.get(page).foreach { case e =>
      val pdImage = e match {
        case Left(image) => image
        case Right(byteArray) => ImageConversionHelper.makeImageFromByteArray(doc, byteArray, alignInfo)
      }

      // Wider images get A4 rotated to landscape by swapping width and height.
      val mediabox = if (pdImage.getWidth > pdImage.getHeight) new PDRectangle(PDRectangle.A4.getHeight, PDRectangle.A4.getWidth) else PDRectangle.A4
      // Trimboxes are indexed from 0 while page counts from 1. Without a trimbox, the mediabox
      // corners are used as [llx, lly, urx, ury].
      val trimbox = alignInfo.getTrimboxes.asScala.map { case (k, v) => k -> v.asScala.to[Seq].map(_.toDouble) }.getOrElse(page - 1, Seq(mediabox.getLowerLeftX.toDouble, mediabox.getLowerLeftY.toDouble, mediabox.getUpperRightX.toDouble, mediabox.getUpperRightY.toDouble))
      val trimboxWidth = trimbox(2) - trimbox(0)
      val trimboxHeight = trimbox(3) - trimbox(1)

      // add an A4 page and draw the image in the middle of the page
      val newPage = new PDPage(mediabox)
      doc.addPage(newPage)

      val (imageScaleFactor, positions) = getImageSizeAndAnnotationPositions(pdImage.getWidth, pdImage.getHeight, mediabox.getWidth, mediabox.getHeight)
      val imageWidth = DrawingUtils.pixelsToPoints(pdImage.getWidth * (imageScaleFactor))
      val imageHeight = DrawingUtils.pixelsToPoints(pdImage.getHeight * (imageScaleFactor))

      val contents = new PDPageContentStream(doc, newPage)

      val scale = alignInfo.getScale(pdImage.getWidth * imageScaleFactor, pdImage.getHeight * imageScaleFactor, trimboxWidth, trimboxHeight)
      val drawingUtils =
        new DrawingUtils(scale.x, scale.y, mediabox.getWidth, mediabox.getHeight)

      val startX = (newPage.getMediaBox.getWidth - imageWidth) / 2
      val startY = (newPage.getMediaBox.getHeight - imageHeight) / 2
      // Raised by the footer text height to leave room for the footer below the image.
      val imageRect = new PDRectangle(startX.toFloat, startY.toFloat + footerInfo.textHeight, imageWidth.toFloat, imageHeight.toFloat)
      contents.drawImage(pdImage, imageRect.getLowerLeftX, imageRect.getLowerLeftY, imageRect.getWidth, imageRect.getHeight)

      // Linked annotations are flattened in right after their parent. Their messageNumber is
      // overwritten on the objects themselves, so they share the parent's number.
      val annotationsMapIncludingLinked = annotationsMap.map { case (k, v) =>
                  k -> v.flatMap(a => {
                    val linked = a.linkedAnnotations.asScala
                    linked.foreach(_.messageNumber = a.messageNumber)
                    a +: linked.toSeq
                  })
                }
      drawAnnotationsAndNumberBoxes(annotationsMapIncludingLinked, drawingUtils, alignInfo, page, positions, mediabox, contents, doc, imageRect, logoNeeded, scale.x, scale.y, footerInfo.textHeight)

      // Must come after all drawing on the page.
      contents.close()
    }

  }

  //Returns the size (factor by which the width and height should be multiplied) to make the image fill the page as much as possible and the positions (left-right or top-bottom) where the annotations should be placed
  private def getImageSizeAndAnnotationPositions(imageWidth: Double, imageHeight: Double, pageWidth: Double, pageHeight: Double): (Double, AnnotationPositions) = {
    // Each layout reserves 150 on the annotated axis and 100 on the other. For a 400 x 400 image
    // on portrait A4: left/right gives min(445/400, 742/400) = 1.11 and top/bottom gives
    // min(495/400, 692/400) = 1.24, so top/bottom wins.
    val horizontalScaleFactor = (pageWidth - marginToEdgeAnnotations) / DrawingUtils.pixelsToPoints(imageWidth)
    val verticalScaleFactor = (pageHeight - marginToEdge) / DrawingUtils.pixelsToPoints(imageHeight)
    val LeftRightPositionsFactor = Math.min(horizontalScaleFactor, verticalScaleFactor)

    val horizontalScaleFactorTopBottom = (pageWidth - marginToEdge) / DrawingUtils.pixelsToPoints(imageWidth)
    val verticalScaleFactorTopBottom = (pageHeight - marginToEdgeAnnotations) / DrawingUtils.pixelsToPoints(imageHeight)
    val TopBottomPositionsFactor = Math.min(horizontalScaleFactorTopBottom, verticalScaleFactorTopBottom)

    // On a tie, left and right are preferred.
    if (LeftRightPositionsFactor >= TopBottomPositionsFactor) {
      (LeftRightPositionsFactor, AnnotationPositions.LEFT_AND_RIGHT)
    } else {
      (TopBottomPositionsFactor, AnnotationPositions.TOP_AND_BOTTOM)
    }
  }

  private def drawAnnotationsAndNumberBoxes(annotationsMap: Map[Int, Seq[DrawableAnnotation]],
                                            drawingUtils: DrawingUtils, alignInfo: AlignInfo, page: Int,
                                            annotationPositions: AnnotationPositions, mediabox: PDRectangle, contents: PDPageContentStream, doc: PDDocument, imageRect: PDRectangle, logoNeeded: Boolean, xScale: Double, yScale: Double, dynamicFooterPadding: Float): Unit = {

    //distribute annotations over two sides (left-right or top-bottom)
    val sortedAnnotations = distributeAnnotations(annotationsMap, alignInfo, page, annotationPositions, mediabox, logoNeeded, dynamicFooterPadding)

    //Determine where annotations should be placed
    val annotationsWithPositions = assignPositionsToAnnotations(sortedAnnotations, mediabox, annotationPositions, logoNeeded, xScale, yScale, dynamicFooterPadding)

    //calculate size for number boxes
    val (fontSize, boxSize) = findBiggestFontSizeForAnnotationBoxes(annotationsWithPositions, annotationPositions, mediabox, logoNeeded, dynamicFooterPadding)

    (annotationsWithPositions._1 ++ annotationsWithPositions._2).foreach { case (position, annotation) =>
      val textBoxDetails = NumberBoxDetails(position, fontSize, boxSize)
      AnnotationsUtil.draw(annotation, drawingUtils, imageRect, contents, None, Some(textBoxDetails))
    }

  }

  //distribute annotations as good as possible balanced over two sides
  private def distributeAnnotations(annotationsMap: Map[Int, Seq[DrawableAnnotation]], alignInfo: AlignInfo, page: Int,
                                    annotationPositions: AnnotationPositions, mediabox: PDRectangle, logoNeeded: Boolean, dynamicFooterPadding: Float) = {
    val pagebox = alignInfo.getTrimbox(page - 1)
    val maxAnnotationCoords = pagebox.asScala.map(d => DrawingUtils.pointsToMm(d))
    // Half the trimbox width and height in mm. Annotation middles are compared against this to
    // choose a side.
    val midAnnotationCoordinate = ((maxAnnotationCoords(2) - maxAnnotationCoords(0)) / 2,
      (maxAnnotationCoords(3) - maxAnnotationCoords(1)) / 2)

    val partitioned = annotationPositions match {
      case AnnotationPositions.LEFT_AND_RIGHT =>
        // Map.apply throws if the page has no entry. An annotation exactly on the middle goes to
        // the first side (left or bottom).
        annotationsMap(page).partition(x => AnnotationsUtil.getMiddle(x)._1 <= midAnnotationCoordinate._1)
      case AnnotationPositions.TOP_AND_BOTTOM =>
        annotationsMap(page).partition(x => AnnotationsUtil.getMiddle(x)._2 <= midAnnotationCoordinate._2)
    }

    val percentageFirstGroup = percentageInFirstGroup(annotationPositions, mediabox, logoNeeded, dynamicFooterPadding)
    // Truncated, e.g. 25 annotations with a share of 0.45 give 11.
    val idealFirstGroupSize = ((partitioned._1.size + partitioned._2.size) * percentageFirstGroup).toInt

    // Rebalancing happens only when a side holds more than 10. Otherwise the purely geometric
    // split stays, however uneven. After moving, a side can still exceed 10: 30 annotations at 0.5
    // gives 15 each.
    val distributed = if (partitioned._1.size <= maxAnnotationsAtOneSide && partitioned._2.size <= maxAnnotationsAtOneSide) {
      partitioned //NOOP if partitions are not too large
    } else {
      val annotationsToMove = Math.abs(idealFirstGroupSize - partitioned._1.size)
      if (partitioned._1.size >= idealFirstGroupSize) {
        // Sorted by distance to the middle, so the annotations nearest the dividing line are the
        // ones moved to the other side.
        val partitionOneSorted = partitioned._1.sortBy(distanceMetricToMiddleOfImage(_, midAnnotationCoordinate))
        (partitionOneSorted.drop(annotationsToMove), partitioned._2 ++ partitionOneSorted.take(annotationsToMove))
      } else {
        val partitionTwoSorted = partitioned._2.sortBy(distanceMetricToMiddleOfImage(_, midAnnotationCoordinate))
        (partitioned._1 ++ partitionTwoSorted.take(annotationsToMove), partitionTwoSorted.drop(annotationsToMove))
      }
    }

    // Each side is sorted along its own axis because the generic placement assigns slots in
    // sequence order.
    annotationPositions match {
      case AnnotationPositions.LEFT_AND_RIGHT =>
        (distributed._1.sortBy(x => AnnotationsUtil.getMiddle(x)._2), distributed._2.sortBy(x => AnnotationsUtil.getMiddle(x)._2))
      case AnnotationPositions.TOP_AND_BOTTOM =>
        (distributed._1.sortBy(x => AnnotationsUtil.getMiddle(x)._1), distributed._2.sortBy(x => AnnotationsUtil.getMiddle(x)._1))
    }
  }

  //Returns percentage that should be in the first group, based on footer size
  private def percentageInFirstGroup(annotationPositions: AnnotationPositions, mediabox: PDRectangle, logoNeeded: Boolean, dynamicFooterPadding: Float): Double = {

    val (firstCoordinates, secondCoordinates) = annotationPositions match {
      case AnnotationPositions.LEFT_AND_RIGHT =>
        (getStartAndStopCoordinate(mediabox, AnnotationPosition.LEFT, logoNeeded, dynamicFooterPadding),
          getStartAndStopCoordinate(mediabox, AnnotationPosition.RIGHT, logoNeeded, dynamicFooterPadding))
      case AnnotationPositions.TOP_AND_BOTTOM =>
        (getStartAndStopCoordinate(mediabox, AnnotationPosition.BOTTOM, logoNeeded, dynamicFooterPadding),
          getStartAndStopCoordinate(mediabox, AnnotationPosition.TOP, logoNeeded, dynamicFooterPadding))
    }

    val firstSize = firstCoordinates._2 - firstCoordinates._1
    val secondSize = secondCoordinates._2 - secondCoordinates._1

    // The first side's share of the total usable length, used as the target share of annotations.
    firstSize.toDouble / (firstSize + secondSize)
  }

  private def distanceMetricToMiddleOfImage(annotation: DrawableAnnotation, middleOfImage: (Double, Double)): Double = {
    val middleOfAnnotation = AnnotationsUtil.getMiddle(annotation)

    Geometry.distanceMetric(middleOfAnnotation, middleOfImage)
  }

  private def minY(mediabox: PDRectangle): Float =
    mediabox.getLowerLeftY + marginNumberBoxToEdge

  private def maxY(mediabox: PDRectangle): Float =
    mediabox.getUpperRightY - marginNumberBoxToEdge

  private def minX(mediabox: PDRectangle): Float =
    mediabox.getLowerLeftX + marginNumberBoxToEdge

  private def maxX(mediabox: PDRectangle): Float =
    mediabox.getUpperRightX - marginNumberBoxToEdge

  //For the different annotation positions get information on where the annotations can be placed
  private def getStartAndStopCoordinate(mediabox: PDRectangle, annotationPosition: AnnotationPosition,
                                        logoNeeded: Boolean, dynamicFooterPadding: Float): (Float, Float) = {

    // The logo sits in the bottom-right corner. The right side starts above its height and the
    // bottom side stops before its width.
    val logoWidth = if (logoNeeded) DrawingUtils.LOGO_WIDTH else 0
    val logoHeight = if (logoNeeded) DrawingUtils.LOGO_HEIGHT else 0

    annotationPosition match {
      // Starts above the footer: 30 + 35 + text height - 10, e.g. 67 for a text height of 12 on
      // A4.
      case AnnotationPosition.LEFT =>
        (minY(mediabox) + footerPadding + dynamicFooterPadding - 10.0f, //There's some extra margin used at the bottom
          maxY(mediabox))
      case AnnotationPosition.RIGHT =>
        (minY(mediabox) + logoHeight, maxY(mediabox) - pageNumberHeightPadding)
      case AnnotationPosition.TOP =>
        (minX(mediabox), maxX(mediabox) - pageNumberWidthPadding)
      case AnnotationPosition.BOTTOM =>
        (minX(mediabox), maxX(mediabox) - logoWidth)
    }

  }

  //Evenly distribute annotations along one side
  private def assignPositionsToAnnotations(annotations: (Seq[DrawableAnnotation], Seq[DrawableAnnotation]),
                                           mediabox: PDRectangle, annotationPositions: AnnotationPositions,
                                           logoNeeded: Boolean, xScale: Double, yScale: Double, dynamicFooterPadding: Float)
  : (Seq[((Double, Double), DrawableAnnotation)], Seq[((Double, Double), DrawableAnnotation)]) = {

    // The fixed coordinate of each side. Bottom boxes sit at the same lifted y at which the left
    // side starts.
    val (firstFixed, secondFixed) = annotationPositions match {
      case AnnotationPositions.LEFT_AND_RIGHT => (minX(mediabox), maxX(mediabox))
      case AnnotationPositions.TOP_AND_BOTTOM => (
        minY(mediabox) + footerPadding + dynamicFooterPadding - 10.0f, //There's some extra margin used at the bottom
        maxY(mediabox))
    }

    val (firstRange, secondRange) = annotationPositions match {
      case AnnotationPositions.LEFT_AND_RIGHT => (getStartAndStopCoordinate(mediabox, AnnotationPosition.LEFT, logoNeeded, dynamicFooterPadding), getStartAndStopCoordinate(mediabox, AnnotationPosition.RIGHT, logoNeeded, dynamicFooterPadding))
      case AnnotationPositions.TOP_AND_BOTTOM => (getStartAndStopCoordinate(mediabox, AnnotationPosition.BOTTOM, logoNeeded, dynamicFooterPadding), getStartAndStopCoordinate(mediabox, AnnotationPosition.TOP, logoNeeded, dynamicFooterPadding))
    }

    // One annotation can't take the generic path, where the gap divides by size - 1 = 0. One or
    // two annotations get the three-slot matching instead of being spread to both ends.
    val firstPositions = if (annotations._1.size > 2)
      assignPositionsToAnnotationsGeneric(annotations._1, firstRange._1, firstRange._2)
    else if (annotations._1.nonEmpty)
      assignPositionsToAnnotationsSmallAmount(annotations._1, firstRange._1, firstRange._2, annotationPositions, xScale, yScale)
    else Nil

    val secondPositions = if (annotations._2.size > 2)
      assignPositionsToAnnotationsGeneric(annotations._2, secondRange._1, secondRange._2)
    else if (annotations._2.nonEmpty)
      assignPositionsToAnnotationsSmallAmount(annotations._2, secondRange._1, secondRange._2, annotationPositions, xScale, yScale)
    else Nil

    (
      firstPositions.map(x => (adaptPosition(x._1, firstFixed, annotationPositions), x._2)),
      secondPositions.map(x => (adaptPosition(x._1, secondFixed, annotationPositions), x._2))
    )

  }

  //adapt position (x,y) based on where the annotation will be located (left, right, top or bottom)
  private def adaptPosition(variableCoordinate: Double, fixedCoordinate: Double, annotationPositions: AnnotationPositions): (Double, Double) = {
    annotationPositions match {
      case AnnotationPositions.LEFT_AND_RIGHT =>
        (fixedCoordinate, variableCoordinate)
      case AnnotationPositions.TOP_AND_BOTTOM => (variableCoordinate, fixedCoordinate)
    }
  }

  //Find equidistant positions over one side, and assign them in order
  private def assignPositionsToAnnotationsGeneric(annotations: Seq[DrawableAnnotation], startCoordinate: Double, stopCoordinate: Double) = {
    //determine equidistant positions
    val gapBetweenPositions = (stopCoordinate - startCoordinate) / (annotations.size - 1)
    val positions = (0 to annotations.size - 1).map(startCoordinate + gapBetweenPositions * _)

    // todo try to minimize the distance between the annotations and their boxes; do not just use the order of them

    // assign annotations to positions in their order
    positions.zip(annotations)
  }

  //Special treatment in case only 1 or 2 annotations on this side
  private def assignPositionsToAnnotationsSmallAmount(annotations: Seq[DrawableAnnotation], startCoordinate: Double, stopCoordinate: Double,
                                                      annotationPositions: AnnotationPositions, xScale: Double, yScale: Double): Seq[(Double, DrawableAnnotation)] = {
    //determine equidistant positions
    val gapBetweenPositions = (stopCoordinate - startCoordinate) / 2
    // Three candidate slots: start, middle and stop. Each chosen slot is removed, so two
    // annotations never share one, and earlier annotations in the sequence pick first.
    var positions = (0 to 2).map(startCoordinate + gapBetweenPositions * _)

    // assign annotations based on position on page
    annotations.map(annotation => {
      val annotationMiddle = AnnotationsUtil.getMiddle(annotation)
      // Top and bottom boxes line up along x and left and right boxes along y. The annotation
      // middle is scaled before comparing it with page coordinates.
      val position = if (annotationPositions == AnnotationPositions.TOP_AND_BOTTOM) {
        positions.minBy(position => Math.abs(annotationMiddle._1 * xScale - position))
      } else {
        positions.minBy(position => Math.abs(annotationMiddle._2 * yScale - position))
      }
      positions = positions.filter(_ != position)
      (position, annotation)
    })
  }

  /**
   * Half the font size is added as horizontal margin around the number.
   */
  private def marginInNumberBoxes(fontSize: Int): Double = {
    fontSize / 2.0
  }

  //Determine the largest font size for the numbers, taking into account maximumNumberFontSize and minimumNumberFontSize
  private def findBiggestFontSizeForAnnotationBoxes(annotations: (Seq[((Double, Double), DrawableAnnotation)],
    Seq[((Double, Double), DrawableAnnotation)]), annotationPositions: AnnotationPositions, mediabox: PDRectangle,
                                                     logoNeeded: Boolean, dynamicFooterPadding: Float) = {

    //The widest number decides the box width
    val biggestNumber = (annotations._1 ++ annotations._2).maxBy(_._2.getMessageNumber)._2.getMessageNumber.toString
    // The font's string width is in thousandths of a unit per point of font size, so dividing by
    // 1000 gives the width at size 1, to be multiplied by the font size.
    val stringWidthBiggestNumber = DrawingUtils.STANDARD_FONT.getStringWidth(biggestNumber) / 1000
    val maxBoxSize = maximumBoxSize(annotations, annotationPositions, mediabox, logoNeeded, dynamicFooterPadding)

    //Find the right font size
    var fontSize = maximumNumberFontSize + 1
    var sizePerBox = maxBoxSize + 1
    while (fontSize > minimumNumberFontSize && sizePerBox > maxBoxSize) {
      fontSize = fontSize - 1
      //Take into account that the text should have some horizontal margins
      sizePerBox = Math.max(stringWidthBiggestNumber * fontSize, DrawingUtils.pixelsToPoints(fontSize)) + marginInNumberBoxes(fontSize)
    }

    (fontSize, sizePerBox)
  }

  //Find maximum size of number box
  private def maximumBoxSize(annotations: (Seq[((Double, Double), DrawableAnnotation)],
    Seq[((Double, Double), DrawableAnnotation)]), annotationPositions: AnnotationPositions, mediabox: PDRectangle,
                             logoNeeded: Boolean, dynamicFooterPadding: Float): Double = {
    val (firstCoordinates, secondCoordinates) = annotationPositions match {
      case AnnotationPositions.LEFT_AND_RIGHT =>
        (getStartAndStopCoordinate(mediabox, AnnotationPosition.LEFT, logoNeeded, dynamicFooterPadding),
          getStartAndStopCoordinate(mediabox, AnnotationPosition.RIGHT, logoNeeded, dynamicFooterPadding))
      case AnnotationPositions.TOP_AND_BOTTOM =>
        (getStartAndStopCoordinate(mediabox, AnnotationPosition.BOTTOM, logoNeeded, dynamicFooterPadding),
          getStartAndStopCoordinate(mediabox, AnnotationPosition.TOP, logoNeeded, dynamicFooterPadding))
    }

    val firstSize = firstCoordinates._2 - firstCoordinates._1
    val secondSize = secondCoordinates._2 - secondCoordinates._1

    // The usable length of each side is shared among its boxes, and the tighter side decides. Max
    // with 1 avoids dividing by zero on an empty side. Example: spans 745 and 762 with 12 and 10
    // boxes give min(62.1, 76.2) - 2 = 60.1.
    Math.min(firstSize / Math.max(1.0, annotations._1.size), secondSize / Math.max(1.0, annotations._2.size)) - minimumMarginBetweenNumberBoxes
  }


}
