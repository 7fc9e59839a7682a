/*
 * Holds four integer side insets as one immutable value.
 */
package com.dorviza.cloud.core.lib.report.tablemakers.model

/**
 * Argument order is left, top, right, bottom, and no value is range-checked.
 */
case class Padding(left: Int, top: Int, right: Int, bottom: Int)
