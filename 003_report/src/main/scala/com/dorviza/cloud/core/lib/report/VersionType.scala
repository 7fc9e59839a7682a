/*
 * Turns a version selector string and optional bounds into the available version numbers to
 * report, newest first. Bad input raises a VersionException carrying status 400.
 */
package com.dorviza.cloud.core.lib.report

import com.dorviza.cloud.core.lib.report.model.exceptions.StatusCodeException

import scala.collection.immutable.Seq

object Versions {
  final val ALL   = "ALL"
  final val BOUND = "BOUND"
  final val LAST  = "LAST"

  def apply(input: String, lowerBound: Option[Int], upperBound: Option[Int], availableVersions: Seq[Int]): Seq[Int] = {
    input.toUpperCase match {
      case ALL  => availableVersions.sorted(Ordering.Int.reverse)
      case BOUND =>
        (lowerBound, upperBound) match {
          case (Some(lower), Some(upper)) =>
            // Bounds are inclusive: lower 2 and upper 4 over versions 1 to 5 give 4, 3, 2. An
            // upper bound above the newest version is refused, while a lower bound below the
            // oldest is allowed.
            if (upper < lower) throw new VersionException("upperBound must be higher than or equal to lowerBound!")
            if (upper > availableVersions.max) throw new VersionException("upperBound can't be higher than the last version!")
            availableVersions.filter((i: Int) => i >= lower && i <= upper).sorted(Ordering.Int.reverse)
          case _ => throw new VersionException("Please provide the version bounds!")
        }
      case LAST => Seq(availableVersions.max)
      case _ =>
        throw new VersionException(s"Unknown version selector: $input. Possibilities: last, all, bound.")
    }
  }
}

class VersionException(message: String) extends StatusCodeException(message, 400)
