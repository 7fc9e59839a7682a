/*
 * Turns viewer text output JSON into the Java align-info model. ViewerTextOutputFormat checks for
 * a top-level "filetype" key: if it is present, the whole object is read as a file type; if not,
 * AlignInfoFormat reads the "aligninfo" field and picks a Scala case class based on its
 * "mediatype" string. Each case class is parsed by a spray-json format and then converted by
 * toJava, which turns Scala sequences into Java lists and missing options into null.
 */
package com.dorviza.cloud.core.lib.report.thumbnailtools

import com.dorviza.cloud.core.lib.report.model.aligninfo._
import org.slf4j.LoggerFactory
import spray.json._
import spray.json.lenses.{OptLens, ScalarLens}
import spray.json.lenses.JsonLenses._

import scala.collection.JavaConverters._

/**
 *
 * This code converts the JSON text output into the align info data structures. The objects are deep and contain
 * variable/optional keys, so they are read top down by media type instead of using polymorphic formats.
 *
 */
object SimpleMediaTypes {
  /**
   * These strings are matched exactly, case included, against the "mediatype" value in
   * AlignInfoFormat.read.
   */
  val cad: String = "cad"
  val image: String = "image"
  val graphic: String = "graphic"
}

object ViewerTextOutputProtocol extends DefaultJsonProtocol {

  case class SFileType(filetype: String, mediatype: String) {
    def toJava(): FileType = new FileType(filetype, mediatype)
  }

  implicit val fileTypeFormat = jsonFormat2(SFileType)

  case class SPageBoxList(begin: Int, end: Int, mediabox: Seq[Double], trimbox: Seq[Double]) {
    /**
     * Box order is kept, so mediabox(0) in JSON is element 0 of the Java list.
     */
    def toJava(): PageBoxList = new PageBoxList(
      begin,
      end,
      mediabox.map(Double.box).toList.asJava,
      trimbox.map(Double.box).toList.asJava
    )
  }

  implicit val pageBoxFormat = jsonFormat4(SPageBoxList)

  case class SImageAlignInfo(columns: Int,
                             rows: Int,
                             xresolution: Double,
                             yresolution: Double,
                             digitalFilm: Option[Boolean] = None,
                             fileType: Option[SFileType] = None) {
    def toJava(): ImageAlignInfo = {
      // A missing digitalFilm becomes null rather than false, so Java callers can tell "absent"
      // apart from "false".
      val newDigitalFilm: java.lang.Boolean = digitalFilm.map(Boolean.box).getOrElse(null)
      new ImageAlignInfo(columns, rows, xresolution, yresolution, newDigitalFilm, fileType.map(_.toJava).getOrElse(null))
    }
  }

  implicit val imageAlignInfoFormat = jsonFormat6(SImageAlignInfo)

  case class SGraphicAlignInfo(pageboxes: Seq[SPageBoxList], fileType: Option[SFileType] = None) {
    def toJava(): GraphicAlignInfo = new GraphicAlignInfo(pageboxes.map(_.toJava).toList.asJava, fileType.map(_.toJava).getOrElse(null))
  }

  implicit val graphicAlignInfoFormat = jsonFormat2(SGraphicAlignInfo)

  case class SCadAlignInfo(area: Double,
                           hsize: Double,
                           plotbox: Seq[Double],
                           rulelength: Double,
                           unit: String,
                           viewbox: Seq[Double],
                           vsize: Double,
                           fileType: Option[SFileType] = None) {
    def toJava(): CadAlignInfo = {
      new CadAlignInfo(area, hsize, plotbox.map(Double.box).toList.asJava, rulelength, unit, viewbox.map(Double.box).toList.asJava, vsize, fileType.map(_.toJava).orNull)
    }
  }

  implicit val cadAlignInfoFormat = jsonFormat8(SCadAlignInfo)

  implicit object AlignInfoFormat extends RootJsonFormat[AlignInfo] {
    val mediatypeLens: ScalarLens = 'mediatype
    val dimensionsLens: ScalarLens = 'dimensions
    val pageboxesLens: ScalarLens = 'pageboxes
    val aligninfoLens: ScalarLens = 'aligninfo
    val printableareas: String = "printableareas"

    def write(alignInfo: AlignInfo) = ???

    def read(json: JsValue): AlignInfo = {
      val jsObject = json.asJsObject

      // fields(...) throws if the "aligninfo" key is missing entirely; a key with a JSON null
      // value gives UnviewableAlignInfo instead.
      jsObject.fields("aligninfo") match {
        case JsNull =>
          new UnviewableAlignInfo(null)

        case alignInfo: JsValue =>
          val mediatype = alignInfo.extract[String](mediatypeLens)
          mediatype match {
              case s if SimpleMediaTypes.image == s =>
                // Image values come from the nested "dimensions" object, for example
                // {"mediatype":"image","dimensions":{"columns":10,...}}.
                alignInfo.extract[SImageAlignInfo](dimensionsLens).toJava

              // This case must come before the plain cad case. If it did not, a CAD object
              // carrying "printableareas" would be parsed from "dimensions" rather than becoming
              // MultiDimensionalAlignInfo.
              case s if SimpleMediaTypes.cad == s && alignInfo.asJsObject.fields.get(printableareas).isDefined =>
                new MultiDimensionalAlignInfo(null)

              case s if SimpleMediaTypes.cad == s =>
                alignInfo.extract[SCadAlignInfo](dimensionsLens).toJava

              case s if SimpleMediaTypes.graphic == s =>
                // Graphic data is read from the aligninfo object itself rather than from
                // "dimensions", so "pageboxes" and "fileType" sit next to "mediatype".
                alignInfo.convertTo[SGraphicAlignInfo].toJava

              case other =>
                // An unrecognised media type string is kept in OtherAlignInfo so the caller still
                // knows what was reported.
                new OtherAlignInfo(other, null)
            }
      }
    }
  }

  val log = LoggerFactory.getLogger(getClass)

  implicit object ViewerTextOutputFormat extends RootJsonFormat[ViewerTextOutput] {
    /**
     * Gives None when "filetype" is absent rather than failing.
     */
    val filetypeLens: OptLens = 'filetype.? // ? means optional

    def write(viewerTextOutput: ViewerTextOutput) = ???

    def read(json: JsValue): ViewerTextOutput = {

      // Only whether the key is present matters here; its value is read again by SFileType's
      // format.
      json.extract[String](filetypeLens) match {
        case Some(_) =>
          json.convertTo[SFileType].toJava

        case None =>
          json.convertTo[AlignInfo]

      }
    }
  }
}
