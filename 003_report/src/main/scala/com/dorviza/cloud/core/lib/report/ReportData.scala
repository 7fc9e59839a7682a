/*
 * Derives annotation settings from a report spec's parts the first time each is requested and
 * caches it in a private var. Later calls return the cached value.
 */
package com.dorviza.cloud.core.lib.report

import com.dorviza.cloud.core.lib.report.model.api.ReportSpec

import scala.collection.JavaConverters._

case class ReportData(spec: ReportSpec) {

  private var _filterInfo: Option[model.annotation.AnnotationFilterInfo] = None
  private var _addZoomins: Option[Boolean] = None

  def filterInfo(): model.annotation.AnnotationFilterInfo = _filterInfo match {
    case Some(info) => info
    case None =>
      // Only the first annotation part's filter counts. Without one, the filter is
      // AnnotationFilterInfo.ALL.
      _filterInfo = spec.reportParts.asScala.collectFirst {
        case report: ReportPart.AnnotationReportPart => report.annotationFilter
      }.orElse(Some(AnnotationFilterInfo.ALL))
      _filterInfo.get
  }

  def addZoomins(): Boolean = _addZoomins match {
    case Some(zoomins) => zoomins
    case None =>
      // True when any annotation part sets addZoomins. A spec with no parts gives false.
      _addZoomins = Some(spec.reportParts.asScala.exists {
        case p: ReportPart.AnnotationReportPart => p.addZoomins
        case _                                  => false
      })
      _addZoomins.get
  }

}
