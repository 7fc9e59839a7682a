/*
 * Defines three report types by two flags, annotation and approval, and parses a selector string
 * into one.
 */
package com.dorviza.cloud.core.lib.report

sealed trait ReportType {
  val annotation: Boolean
  val approval: Boolean
}

object ReportType {
  object Annotation extends ReportType {
    val annotation = true
    val approval   = false
  }
  object Approval extends ReportType {
    val annotation = false
    val approval   = true
  }
  object Both extends ReportType {
    val annotation = true
    val approval   = true
  }

  /**
   * Matching ignores case, and any unmatched input, e.g. "foo", falls back to Both.
   */
  def apply(input: String): ReportType = input.toUpperCase match {
    case "ANNOTATION" => Annotation
    case "APPROVAL"   => Approval
    case _            => Both
  }

}
