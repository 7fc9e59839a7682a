/*
 * Converts between the pixel, point, millimetre and inch units used by report pages, and holds the
 * shared colours, font sizes and logo limits. It also draws common page elements: the logo, page
 * numbers and contrast-aware text colours. The companion class turns annotation coordinates, given
 * in pixels and scaled by xScale and yScale, into PDF points inside an image rectangle and draws
 * each shape on a PDPageContentStream. When NumberBoxDetails is present, every shape drawer
 * finishes in addNumberAndLine. That method draws a numbered box and a leader line from the box
 * edge to the point that getIntersectionPointAtAnnotation finds on the shape.
 */
package com.dorviza.cloud.core.lib.report.util

import java.awt.Color

import com.dorviza.cloud.core.lib.report.pagemakers.AnnotationOverviewPageMaker.NumberBoxDetails
import com.dorviza.cloud.core.lib.report.util.AnnotationUtils._
import org.apache.commons.io.IOUtils
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.slf4j.LoggerFactory

object DrawingUtils {

	// Pixels are measured at 96dpi
	// PDFBox uses units of 1/72'th of an inch

	val pointsPerPixel: Double = 0.75

	/**
	 * Multiplies by 0.75, so a 200 px distance becomes 150 pt.
	 */
	def pixelsToPoints(pixels: Double): Double = {
		pixels * pointsPerPixel
	}

	def pointsToPixels(points: Double): Double = {
		points / pointsPerPixel
	}

	val pointsPerMm: Double = 0.35277777777777775

	def mmToPoints(mm: Double): Double = {
		mm * pointsPerMm
	}

	def pointsToMm(points: Double): Double = {
		points / pointsPerMm
	}

	val inchesPerMm: Double = 0.03937007874015748

	def mmToInches(mm: Double): Double = {
		mm * inchesPerMm
	}

	def inchesToMm(inch: Double): Double = {
		inch / inchesPerMm
	}

	val pointsPerInch: Double = 1 / inchesPerMm * pointsPerMm

	def inchesToPoints(inches: Double): Double = {
		inches * pointsPerInch
	}

	def pointsToInches(points: Double): Double = {
		points / pointsPerInch
	}

	val ESKO_LIME = new Color(166, 192, 68)

	val ESKO_GRAPHITE = new Color(68, 75, 83)

	val STANDARD_FONT = PDType1Font.HELVETICA_BOLD
	val STANDARD_PRIMARY_COLOR = ESKO_GRAPHITE
	val STANDARD_SECONDARY_COLOR = ESKO_LIME

	val TEXT_COLOR = new Color(50, 50, 50)
	val TABLE_BACKGROUND_COLOR = new Color(220, 220, 220)
	val TABLE_HEADER_BACKGROUND_COLOR = new Color(105, 105, 105)
	val TABLE_SPECIAL_ROW_BACKGROUND_COLOR = new Color(192, 192, 192)
	val TABLE_HEADER_TEXT_COLOR = Color.WHITE
	val TABLE_BORDER_COLOR = new Color(222, 222, 222)
	val TABLE_PRIMARY_BORDER_COLOR = new Color(105, 105, 105)
	val TABLE_SECONDARY_BORDER_COLOR = new Color(222, 222, 222)

	val TABLE_FONT_SIZE: Int = 12
	val TABLE_HEADER_FONT_SIZE: Int = 14
	val TITLE_FONT_SIZE: Int = 16
	val NUMBER_FONT_SIZE: Int = 22
	val LOGOSIZE: Int = 0
	val LOGO_WIDTH: Int = 168
	val LOGO_HEIGHT: Int = 84

	val HIGHLIGHT_ALPHA = 0.4f

	/**
	 * Writes only the red, green and blue channels as two lowercase hex digits each and drops
	 * alpha, so Color(166, 192, 68) gives "#a6c044".
	 */
	def colorToHex(color: Color): String = {
		val r = color.getRed
		val g = color.getGreen
		val b = color.getBlue
		f"#$r%02x$g%02x$b%02x"
	}

	/**
	 * Uses decimal (base 1000) units. For example, 1500000 bytes gives exponent 2 and divisor 1e6,
	 * so the result is "1.5 MB". Values below 1000, including negative ones, stay at exponent 0
	 * and are shown in B. Long.MaxValue only reaches EB, so the units index stays in range.
	 */
	def humanReadableSize(bytes: Long): String = {
		val units = Vector("B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")
		val base = 1000
		// Counts how many times the value can be divided by the base before it drops below it;
		// each step uses integer division.
		def getExponent(curBytes: Long, baseValue: Int, curExponent: Int = 0): Int = {
			if (curBytes < baseValue) {
				curExponent
			} else {
				val newExponent = 1 + curExponent
				getExponent(curBytes / baseValue, baseValue, newExponent)
			}
		}
		val exponent = getExponent(bytes, base)
		val divisor = Math.pow(base, exponent)
		val unitString = units(exponent)
		f"${bytes / divisor}%.1f $unitString"
	}

	/**
	 * Shrinks an image to fit within LOGO_WIDTH x LOGO_HEIGHT while keeping its aspect ratio, and
	 * never enlarges a smaller one. The larger of the two ratios decides which side is pinned. For
	 * example, a 336x84 image has horRatio 2 and verRatio 1, so it becomes (168, 42). Both the
	 * division and toInt truncate.
	 */
	def getLogoWidthAndHeight(image: PDImageXObject): (Int, Int) = {
		val verRatio: Float = image.getHeight.toFloat / LOGO_HEIGHT.toFloat
		val horRatio: Float = image.getWidth.toFloat / LOGO_WIDTH.toFloat
		if (verRatio > 1 || horRatio > 1) {
			if (horRatio > verRatio) {
				(LOGO_WIDTH, (image.getHeight / horRatio).toInt)
			} else {
				((image.getWidth / verRatio).toInt, LOGO_HEIGHT)
			}
		} else {
			(image.getWidth, image.getHeight)
		}
	}

	/**
	 * Right-aligns the scaled logo 10 pt inside the right edge of imageRect, because LOGO_WIDTH
	 * minus differenceWidth cancels to the logo width. The logo is centred vertically in the
	 * 84-high slot. A white filled rectangle is painted first, so transparent parts of the image
	 * show white. Save and restore keep the white colours from leaking into later drawing.
	 */
	def drawLogo(doc: PDDocument, contents: PDPageContentStream, imageRect: PDRectangle, image: PDImageXObject): Unit = {
		contents.saveGraphicsState()
		val (logoWidth, logoHeight) = getLogoWidthAndHeight(image)
		val differenceWidth =  LOGO_WIDTH.toFloat - logoWidth.toFloat
		val differenceHeight = LOGO_HEIGHT.toFloat - logoHeight.toFloat
		val padding = 10.0f
		val startX = imageRect.getUpperRightX - LOGO_WIDTH + differenceWidth - padding
		// -LOGO_HEIGHT / 50 is integer division, so it evaluates to -1 before the float
		// half-difference is added.
		val startY = -LOGO_HEIGHT / 50 + differenceHeight / 2
		contents.addRect(startX, startY, logoWidth, logoHeight)
		contents.setStrokingColor(Color.white)
		contents.setNonStrokingColor(Color.white)
		contents.fillAndStroke()
		contents.drawImage(image, startX, startY, logoWidth, logoHeight)
		contents.restoreGraphicsState()
	}

	/**
	 * Both are lazy, so each resource is read into bytes once on first use and then shared by
	 * every later caller.
	 */
	lazy val textBalloon = IOUtils.toByteArray(getClass.getResource("/images/textBalloon.png"))
	lazy val noThumbnail = IOUtils.toByteArray(getClass.getResource("/images/no_thumbnail.png"))

	val maxPortraitTextLength = 540.08f
	val maxLandscapeTextLength = 793.98f
	val maxPortraitTextLengthLogoPadding = 380.0f
	val maxLandscapeTextLengthLogoPadding = 610.0f

	val maxTitleFontSize: Int = 20
	val minTitleFontSize: Int = 10

	val maxFolderFontSize = 15
	val minFolderFontSize = 5

	val maxSiteFontSize = 15
	val minSiteFontSize = 5

	val maxDocumentLinkFontSize = 10
	val minDocumentLinkFontSize = 10

	val log = LoggerFactory.getLogger(getClass)

	/**
	 * Right-aligns "n/total" 20 pt from the right and top edges of the media box. The stream is
	 * not saved or restored here, so the text colour and font stay set for whatever is drawn next.
	 */
	def drawPageNumber(contents: PDPageContentStream, page: PDPage, pageNumber: Int, totalPages: Int): Unit = {
		contents.setNonStrokingColor(TEXT_COLOR)
		contents.setFont(STANDARD_FONT, 10)
		contents.beginText()
		val str = s"$pageNumber/$totalPages"
		// Font widths are in thousandths of an em, so dividing by 1000 and multiplying by the size
		// 10 gives the width in points.
		val stringWidth = STANDARD_FONT.getStringWidth(str) / 1000 * 10
		val margin = 20.0f
		contents.newLineAtOffset(page.getMediaBox.getWidth - margin - stringWidth, page.getMediaBox.getUpperRightY - margin)
		contents.showText(str)
		contents.endText()

	}

	/**
	 * Weights the channels by perceived brightness and picks black text above 150 and white
	 * otherwise. For example, (220, 220, 220) scores 220 and gets black, while (105, 105, 105)
	 * scores 105 and gets white.
	 */
	def getFontColorForBackgroundColor(color: Color): Color = {
		if ((color.getRed * 0.299 + color.getGreen * 0.587 + color.getBlue * 0.114) > 150) Color.BLACK else Color.WHITE
	}
}

class DrawingUtils(xScale: Double, yScale: Double, mediaWidth: Double, mediaHeight: Double) {

	import DrawingUtils._
	val mid: (Double, Double) = (mediaWidth / 2, mediaHeight / 2)

	val offset = 100.0
	val edgeLeft =  offset
	val edgeBottom = offset
	val edgeRight = mediaWidth - offset
	val edgeTop = mediaHeight - offset

	var usedPositions: Seq[(Double, Double)] = Seq()

	val log = LoggerFactory.getLogger(DrawingUtils.getClass)

	/**
	 * Chooses where the leader line touches the annotation. Square and circle shapes must be (x,
	 * y, width, height) tuples. INK must be (imageRect, xScale, yScale, path), whose scales shadow
	 * the class fields. Any other tuple shape throws a MatchError. Other shape types, such as TEXT
	 * and LINE, use midObject itself.
	 */
	def getIntersectionPointAtAnnotation(numberAnchor: (Double, Double), midObject: (Double, Double), shapeType: String, shape: Any): (Double, Double) = {

		shapeType match {
			case SQUARE =>
				shape match {
					case (x: Double, y: Double, width: Double, height: Double) =>
						// Geometry gets the segment from the number anchor to the shape centre,
						// and getClosestPointTo picks among the returned points relative to the
						// anchor.
						val lineRectIntersection = Geometry.lineRectInterSection(numberAnchor, midObject, x, y, width, height)
						Geometry.getClosestPointTo(lineRectIntersection, numberAnchor)
				}
			case CIRCLE =>
				shape match {
					case (x: Double, y: Double, width: Double, height: Double) =>
						// The oval is given by its centre and its two half-axes, which are derived
						// from the bounding box.
						val intersections = Geometry.lineOvalInterSection(numberAnchor, midObject, (x + width / 2, y + height / 2), width / 2, height / 2)
						Geometry.getClosestPointTo(intersections, numberAnchor)
				}
			case INK =>
				shape match {
					case (imageRect: PDRectangle, xScale: Double, yScale: Double, path: Array[Array[Double]]) =>
						val intersections = Geometry.lineFreehandIntersection(numberAnchor, midObject, path, imageRect, xScale, yScale)
						Geometry.getClosestPointTo(intersections, numberAnchor)
				}
			case _ =>
				midObject
		}
	}

	/**
	 * The box is drawn first, then the number, then the leader line. The line runs from the
	 * annotation point to the box edge point chosen closest to it, so it does not cross the
	 * number. The graphics state is saved around all three, so the caller's colours and line width
	 * survive.
	 */
	def addNumberAndLine(content: PDPageContentStream, middleOfBox: (Double, Double), number: String, middleOfAnnotation: (Double, Double),
	                     shapeType: String, shape: Any, color: Color, fontSize: Int, totalBoxSize: Double): Unit = {
		content.saveGraphicsState()

		// middleOfBox is the centre, so the lower-left corner is half the box size back on both
		// axes.
		val (startXBox, startYBox) = (middleOfBox._1 - totalBoxSize / 2, middleOfBox._2 - totalBoxSize / 2)

		content.setStrokingColor(Color.BLACK)
		content.setNonStrokingColor(color)
		content.setLineWidth(0.5f)
		content.addRect(startXBox.toFloat, startYBox.toFloat, totalBoxSize.toFloat, totalBoxSize.toFloat)
		content.fillAndStroke()

		val numberLength = DrawingUtils.STANDARD_FONT.getStringWidth(number) / 1000 * fontSize
		val startXText = middleOfBox._1 - numberLength / 2
		// fontSize / 2 is integer division. For size 22 the baseline sits pixelsToPoints(11) =
		// 8.25 pt below the centre.
		val startYText = middleOfBox._2 - pixelsToPoints(fontSize / 2)
		// The text colour follows the fill, so the number stays readable on both light and dark
		// annotation colours.
		content.setNonStrokingColor(getFontColorForBackgroundColor(color))
		content.setFont(STANDARD_FONT, fontSize)
		content.beginText()
		content.newLineAtOffset(startXText.toFloat, startYText.toFloat)
		content.showText(number)
		content.endText()

		val intersectionAnnotation = getIntersectionPointAtAnnotation(middleOfBox, middleOfAnnotation, shapeType, shape)
		val intersectionsBox = Geometry.lineRectInterSection(middleOfBox, middleOfAnnotation, startXBox, startYBox, totalBoxSize, totalBoxSize)
		val intersectionBox = Geometry.getClosestPointTo(intersectionsBox, intersectionAnnotation)
		content.setLineWidth(0.5f)
		content.moveTo(intersectionAnnotation._1.toFloat, intersectionAnnotation._2.toFloat)
		content.lineTo(intersectionBox._1.toFloat, intersectionBox._2.toFloat)
		content.stroke()

		content.restoreGraphicsState()

	}

	/**
	 * Decodes the balloon image from the cached bytes on each call and draws it at a quarter of
	 * its pixel size. The leader line targets (realX, realY + height / 4), which is the top-left
	 * corner of the drawn balloon. TEXT with a null shape makes the line end exactly there.
	 */
	def drawTextAnnotation(content: PDPageContentStream, imageRect: PDRectangle, x: Double, y: Double, number: String, doc: PDDocument, color: Color, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		content.saveGraphicsState()
		val textBalloonImg = PDImageXObject.createFromByteArray(doc, DrawingUtils.textBalloon, "textBalloon")
		val realX = imageRect.getLowerLeftX + DrawingUtils.pixelsToPoints(x * xScale)
		val realY = imageRect.getLowerLeftY + DrawingUtils.pixelsToPoints(y * yScale) - textBalloonImg.getHeight / 4 // minus textBalloonImg.getHeight / 4 --> (X, Y) = bottom left point of balloon instead of the pinpoint
		content.drawImage(textBalloonImg, realX.toFloat, realY.toFloat, textBalloonImg.getWidth.toFloat / 4, textBalloonImg.getHeight.toFloat / 4)

		// number and line
		numberBoxDetails.foreach(nbd => addNumberAndLine(content, nbd.middleOfBox, number, (realX, realY + textBalloonImg.getHeight / 4), TEXT, null, color, nbd.fontSize, nbd.totalBoxSize))
		content.restoreGraphicsState()
	}

	/**
	 * Strokes the outline only, with no fill. The leader line is aimed at the rectangle centre and
	 * clipped to its border through the SQUARE case.
	 */
	def drawRect(content: PDPageContentStream, x: Double, y: Double, width: Double, height: Double, color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]) {
		content.saveGraphicsState()
		content.addRect(x.toFloat, y.toFloat, width.toFloat, height.toFloat)
		content.setStrokingColor(color)
		content.stroke()

		// number and line
		numberBoxDetails.foreach(nbd => addNumberAndLine(content, nbd.middleOfBox, number, (x + width / 2, y + height / 2), SQUARE, (x, y, width, height), color, nbd.fontSize, nbd.totalBoxSize))
		content.restoreGraphicsState()
	}

	/**
	 * x and y are offsets from rect's lower-left corner, so the result lands inside that rectangle
	 * on the page.
	 */
	def drawRectRelativeToRect(content: PDPageContentStream, x: Double, y: Double, width: Double, height: Double, color: Color, rect: PDRectangle, number: String, numberBoxDetails: Option[NumberBoxDetails]) {
		drawRect(content, rect.getLowerLeftX + x, rect.getLowerLeftY + y, width, height, color, number, numberBoxDetails)
	}

	/**
	 * The alpha applies only to the fill (non-stroking), so the outline stays opaque.
	 */
	def drawSemiTransparentRect(content: PDPageContentStream, x: Double, y: Double, width: Double, height: Double, color: Color, fillColor: Color, alpha: Double, number: String, numberBoxDetails: Option[NumberBoxDetails]) {
		content.saveGraphicsState()
		content.addRect(x.toFloat, y.toFloat, width.toFloat, height.toFloat)
		content.setStrokingColor(color)
		content.setNonStrokingColor(fillColor)
		val extendedGraphicsState = new PDExtendedGraphicsState()
		extendedGraphicsState.setNonStrokingAlphaConstant(alpha.toFloat)
		content.setGraphicsStateParameters(extendedGraphicsState)
		content.fillAndStroke()
		// Alpha is reset to 1 before the number box is drawn. addNumberAndLine saves the current
		// state and would otherwise inherit the translucent fill.
		val opaqueGraphicsState = new PDExtendedGraphicsState()
		opaqueGraphicsState.setNonStrokingAlphaConstant(1.0f)
		content.setGraphicsStateParameters(opaqueGraphicsState)

		// number and line
		numberBoxDetails.foreach(nbd => addNumberAndLine(content, nbd.middleOfBox, number, (x + width / 2, y + height / 2), SQUARE, (x, y, width, height), color, nbd.fontSize, nbd.totalBoxSize))
		content.restoreGraphicsState()
	}

	def drawSemiTransparentRectRelativeToRect(content: PDPageContentStream, x: Double, y: Double, width: Double, height: Double, color: Color, fillColor: Color, alpha: Double, rect: PDRectangle, number: String, numberBoxDetails: Option[NumberBoxDetails]) {
		drawSemiTransparentRect(content, rect.getLowerLeftX + x, rect.getLowerLeftY + y, width, height, color, fillColor, alpha, number, numberBoxDetails)
	}

	/**
	 * Builds the ellipse from four cubic Bézier quarters that start at the left middle and run
	 * through the bottom, right and top back to the start. Each control point sits k times the
	 * half-axis from its end point.
	 */
	def drawEllipseInRect(content: PDPageContentStream, x: Double, y: Double, width: Double, height: Double, color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		val k: Float = 0.5522848f // control point factor for approximating quarter ellipses with bezier curves
		val ox = (width / 2) * k
		val oy = (height / 2) * k
		val xe = x + width
		val ye = y + height
		val xm = x + width / 2
		val ym = y + height / 2
		content.saveGraphicsState()
		content.moveTo(x.toFloat, ym.toFloat)
		content.curveTo(x.toFloat, (ym - oy).toFloat, (xm - ox).toFloat, y.toFloat, xm.toFloat, y.toFloat)
		content.curveTo((xm + ox).toFloat, y.toFloat, xe.toFloat, (ym - oy).toFloat, xe.toFloat, ym.toFloat)
		content.curveTo(xe.toFloat, (ym + oy).toFloat, (xm + ox).toFloat, ye.toFloat, xm.toFloat, ye.toFloat)
		content.curveTo((xm - ox).toFloat, ye.toFloat, x.toFloat, (ym + oy).toFloat, x.toFloat, ym.toFloat)

		content.setStrokingColor(color)
		content.stroke()
		content.restoreGraphicsState()

		// number and line
		numberBoxDetails.foreach(nbd => addNumberAndLine(content, nbd.middleOfBox, number, (x + width / 2, y + height / 2), CIRCLE, (x, y, width, height), color, nbd.fontSize, nbd.totalBoxSize))
	}

	/**
	 * x and y are offsets from rect's lower-left corner.
	 */
	def drawEllipseRelativeToRect(content: PDPageContentStream, x: Double, y: Double, width: Double, height: Double, color: Color, rect: PDRectangle, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		drawEllipseInRect(content, rect.getLowerLeftX + x, rect.getLowerLeftY + y, width, height, color, number, numberBoxDetails)
	}

	/**
	 * The LINE shape type makes the leader line end at the segment midpoint, offset by rect like
	 * the endpoints.
	 */
	def drawLineRelativeToRect(content: PDPageContentStream, x1: Double, y1: Double, x2: Double, y2: Double, color: Color, rect: PDRectangle, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		content.saveGraphicsState()
		content.moveTo((rect.getLowerLeftX + x1).toFloat, (rect.getLowerLeftY + y1).toFloat)
		content.lineTo((rect.getLowerLeftX + x2).toFloat, (rect.getLowerLeftY + y2).toFloat)
		content.setStrokingColor(color)
		content.stroke()
		content.restoreGraphicsState()

		// number and line
		numberBoxDetails.foreach(nbd => addNumberAndLine(content, nbd.middleOfBox, number, (rect.getLowerLeftX + (x1 + x2) / 2, rect.getLowerLeftY + (y1 + y2) / 2), LINE, null, color, nbd.fontSize, nbd.totalBoxSize))
	}

	/**
	 * The tip is at (x2, y2). Each wing is 5 units back along the line and 5 units sideways. For
	 * example, (0,0)→(10,0) gives the unit (1,0) and wings at (5,5) and (5,-5). If both ends are
	 * equal, length is 0, and the unit vector and wing coordinates become NaN.
	 */
	def drawArrow(content: PDPageContentStream, x1: Double, y1: Double, x2: Double, y2: Double, color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		val arrowSize = 5
		val dx = x2 - x1
		val dy = y2 - y1
		val length = Math.sqrt(dx * dx + dy * dy)
		val unitDx = dx / length
		val unitDy = dy / length

		// Adding the rotated unit vector gives one side of the line; wing2 subtracts it to get the
		// mirror side.
		val wing1Y = y2 - unitDy * arrowSize + unitDx * arrowSize
		val wing1X = x2 - unitDx * arrowSize - unitDy * arrowSize

		val wing2Y = y2 - unitDy * arrowSize - unitDx * arrowSize
		val wing2X = x2 - unitDx * arrowSize + unitDy * arrowSize

		content.saveGraphicsState()
		content.moveTo(wing1X.toFloat, wing1Y.toFloat)
		content.lineTo(x2.toFloat, y2.toFloat)
		content.lineTo(wing2X.toFloat, wing2Y.toFloat)
		content.moveTo(x2.toFloat, y2.toFloat)
		content.lineTo(x1.toFloat, y1.toFloat)
		content.setStrokingColor(color)
		content.stroke()
		content.restoreGraphicsState()

		// number and line
		numberBoxDetails.foreach(nbd => addNumberAndLine(content, nbd.middleOfBox, number, ((x1 + x2) / 2, (y1 + y2) / 2), LINE, null, color, nbd.fontSize, nbd.totalBoxSize))
	}

	/**
	 * Uses min and abs so either drag direction gives the same box. For example, x1=100, x2=40 and
	 * xScale=2 give width 0.75*60*2=90 and lowerLeftX 0.75*40*2=60.
	 */
	def drawSquareAnnotation(content: PDPageContentStream, imageRect: PDRectangle, x1: Double, y1: Double, x2: Double, y2: Double, color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		val width = pixelsToPoints(math.abs(x2 - x1) * xScale)
		val height = pixelsToPoints(math.abs(y2 - y1) * yScale)
		val lowerLeftX = pixelsToPoints(math.min(x1, x2) * xScale)
		val lowerLeftY = pixelsToPoints(math.min(y1, y2) * yScale)
		drawRectRelativeToRect(content, lowerLeftX, lowerLeftY, width, height, color, imageRect, number, numberBoxDetails)
	}

	def drawCircleAnnotation(content: PDPageContentStream, imageRect: PDRectangle, x1: Double, y1: Double, x2: Double, y2: Double, color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		val width = pixelsToPoints(math.abs(x2 - x1) * xScale)
		val height = pixelsToPoints(math.abs(y2 - y1) * yScale)
		val lowerLeftX = pixelsToPoints(math.min(x1, x2) * xScale)
		val lowerLeftY = pixelsToPoints(math.min(y1, y2) * yScale)
		drawEllipseRelativeToRect(content, lowerLeftX, lowerLeftY, width, height, color, imageRect, number, numberBoxDetails)
	}

	/**
	 * The endpoints are not reordered, so the direction of the original segment is kept.
	 */
	def drawLineAnnotation(content: PDPageContentStream, imageRect: PDRectangle, x1: Double, y1: Double, x2: Double, y2: Double, color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		drawLineRelativeToRect(content, pixelsToPoints(x1) * xScale, pixelsToPoints(y1) * yScale, pixelsToPoints(x2) * xScale, pixelsToPoints(y2) * yScale, color, imageRect, number, numberBoxDetails)
	}

	/**
	 * Endpoint order decides where the head goes: (x2, y2) becomes the tip.
	 */
	def drawArrowAnnotation(content: PDPageContentStream, imageRect: PDRectangle, x1: Double, y1: Double, x2: Double, y2: Double, color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		drawArrow(content, imageRect.getLowerLeftX + pixelsToPoints(x1) * xScale,
			imageRect.getLowerLeftY + pixelsToPoints(y1) * yScale,
			imageRect.getLowerLeftX + pixelsToPoints(x2) * xScale,
			imageRect.getLowerLeftY + pixelsToPoints(y2) * yScale, color, number, numberBoxDetails)
	}

	/**
	 * Each path entry is an [x, y] pair in pixels. The first entry starts the polyline and the
	 * rest are joined with straight lines. An empty path throws at head. No save or restore is
	 * done here, so the stroking colour stays set on the stream afterwards.
	 */
	def drawFreehandAnnotation(contents: PDPageContentStream, imageRect: PDRectangle, path: Array[Array[Double]], color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		val start = path.head

		val startX = imageRect.getLowerLeftX + pixelsToPoints(start(0)) * xScale
		val startY = imageRect.getLowerLeftY + pixelsToPoints(start(1)) * yScale

		contents.moveTo(startX.toFloat, startY.toFloat)
		path.tail.foreach(x => {
			val nextX = imageRect.getLowerLeftX + pixelsToPoints(x(0)) * xScale
			val nextY = imageRect.getLowerLeftY + pixelsToPoints(x(1)) * yScale
			contents.lineTo(nextX.toFloat, nextY.toFloat)
		})
		contents.setStrokingColor(color)
		contents.stroke()

		val center = getCenterOfFreehand(path, imageRect)

		// number and line
		numberBoxDetails.foreach(nbd => addNumberAndLine(contents, nbd.middleOfBox, number, center, INK, (imageRect, xScale, yScale, path), color, nbd.fontSize, nbd.totalBoxSize))
	}

	/**
	 * Returns the centre of the path's bounding box, not the average of its points. For example,
	 * with scales 1 and a lower-left of (10,10), the points [0,0], [40,80] and [20,20] become
	 * (0,0), (30,60) and (15,15) pt. The centre is then (10+15, 10+30) = (25, 40).
	 */
	def getCenterOfFreehand(path: Array[Array[Double]], imageRect: PDRectangle): (Double, Double) = {
		val start = path.head
		var (minX, maxX, minY, maxY) = (
			pixelsToPoints(start(0)) * xScale,
				pixelsToPoints(start(0)) * xScale,
				pixelsToPoints(start(1)) * yScale,
				pixelsToPoints(start(1)) * yScale)

		path.tail.foreach(arr => {
			val x = pixelsToPoints(arr(0)) * xScale
			val y = pixelsToPoints(arr(1)) * yScale
			minX = math.min(minX, x)
			minY = math.min(minY, y)
			maxX = math.max(maxX, x)
			maxY = math.max(maxY, y)
		})
		(imageRect.getLowerLeftX + minX + (maxX - minX) / 2, imageRect.getLowerLeftY + minY + (maxY - minY) / 2)
	}

	/**
	 * Paints a yellow fill at HIGHLIGHT_ALPHA, outlined in the annotation colour, using the same
	 * corner normalisation as the square annotation.
	 */
	def drawHighlightAnnotation(content: PDPageContentStream, imageRect: PDRectangle, x1: Double, y1: Double, x2: Double, y2: Double, color: Color, number: String, numberBoxDetails: Option[NumberBoxDetails]): Unit = {
		val width = pixelsToPoints(math.abs(x2 - x1) * xScale)
		val height = pixelsToPoints(math.abs(y2 - y1) * yScale)
		val lowerLeftX = pixelsToPoints(math.min(x1, x2) * xScale)
		val lowerLeftY = pixelsToPoints(math.min(y1, y2) * yScale)
		drawSemiTransparentRectRelativeToRect(content, lowerLeftX, lowerLeftY, width, height, color, Color.yellow, HIGHLIGHT_ALPHA, imageRect, number, numberBoxDetails)
	}
}
