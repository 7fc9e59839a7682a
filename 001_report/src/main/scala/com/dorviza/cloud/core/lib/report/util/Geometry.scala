/*
 * Plane-geometry helpers that find where a straight line through two points meets a circle, a
 * line, a rectangle, an ellipse or a freehand path, and that pick the nearest of several points.
 * Points are `(x, y)` Double tuples. The line is always treated as infinite, not as a segment
 * between its two points. The rectangle search filters the edge-line hits through
 * `pointFitsWithinRect`. Nearest-point choices use `distanceMetric`, which compares squared
 * distances without a square root.
 */
package com.dorviza.cloud.core.lib.report.util

import org.apache.pdfbox.pdmodel.common.PDRectangle

object Geometry {

  /**
   * Solves |A + t(B-A) - C|² = r² as a quadratic in t, with the sign folded into the scaling
   * factors. Example: A=(0,0), B=(1,0), C=(5,0), r=2 gives pBy2=5, q=21, sqrt=2, factors -3 and
   * -7, so the points are (3,0) and (7,0). A line that misses the circle gives NaN coordinates,
   * and equal A and B make a zero.
   */
  def intersectionOfLineAndCircle(point1: (Double, Double), point2: (Double, Double), center: (Double, Double), radius: Double): List[(Double, Double)] = {
    val baX: Double = point2._1 - point1._1
    val baY: Double = point2._2 - point1._2
    val caX: Double = center._1 - point1._1
    val caY: Double = center._2 - point1._2

    val a: Double = baX * baX + baY * baY
    val bBy2: Double = baX * caX + baY * caY
    val c: Double = caX * caX + caY * caY - radius * radius

    val pBy2: Double = bBy2 / a
    val q: Double = c / a

    val tmpSqrt = Math.sqrt(pBy2 * pBy2 - q)
    val abScalingFactor1: Double = -pBy2 + tmpSqrt
    val abScalingFactor2: Double = -pBy2 - tmpSqrt

    val p1 = (point1._1 - baX * abScalingFactor1, point1._2 - baY * abScalingFactor1)
    val p2 = (point1._1 - baX * abScalingFactor2, point1._2 - baY * abScalingFactor2)

    List(p1, p2)
  }

  def getPointWithShortestDistanceTo(point1: (Double, Double), point2: (Double, Double), mid: (Double, Double)): (Double, Double) = {
    // On a tie the result is point2.
    if (distanceMetric(point1, mid) < distanceMetric(point2, mid)) point1 else point2
  }

  /**
   * Squared Euclidean distance, which keeps the same ordering as true distance.
   */
  def distanceMetric(point1: (Double, Double), point2: (Double, Double)) = (point1._1 - point2._1) * (point1._1 - point2._1) + (point1._2 - point2._2) * (point1._2 - point2._2)

  /**
   * Uses Cramer's rule. Example: AB from (0,0) to (2,2) and CD from (0,2) to (2,0) give
   * determinant -8 and the point (1,1). Coincident lines also return None.
   */
  def lineLineIntersection(A: (Double, Double), B: (Double, Double), C: (Double, Double), D: (Double, Double)): Option[(Double, Double)] = {

    // Line AB represented as a1x + b1y = c1
    val a1 = B._2 - A._2
    val b1 = A._1 - B._1
    val c1 = a1 * (A._1) + b1 * (A._2)
    // Line CD represented as a2x + b2y = c2
    val a2 = D._2 - C._2
    val b2 = C._1 - D._1
    val c2 = a2 * (C._1) + b2 * (C._2)

    val determinant = a1 * b2 - a2 * b1

    if (determinant == 0) {
      // The lines are parallel.
      None
    } else {
      val x = (b2 * c1 - b1 * c2) / determinant
      val y = (a1 * c2 - a2 * c1) / determinant
      Some((x, y))
    }
  }

  /**
   * Tests the infinite lines of the bottom, left, right and top edges, then keeps the hits that
   * lie on the rectangle. Example: a line through (0,5) and (10,5) with a 10×10 rectangle at the
   * origin skips both horizontal edges as parallel and yields (0,5) and (10,5). A corner hit can
   * appear twice.
   */
  def lineRectInterSection(A: (Double, Double), B: (Double, Double), x: Double, y: Double, width: Double, height: Double): Seq[(Double, Double)] = {
    var intersections: Seq[(Double, Double)] = Seq()
    lineLineIntersection(A, B, (x, y), (x + width, y)).foreach(el => intersections = intersections :+ el)
    lineLineIntersection(A, B, (x, y), (x, y + height)).foreach(el => intersections = intersections :+ el)
    lineLineIntersection(A, B, (x + width, y + height), (x + width, y)).foreach(el => intersections = intersections :+ el)
    lineLineIntersection(A, B, (x + width, y + height), (x, y + height)).foreach(el => intersections = intersections :+ el)
    intersections.filter(point => pointFitsWithinRect(point, x, y, width, height))
  }

  def pointFitsWithinRect(point: (Double, Double), x: Double, y: Double, width: Double, height: Double): Boolean = {
    // tolerance around the rect edges
    val marge = 0.1
    // The test is inclusive and widens every side by 0.1.
    !(point._1 < x - marge || point._1 > x + width + marge || point._2 < y - marge || point._2 > y + height + marge)
  }

  // intersection of a line and an ellipse (oval)
  def lineOvalInterSection(A: (Double, Double), B: (Double, Double), mid: (Double, Double), radius_h: Double, radius_v: Double): Seq[(Double, Double)] = {
    var points = Seq[(Double, Double)]()

    // Works in coordinates centred on the ellipse and adds `mid` back to each result.
    val x1 = A._1 - mid._1
    val y1 = A._2 - mid._2
    val x2 = B._1 - mid._1
    val y2 = B._2 - mid._2

    if (x1 == x2) {

      // A vertical line cannot be put in slope form, so y comes straight from the ellipse
      // equation. Both points are always added, and they are NaN when |x1| > radius_h.
      var y: Float = (radius_v / radius_h * Math.sqrt(radius_h * radius_h - x1 * x1)).toFloat
      points = points :+(x1 + mid._1, y + mid._2)
      points = points :+(x1 + mid._1, -y + mid._2)

    } else {

      val a = (y2 - y1) / (x2 - x1)
      val b = y1 - a * x1

      // Substituting y = ax + b into x²/rh² + y²/rv² = 1 gives r·x² + s·x + t = 0. Example: a unit
      // circle and the line y=0 give r=1, s=0, t=-1, d=4, so x=±1.
      val r = a * a * radius_h * radius_h + radius_v * radius_v
      val s = 2 * a * b * radius_h * radius_h
      val t = radius_h * radius_h * b * b - radius_h * radius_h * radius_v * radius_v

      val d = s * s - 4 * r * t

      // A negative discriminant leaves the result empty.
      if (d > 0) {
        val xi1 = ((-s + Math.sqrt(d)) / (2 * r)).toFloat
        val xi2 = ((-s - Math.sqrt(d)) / (2 * r)).toFloat

        val yi1 = a * xi1 + b
        val yi2 = a * xi2 + b

        points = points :+(xi1 + mid._1, yi1 + mid._2)
        points = points :+(xi2 + mid._1, yi2 + mid._2)
      } else if (d == 0) {

        val xi = -s / (2 * r)
        val yi = a * xi + b

        points = points :+(xi + mid._1, yi + mid._2)
      }
    }
    points
  }

  def lineFreehandIntersection(A: (Double, Double), B: (Double, Double), path: Array[Array[Double]], imageRect: PDRectangle, xScale: Double, yScale: Double): Seq[(Double, Double)] = {
    val margin = 1000;
    var points = Seq[(Double, Double)]()

    path.foreach(point => {
      // offset the scaled path point by the lower left corner of the image rect
      val newPoint = (imageRect.getLowerLeftX + DrawingUtils.pixelsToPoints(point(0)) * xScale, imageRect.getLowerLeftY + DrawingUtils.pixelsToPoints(point(1)) * yScale)
      // add the points of the freehand that are close to the line
      if (distanceLineToPointSquared(A, B, newPoint) < margin) {
        points = points :+ newPoint
      }
    })

    // if none of the original points could be used, use all draw points instead
    if (points.isEmpty) {
      points = path.map(point => (imageRect.getLowerLeftX + DrawingUtils.pixelsToPoints(point(0)) * xScale, imageRect.getLowerLeftY + DrawingUtils.pixelsToPoints(point(1)) * yScale))
    }
    points
  }

  // squared distance of point to the line through A and B
  def distanceLineToPointSquared(A: (Double, Double), B: (Double, Double), point: (Double, Double)): Double = {
    val a = A._1 - B._1
    val b = A._2 - B._2
    val c = point._1 - B._1
    // Finds the cross product of (A-B) and (point-B), whose square divided by |AB|² is the squared
    // perpendicular distance. Example: A=(0,0), B=(10,0), point=(5,3) gives 900/100=9.
    val e = -(point._2 - B._2)

    val dot = a * e + b * c
    val len_sq = a * a + b * b

    dot * dot / len_sq
  }

  def getClosestPointTo(points: Seq[(Double, Double)], goal: (Double, Double)): (Double, Double) = {
    // An empty sequence throws here, and on ties the earliest point wins.
    var closestPoint = points.head
    var closestDistSquared = distanceMetric(closestPoint, goal)

    for (point <- points.tail) {
      val distSquared = distanceMetric(point, goal)
      if (distSquared < closestDistSquared) {
        closestPoint = point
        closestDistSquared = distSquared
      }
    }
    closestPoint
  }
}
