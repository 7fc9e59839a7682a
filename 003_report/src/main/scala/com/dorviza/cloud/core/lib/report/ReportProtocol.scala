/*
 * Turns request JSON into report model objects using spray-json. ReportPartFormat reads a
 * part-type field and picks one case per known part kind, filling any absent optional setting with
 * a default. The localization and version readers instead pass absent optional fields as null to
 * Java-style constructors. Importing ReportProtocol._ puts these implicits in scope for extract
 * and conversion calls.
 */
package com.dorviza.cloud.core.lib.report

import com.dorviza.cloud.core.lib.report.csv.CSVAnnotationReportSpecDTO
import com.dorviza.cloud.core.lib.report.model.OrientationType
import com.dorviza.cloud.core.lib.report.model.annotation.ReviewState
import com.dorviza.cloud.core.lib.report.model.annotation.StateFilterType
import com.dorviza.cloud.core.lib.report.model.api.VersionDTO
import com.dorviza.cloud.core.lib.report.model.localization.Language
import spray.json.DefaultJsonProtocol
import spray.json.DeserializationException
import spray.json.JsString
import spray.json.JsValue
import spray.json.JsonFormat
import spray.json.JsonReader
import spray.json.RootJsonFormat
import spray.json.lenses.JsonLenses._
import spray.json.lenses.ScalarLens

import scala.collection.JavaConverters._
import scala.collection.immutable

/**
  * Protocol to read/write JSON
  */
object ReportProtocol extends DefaultJsonProtocol {

  implicit object ReportPartFormat extends JsonFormat[com.dorviza.cloud.core.lib.report.model.api.ReportPart] {
    override def write(reportPart: com.dorviza.cloud.core.lib.report.model.api.ReportPart) = ???

    override def read(json: JsValue): com.dorviza.cloud.core.lib.report.model.api.ReportPart = {
      val obj = json.asJsObject
      // The extracted type string alone chooses which part is built and which other fields are
      // read.
      val partType = obj.extract[String](ReportPart.reportPartTypeLens)
      partType match {
        case ReportPart.MAIN_PAGE =>
          // A missing showSite field yields true, so the site is shown unless the JSON sets false.
          val showSite = obj.extract[Boolean](ReportPart.showSiteLens) getOrElse true
          ReportPart.MainPagePart(showSite)

        case ReportPart.APPROVAL_TABLE =>
          // As with showSite, an absent skipOnlyStage field defaults to true.
          val skipOnlyStage = obj.extract[Boolean](ReportPart.skipOnlyStageLens) getOrElse true
          ReportPart.ApprovalTablePart(skipOnlyStage)

        case ReportPart.RAW_PDF =>
          ReportPart.RawPDFPart

        case ReportPart.ANNOTATION_REPORT =>
          // filter info
          val stateFilterType = obj.extract[String](ReportPart.stateFilterTypeLens) map (x => StateFilterType.valueOf(x.toLowerCase)) getOrElse StateFilterType.may_not_contain
          // State names are lowercased before valueOf, so the JSON may use any letter case. A
          // missing list gives no state values, and the filter type above falls back to
          // may_not_contain.
          val stateFilterValues: Seq[ReviewState] = ((obj.extract[immutable.Seq[String]](ReportPart.stateFilterValuesLens) getOrElse Nil) map (state => ReviewState.valueOf(state.toLowerCase))).to[Seq]
          // Unlike the state filter type, an absent username filter type has no default and
          // reaches AnnotationFilterInfo as null.
          val usernameFilterType = obj.extract[String](ReportPart.usernameFilterTypeLens) map (x => StateFilterType.valueOf(x.toLowerCase)) getOrElse null
          val usernameFilterValues = obj.extract[immutable.Seq[String]](ReportPart.usernameFilterValuesLens) getOrElse Nil
          val tags = obj.extract[Set[String]](ReportPart.tagsLens) getOrElse Set.empty[String]
          // The Scala collections are copied into java.util lists and sets because
          // AnnotationFilterInfo takes Java collection types.
          val filterInfo = new com.dorviza.cloud.core.lib.report.model.annotation.AnnotationFilterInfo(stateFilterType,
            new java.util.ArrayList[ReviewState](stateFilterValues.asJava),
            usernameFilterType,
            new java.util.ArrayList[String](usernameFilterValues.asJava),
            new java.util.HashSet[String](tags.asJava))

          // other params
          val orientationType: OrientationType = OrientationType.valueOf((obj.extract[String](ReportPart.orientationTypeLens) map (_.toLowerCase) getOrElse "landscape"))
          // Orientation falls back to landscape when absent, and a missing addZoomins setting
          // means zoom-ins are added.
          val addZoomins = obj.extract[Boolean](ReportPart.addZoominsLens) getOrElse true

          ReportPart.AnnotationReportPart(filterInfo, addZoomins, orientationType)

        case _ =>
          // Any other type string fails deserialization with a message that names the rejected
          // value.
          throw new DeserializationException(partType + " is not a known report part type. Known types: AnnotationReport, ApprovalTable, MainPage and RawPDF")
      }
    }
  }

  implicit object LanguageFormat extends JsonFormat[Language] {
    /**
     * A Language is written as its bare value string, and read back through Language.getInstance.
     */
    override def write(lang: Language) = JsString(lang.value)

    override def read(json: JsValue): Language = json match {
      case JsString(value) => Language.getInstance(value)
      case _ => throw new DeserializationException("Expected a language! Got " + json.compactPrint)
    }
  }

  implicit object LocalizationInfoDTOFormat extends JsonReader[com.dorviza.cloud.core.lib.report.model.api.LocalizationInfoDTO] {
    /**
     * The .? lenses make each field optional, so extract returns an Option rather than failing
     * when the key is missing.
     */
    val dateFormatLens = 'dateFormat.?
    val languageLens = 'language.?
    val timezoneLens = 'timezone.?

    override def read(json: JsValue): com.dorviza.cloud.core.lib.report.model.api.LocalizationInfoDTO = {
      val obj = json.asJsObject
      val dateFormat = obj.extract[String](dateFormatLens)
      val language = obj.extract[String](languageLens)
      val timezone = obj.extract[String](timezoneLens)

      // Missing fields become null through orNull, e.g. JSON with only a language gives null
      // dateFormat and timezone.
      new com.dorviza.cloud.core.lib.report.model.api.LocalizationInfoDTO(dateFormat.orNull, language.orNull, timezone.orNull)
    }
  }

  implicit object VersionDTOFormat extends JsonReader[VersionDTO] {
    /**
     * This lens lacks .?, so selector is required while both bounds may be absent.
     */
    val selectorLens: ScalarLens = 'selector
    val lowerBoundLens = 'lowerBound.?
    val upperBoundLens = 'upperBound.?

    override def read(json: JsValue): VersionDTO = {
      val obj = json.asJsObject
      val selector = obj.extract[String](selectorLens)
      val lowerBound = obj.extract[Int](lowerBoundLens)
      val upperBound = obj.extract[Int](upperBoundLens)

      // Each Int is boxed to java.lang.Integer so that a missing bound can be passed as null.
      new VersionDTO(selector, lowerBound.map(i => i: Integer).orNull, upperBound.map(i => i: Integer).orNull)
    }
  }

  /**
   * jsonFormat11 reads and writes the eleven constructor fields of CSVAnnotationReportSpecDTO by
   * their parameter names.
   */
  implicit val cSVReportSpecFormat: RootJsonFormat[CSVAnnotationReportSpecDTO] = jsonFormat11(CSVAnnotationReportSpecDTO.apply)

}
