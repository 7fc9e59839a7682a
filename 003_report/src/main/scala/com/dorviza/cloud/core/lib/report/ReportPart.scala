/*
 * Names the four kinds of report part, gives optional spray-json lenses for reading each part's
 * settings out of raw JSON, and models each kind as a case class or object that reports its name
 * through getPartType. Companion objects add a default localization value and an annotation filter
 * constant.
 */
package com.dorviza.cloud.core.lib.report

import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.annotation.{AnnotationFilterInfo, ReviewState, StateFilterType}
import com.dorviza.cloud.core.lib.report.model.api.{LocalizationInfoDTO, ReportPart => ReportPartAPI}
import spray.json.lenses.ScalarLens
import spray.json.lenses.JsonLenses._

/**
  * Defines the different report parts and provides Lenses to extract the report part information from raw JSON
  */
object ReportPart {

  final val MAIN_PAGE = "MainPage"
  final val APPROVAL_TABLE = "ApprovalTable"
  final val ANNOTATION_REPORT = "AnnotationReport"
  final val RAW_PDF = "RawPDF"

  // A String with all types of ReportParts
  final val allTypes = MAIN_PAGE + "," + APPROVAL_TABLE + "," + ANNOTATION_REPORT + "," + RAW_PDF

  /**
   * The symbol is turned into a ScalarLens by the JsonLenses import, so the part type is read as a
   * required field.
   */
  val reportPartTypeLens: ScalarLens = 'partType
  /**
   * The trailing ? makes each lens optional, so extracting a missing field gives None rather than
   * failing.
   */
  val showSiteLens = "showSite".?
  val skipOnlyStageLens = "skipOnlyStage".?
  val addZoominsLens = "addZoomins".?
  val stateFilterTypeLens = "stateFilterType".?
  val stateFilterValuesLens = "stateFilterValues".?
  val usernameFilterTypeLens = "usernameFilterType".?
  val usernameFilterValuesLens = "usernameFilterValues".?
  val orientationTypeLens = "orientationType".?
  val tagsLens = "tags".?

  case class MainPagePart(showSite: Boolean) extends ReportPartAPI {
    override def getPartType: String = MAIN_PAGE
  }

  case class ApprovalTablePart(skipOnlyStage: Boolean) extends ReportPartAPI {
    override def getPartType: String = APPROVAL_TABLE
  }

  case class AnnotationReportPart(annotationFilter: AnnotationFilterInfo, addZoomins: Boolean,
                                  orientationType: OrientationType) extends ReportPartAPI {
    override def getPartType: String = ANNOTATION_REPORT
  }

  /**
   * This part has no settings, so one shared object serves every use.
   */
  case object RawPDFPart extends ReportPartAPI {
    override def getPartType: String = RAW_PDF
  }

}

object LocalizationInfoDTO{
  /**
   * All three constructor arguments are null.
   */
  val default = new LocalizationInfoDTO(null, null, null)
}

object AnnotationFilterInfo{
  /**
   * One shared instance: both filter types are may_not_contain with empty value lists, and the
   * final set is empty.
   */
  val ALL = new AnnotationFilterInfo(StateFilterType.may_not_contain, new java.util.ArrayList[ReviewState](), StateFilterType.may_not_contain, new java.util.ArrayList[String](), new java.util.HashSet())
}
