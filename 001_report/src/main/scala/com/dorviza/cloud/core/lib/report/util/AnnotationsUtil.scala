/*
 * Merges a flat list of annotation records into main annotations and computes their geometry for
 * the report. Review annotations are added to the states of the annotation they answer, replies
 * are added to their main annotation, and linked annotations are added to the annotation they link
 * to. The result is sorted by message number. makeFilteredAnnotationsPerPage runs this merge,
 * filters the merged annotations by user, review state and tag, and pairs each one with its page.
 * Merging writes into the Java lists held by the input objects, so those objects change. The
 * drawing and bounding-box methods read each shape's name and coordinate array to pick what to
 * draw or measure.
 */
package com.dorviza.cloud.core.lib.report.util

import com.dorviza.cloud.core.lib.report.annotation.{Annotation => ReportAnnotation, _}
import com.dorviza.cloud.core.lib.report.model.annotation._
import com.dorviza.cloud.core.lib.report.pagemakers.AnnotationOverviewPageMaker.NumberBoxDetails
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.immutable.Seq

object AnnotationsUtil {
  /**
   * Used only to record an unrecognised shape name just before the exception is thrown.
   */
  private val eskoLog = LoggerFactory.getLogger(this.getClass)

  def getRealAnnotations(sequence: Option[Seq[BaseAnnotation]]) : Seq[Annotation] = sequence match {
    case None => List.empty
    case Some(seq) => {

      // Reviews are merged before replies, so reviews on a reply are already in that reply's
      // states when the reply is added to its main annotation.
      val annotationsWithStates = addReviewAnnotationsToMainAnnotations(seq)

      val annotationsWithStatesAndReplies = addReplyAnnotationsToMainAnnotations(annotationsWithStates)

      annotationsWithStatesAndReplies.sortBy(_.messageNumber)

    }
  }

  private def addReviewAnnotationsToMainAnnotations(allAnnotations : Seq[BaseAnnotation]) : Seq[BaseAnnotation] = {

    val reviewAnnotations = allAnnotations.collect({ case el: ReviewAnnotation => el })

    if (reviewAnnotations.nonEmpty) {
      // Targets are looked up by name, with the last record kept if names repeat; a replyToId with
      // no matching name makes the map lookup throw.
      val annotationPerName = allAnnotations.map(el => el.name -> el).toMap
      val groupedAnnotations : Map[BaseAnnotation,Seq[ReviewAnnotation]] = reviewAnnotations.groupBy(r => annotationPerName(r.replyToId)).toMap

      // Only reviewable targets receive their reviews. A target of any other type is dropped from
      // the result, because the keySet filter below removes every target.
      val filledInAnnotations = groupedAnnotations.collect({
        case (k: ReviewableAnnotation, v : Seq[ReviewAnnotation]) => k match {
          case a: Annotation => a.states.addAll(v.asJava); a
          case rep : ReplyAnnotation => rep.states.addAll(v.asJava); rep
        }
      })
      (allAnnotations.filterNot(reviewAnnotations.toSet).filterNot(groupedAnnotations.keySet).filterNot(_.isInstanceOf[LinkedAnnotation]) ++ filledInAnnotations).toSeq
    } else {
      // With no reviews present, only reviewable records are kept.
      allAnnotations.collect({ case el: ReviewableAnnotation => el })
    }
  }

  private def addReplyAnnotationsToMainAnnotations(allAnnotations : Seq[BaseAnnotation]) : Seq[Annotation] = {

    val replyAnnotations = allAnnotations.collect({ case el: ReplyAnnotation => el })
    val linkedAnnotations = allAnnotations.collect({case el: LinkedAnnotation => el})

    // Built from the records as they are passed in. The same objects are filled in by addAll, so a
    // filled-in annotation and its entry here are one instance.
    val annotationPerName = allAnnotations.map(el => el.name -> el).toMap

    val annotationsWithRepliesfilledIn : Seq[Annotation] = if (replyAnnotations.nonEmpty) {
      val groupedAnnotations : Map[BaseAnnotation,Seq[ReplyAnnotation]] = replyAnnotations.groupBy(r => annotationPerName(r.replyToId)).toMap

      // A reply whose target is not an Annotation (for example another reply) is left out, because
      // that target is removed and not added back.
      val filledInAnnotations = groupedAnnotations.collect({case (k: Annotation,v) => k.replies.addAll(v.asJava); k})
      (allAnnotations.filterNot(replyAnnotations.toSet).filterNot(groupedAnnotations.keySet).collect({ case el : Annotation => el}) ++ filledInAnnotations).toSeq
    } else {
      allAnnotations.collect({ case el: Annotation => el})
    }

    if(linkedAnnotations.nonEmpty) {
      val filledInLinkedAnnotations =
        linkedAnnotations.groupBy(l => annotationPerName(l.linkedTo)).toMap
          .collect({case (k: Annotation, v) => k.linkedAnnotations.addAll(v.asJava); k})
      // Link targets are replaced by name rather than by identity, so an annotation filled in
      // above keeps just one copy in the result.
      val filledInNames = filledInLinkedAnnotations.map(a => a.name).to[Seq]
      (annotationsWithRepliesfilledIn.filterNot(a => filledInNames.contains(a.name)) ++ filledInLinkedAnnotations).toSeq
    } else {
      annotationsWithRepliesfilledIn
    }
  }

  def makeFilteredAnnotationsPerPage(allAnnotations: Seq[BaseAnnotation], filterInfo : AnnotationFilterInfo) : Seq[(Int, Annotation)] = {

    // Computed from the unmerged records so that replies, which are gone after merging, can still
    // be turned into their target's message number.
    val messageNumberPerId = allAnnotations.view.map(el => el.name -> el.messageNumber).toMap

    val optionAnnotations : Option[Seq[BaseAnnotation]] = if(allAnnotations.isEmpty) None else Some(allAnnotations.toSeq)

    val realAnnotations = getRealAnnotations(optionAnnotations)

    // Pairs each passing annotation with its page number; several annotations can share one page.
    realAnnotations.filter(annot => annotationCanPassThroughFilter(annot, filterInfo, messageNumberPerId, realAnnotations)).map(a => (a.page, a))
  }

  def annotationCanPassThroughFilter(annotation: ReviewableAnnotation, filterInfo: AnnotationFilterInfo, messageNumberPerId: Map[String, String], allAnnotations: Seq[BaseAnnotation]): Boolean = {

    val annotationToTest : Annotation = annotation match {
      case el: Annotation => el
      // A reply is judged by its main annotation. The reply's replyToId gives the target's message
      // number, and the first merged annotation with that number is used.
      case el: ReplyAnnotation => {
        val originalAnnotationMessageNumber = messageNumberPerId(el.replyToId)
        val originalAnnotation = allAnnotations.filter(o => o.messageNumber == originalAnnotationMessageNumber).head
        originalAnnotation.asInstanceOf[Annotation]
      }
    }

    var states = Set.empty[ReviewState]
    // The main author counts as involved even when no review or reply adds another user.
    var usernames = Set(annotationToTest.userName)

    //get all involved states and usernames from the base annotation
    annotationToTest.states.asScala.foreach(el => {states += el.state; usernames += el.userName})

    //get all involved states and usernames from the replies
    annotationToTest.replies.asScala.foreach(el => {
      usernames += el.userName
      el.states.asScala.foreach(e => {states += e.state; usernames += e.userName})
    })

    val isOKForUserNameFilter = filterInfo.userNameFilterType match {
      // must_contain passes if any involved user is in the filter values, so an empty list fails;
      // may_not_contain passes only if none is. Example: users {ann, bob} with values [bob] pass
      // must_contain and fail may_not_contain.
      case StateFilterType.must_contain => usernames.exists(filterInfo.userNameFilterValues.contains)
      case StateFilterType.may_not_contain => !usernames.exists(filterInfo.userNameFilterValues.contains)
    }

    val isOKForStateFilter = filterInfo.stateFilterType match {
      case StateFilterType.must_contain => states.exists(filterInfo.stateFilterValues.contains)
      case StateFilterType.may_not_contain => !states.exists(filterInfo.stateFilterValues.contains)
    }

    // Adds the tag to the annotation itself. Because this runs before the tag test, an annotation
    // without "Internal" matches a filter on "External".
    if (!annotationToTest.tags.contains("Internal")) {
      annotationToTest.tags.add("External")
    }

    // An empty tag filter passes every annotation; otherwise at least one filter tag must be among
    // the annotation's tags.
    val isOKForTagsFilter = if(!filterInfo.tags.isEmpty) filterInfo.tags.asScala.exists(annotationToTest.tags.asScala.contains) else true

    isOKForUserNameFilter && isOKForStateFilter && isOKForTagsFilter
  }

  def draw(annotation: DrawableAnnotation, drawingUtils: DrawingUtils, imageRect: PDRectangle, contents: PDPageContentStream, customShape: Option[Any] = None, numberBoxDetails: Option[NumberBoxDetails] = None): Unit = {
    Option(annotation.getAnnotationGraphicInfo) match {
      case None =>
        throw NoGraphicInfoForAnnotationException
      case Some(graphicInfo) => {
        // A custom shape replaces the stored coordinates but is still interpreted by the stored
        // shape name.
        val shapeToDraw = customShape.getOrElse(graphicInfo.shape)
        if (graphicInfo.shapeName == AnnotationUtils.INK) {
          // Ink shapes are arrays of points, one [x, y] pair per point of the polyline.
          drawingUtils.drawFreehandAnnotation(contents, imageRect, shapeToDraw.asInstanceOf[Array[Array[Double]]], annotation.getColor, annotation.getMessageNumber, numberBoxDetails)
        } else {
          shapeToDraw match {
            // Square, circle and highlight use two corners x1, y1, x2, y2. Text uses only the
            // point x, y and also passes the graphic info's doc. A name that has no case here for
            // its array type throws a MatchError.
            case ds: Array[Double] => graphicInfo.shapeName match {
              case AnnotationUtils.SQUARE => drawingUtils.drawSquareAnnotation(contents, imageRect, ds(0), ds(1), ds(2), ds(3), annotation.getColor, annotation.getMessageNumber, numberBoxDetails)
              case AnnotationUtils.CIRCLE => drawingUtils.drawCircleAnnotation(contents, imageRect, ds(0), ds(1), ds(2), ds(3), annotation.getColor, annotation.getMessageNumber, numberBoxDetails)
              case AnnotationUtils.HIGHLIGHT => drawingUtils.drawHighlightAnnotation(contents, imageRect, ds(0), ds(1), ds(2), ds(3), annotation.getColor, annotation.getMessageNumber, numberBoxDetails)
              case AnnotationUtils.TEXT => drawingUtils.drawTextAnnotation(contents, imageRect, ds(0), ds(1), annotation.getMessageNumber, graphicInfo.doc, annotation.getColor, numberBoxDetails)
            }
            case ds: Array[Array[Double]] => graphicInfo.shapeName match {
              // Line and arrow are drawn from the first two points only.
              case AnnotationUtils.LINE => drawingUtils.drawLineAnnotation(contents, imageRect, ds(0)(0), ds(0)(1), ds(1)(0), ds(1)(1), annotation.getColor, annotation.getMessageNumber, numberBoxDetails)
              case AnnotationUtils.ARROW => drawingUtils.drawArrowAnnotation(contents, imageRect, ds(0)(0), ds(0)(1), ds(1)(0), ds(1)(1), annotation.getColor, annotation.getMessageNumber, numberBoxDetails)
            }
          }
        }
      }
    }
  }

  def getAnnotationCoordinatesToCutFromImage(annotation: DrawableAnnotation): ((Double, Double), (Double, Double)) = {
    val (point1, point2) = getBoundingBoxCoordinates(annotation)
    BoundingBoxUtil.addMargin(point1, point2)
  }

  def getBoundingBoxCoordinates(annotation: DrawableAnnotation) : ((Double, Double), (Double, Double)) = {
    Option(annotation.getAnnotationGraphicInfo) match {
      case None => {
        throw NoGraphicInfoForAnnotationException
      }
      case Some(graphicInfo) => {
        graphicInfo match {
          // for square, highlight and circle, the shape holds two opposite corners:
          // x1,y1,x2,y2
          case gI if gI.shapeName == AnnotationUtils.SQUARE || gI.shapeName == AnnotationUtils.CIRCLE || gI.shapeName == AnnotationUtils.HIGHLIGHT => {
            val arr = gI.shape.asInstanceOf[Array[Double]]
            // Example: shape (5, 8, 2, 3) gives width 3 and height 5, lower-left (2, 3) and
            // upper-right (5, 8), whichever corner was stored first.
            val width = Math.abs(arr(0) - arr(2))
            val height = Math.abs(arr(1) - arr(3))
            val lowerLeftX = Math.min(arr(0), arr(2))
            val lowerLeftY = Math.min(arr(1), arr(3))

            ((lowerLeftX, lowerLeftY), ((lowerLeftX + width), (lowerLeftY + height)))
          }
          // for note, the shape holds a single point x,y; the box spans the note margin around it
          case gI if gI.shapeName == AnnotationUtils.TEXT => {
            val arr = gI.shape.asInstanceOf[Array[Double]]
            ((arr(0) - ReportAnnotation.noteMargin,arr(1) - ReportAnnotation.noteMargin),(arr(0) + ReportAnnotation.noteMargin,arr(1) + ReportAnnotation.noteMargin))
          }
          // for line and arrow, the shape holds the two ending points:
          // xcoord1st,ycoord1st/xcoord2nd,ycoord2nd
          case gI if gI.shapeName == AnnotationUtils.LINE || gI.shapeName == AnnotationUtils.ARROW => {
            val points = gI.shape.asInstanceOf[Array[Array[Double]]]
            val width = Math.abs(points(0)(0) - points(1)(0))
            val height = Math.abs(points(0)(1) - points(1)(1))
            val lowerLeftX = Math.min(points(0)(0), points(1)(0))
            val lowerLeftY = Math.min(points(0)(1), points(1)(1))

            ((lowerLeftX, lowerLeftY), ((lowerLeftX + width), (lowerLeftY + height)))
          }
          // for freehand drawing, all coordinates of the polyline are stored:
          case gI if gI.shapeName == AnnotationUtils.INK => {
            val coordinates = gI.shape.asInstanceOf[Array[Array[Double]]]
            // Starts from the first point, so an empty ink array throws here; the loop then widens
            // the box over the remaining points.
            var minX = coordinates(0)(0)
            var maxX = coordinates(0)(0)
            var minY = coordinates(0)(1)
            var maxY = coordinates(0)(1)
            coordinates.tail.foreach(seq => {
              val x = seq(0)
              val y = seq(1)

              minX = math.min(minX, x)
              minY = math.min(minY, y)
              maxX = math.max(maxX, x)
              maxY = math.max(maxY, y)
            })
            ((minX, minY), (maxX, maxY))
          }
          // Shape names not covered above are logged with their stack trace and rethrown.
          case gI => {
            val e = new AnnotationNotRecognizedException(gI.shapeName)
            eskoLog.error(e.getMessage, e)
            throw e
          }
        }
      }
    }
  }

  def getMiddle(annotation: DrawableAnnotation) : (Double, Double) = {
    val boundingBoxCoordinates = getBoundingBoxCoordinates(annotation)
    // Centre of the bounding box; for the box (2, 3)–(5, 8) this gives (3.5, 5.5).
    val x = (boundingBoxCoordinates._2._1 - boundingBoxCoordinates._1._1) / 2 + boundingBoxCoordinates._1._1
    val y = (boundingBoxCoordinates._2._2 - boundingBoxCoordinates._1._2) / 2 + boundingBoxCoordinates._1._2

    (x, y)
  }
}
