/*
 * A closed set of two column modes; sealing lets the compiler check that matches cover both.
 */
package com.dorviza.cloud.core.lib.report.tablemakers

sealed trait MainPageMode

object MainPageMode {
  case object SingleColumn extends MainPageMode
  case object DoubleColumn extends MainPageMode
}
