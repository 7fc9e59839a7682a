/*
 * Holds CSV annotation report settings in two forms: one where every field is optional, and one
 * that requires localization, version numbers and an annotation filter.
 */
package com.dorviza.cloud.core.lib.report.csv

import com.dorviza.cloud.core.lib.report.model.annotation.AnnotationFilterInfo
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo

/**
 * Every field defaults to None, so an instance can be built from any subset of settings; tags is a
 * Set, so duplicate tags collapse into one.
 */
case class CSVAnnotationReportSpecDTO(dateFormat: Option[String] = None,
                                      language: Option[String] = None,
                                      timezone: Option[String] = None,
                                      version: Option[String] = None,
                                      lowerBound: Option[Int] = None,
                                      upperBound: Option[Int] = None,
                                      stateFilterType: Option[String] = None,
                                      stateFilterValues: Option[Seq[String]] = None,
                                      usernameFilterType: Option[String] = None,
                                      usernameFilterValues: Option[Seq[String]] = None,
                                      tags: Option[Set[String]] = None)

/**
 * No field here is optional, and versions is a Seq of Int rather than a single optional String.
 */
case class CSVAnnotationReportSpec(localizationInfo: LocalizationInfo,
                                   versions: Seq[Int],
                                   filterInfo: AnnotationFilterInfo)
