/*
 * Reads page trim boxes and page counts from a JSON properties object, scales trim boxes from
 * millimetres to PDF points, shifts coordinate lists by a trim box, and sanitizes HTML with two
 * OWASP policies. Lookups go through optional lenses. They prefer a graphicInfo tree and fall back
 * to a romd_nio object. The page-to-PageBox map from trimboxesFromProperties holds values of the
 * type offsetCoordinates takes as its trimbox. The only state is the two immutable policy
 * factories, each built lazily on first use.
 */
package com.dorviza.cloud.core.lib.report.util

import org.owasp.html.Sanitizers._
import org.owasp.html.{CssSchema, HtmlPolicyBuilder, PolicyFactory}
import spray.json.DefaultJsonProtocol._
import spray.json._
import spray.json.lenses.JsonLenses._

import scala.collection.JavaConverters._

object AnnotationUtils {

  val ARROW = "arrow"
  val CIRCLE = "circle"
  val HIGHLIGHT = "highlight"
  val INK = "ink"
  val SQUARE = "square"
  val LINE = "line"
  val TEXT = "text"

  // PDF points per millimetre
  val mmToUnits = 72 / 25.4

  /**
   * toUnits scales every value by mmToUnits, so 210 mm becomes about 595.3 points; invert negates
   * every value.
   */
  case class PageBox(coords: Seq[Double]) {
    def toUnits = copy(coords.map(_ * mmToUnits))

    def invert = copy(coords.map(_ * -1))
  }

  object Sanitization {

    /**
     * Keeps only common block and inline formatting tags, the text-decoration CSS property, color
     * on font elements and dir on any element.
     */
    private lazy val strictPolicy: PolicyFactory = {
      val cssWhitelist = List("text-decoration")

      new HtmlPolicyBuilder().allowCommonBlockElements()
        .allowCommonInlineFormattingElements()
        .allowStyling(CssSchema.withProperties(cssWhitelist.asJava))
        .allowAttributes("color")
        .onElements("font")
        .allowAttributes("dir")
        .
        globally().toFactory
    }

    /**
     * Extends the strict rules with the cursor element, a wider CSS list and the library's LINKS
     * and IMAGES policies, joined with and.
     */
    private lazy val loosePolicy: PolicyFactory = {
      val cssWhitelist = Seq(
        "background-color",
        "color",
        "font-size",
        "font-weight",
        "list-style",
        "list-style-image",
        "list-style-position",
        "list-style-type",
        "rgb()",
        "rgba()",
        "vertical-align",
        "direction",
        "text-decoration"
      )

      new HtmlPolicyBuilder().allowElements("cursor")
        .allowCommonBlockElements().allowCommonInlineFormattingElements()
        .allowStyling(CssSchema.withProperties(cssWhitelist.asJava))
        .allowAttributes("color")
        .onElements("font")
        .allowAttributes("dir")
        .globally().toFactory
        .and(LINKS)
        .and(IMAGES)
    }

    def sanitizeStrict(unsafeHTML: String): String = {
      strictPolicy.sanitize(unsafeHTML)
    }

    def sanitizeLoose(unsafeHTML: String): String = {
      loosePolicy.sanitize(unsafeHTML)
    }
  }

  private case class PageBoxesDefinition(begin: Int, end: Int, mediabox: Seq[Double], trimbox: Seq[Double])

  case class Inklist(gesture: Seq[Seq[Double]])

  private implicit val pageBoxesDefinitionFormat = jsonFormat4(PageBoxesDefinition.apply)

  implicit val inklistFormat = jsonFormat1(Inklist.apply)

  private val romdLens = "romd_nio".?
  private val pageBoxesLens = "pageboxes".?
  private val graphicInfoLens = "graphicInfo".?
  /**
   * The PDM path is pageBoxes then TrimBox, while the ROMD lens above uses lowercase pageboxes.
   */
  private val pdmTrimboxLens = "pageBoxes".? / "TrimBox".?
  private val dpartsLens = "dparts".?
  private val pagesLens = "pages".?

  /**
   * graphicInfo wins whenever it is present, even if it yields no boxes; romd_nio is read only
   * when graphicInfo is absent, and with neither the result is empty.
   */
  def trimboxesFromProperties(properties: JsValue): Map[Int, PageBox] = {
    properties.extract[JsObject](
      graphicInfoLens
    ).map(trimboxesFromPDM) orElse properties.extract[JsObject](
      romdLens
    ).flatMap(trimboxesFromROMD) getOrElse Map.empty
  }

  private def trimboxesFromPDM(graphicInfo: JsObject): Map[Int, PageBox] = {
    // a page definition is either a single page number or a "first~last" range
    def pageNumbers(pageDef: String): Seq[Int] = {
      // "3~5" gives 3, 4, 5 and "7" gives 7; a non-integer part makes toInt throw
      // NumberFormatException.
      val r = pageDef.split("~").map(_.toInt)
      if (r.length > 1)
        r(0) to r(1)
      else
        Seq(r(0))
    }

    // Depth-first walk: a dpart contributes its own TrimBox with its pages, defaulting to "0",
    // followed by the pairs from its nested dparts.
    def collectPageBoxes(dpart: JsObject): Seq[(Seq[String], Seq[Double])] = {
      def pagesOf(dpart: JsObject): Seq[String] = {
        dpart.extract[Seq[String]](pagesLens) getOrElse Seq("0")
      }

      val current = dpart.extract[Seq[Double]](pdmTrimboxLens) map (trimbox => pagesOf(dpart) -> trimbox) map (Seq(_)) getOrElse Seq.empty
      val children = dpart.extract[Seq[JsObject]](dpartsLens) map (dparts => dparts flatMap collectPageBoxes) getOrElse Seq.empty

      current ++ children
    }

    // Later pairs overwrite earlier ones under ++, so a child's trimbox replaces its parent's on
    // shared pages.
    collectPageBoxes(graphicInfo).foldLeft(Map.empty[Int, Seq[Double]]) { case (trimboxes, (pages, trimbox)) =>
      trimboxes ++ (pages flatMap pageNumbers map (_ -> trimbox))
    } mapValues { trimbox =>
      PageBox(trimbox).toUnits
    }
  }

  private def trimboxesFromROMD(romd: JsObject): Option[Map[Int, PageBox]] = {
    romd.extract[Seq[PageBoxesDefinition]](pageBoxesLens) map { pageBoxDefs =>
		// Ranges are inclusive, later definitions override earlier ones on overlap, and begin
		// greater than end adds nothing.
		pageBoxDefs.foldLeft(Map.empty[Int, PageBox]) { case (trimboxes, pbDef) =>
		  trimboxes ++ (pbDef.begin to pbDef.end map (_ -> PageBox(pbDef.trimbox).toUnits))
		}
	}
  }

  /**
   * Unlike trimboxesFromProperties, this also falls back to ROMD when graphicInfo exists but has
   * no pages list.
   */
  def numberOfPages(properties: JsObject): Option[Int] = {
    properties.extract[JsObject](
      graphicInfoLens
    ).flatMap(numberOfPagesFromPDM) orElse properties.extract[JsObject](
      romdLens
    ).flatMap(numberOfPagesFromROMD)
  }

  private def numberOfPagesFromPDM(graphicInfo: JsObject): Option[Int] = {
    graphicInfo.extract[Seq[String]](pagesLens) map { pages =>
      // Page numbers are zero-based: ["0~4","7"] gives max(4,7)+1 = 8. The list must be non-empty,
      // since max throws on empty input.
      pages.map(_.split("~").last.toInt).max + 1
    }
  }

  private def numberOfPagesFromROMD(romd: JsObject): Option[Int] = {
    romd.extract[Seq[PageBoxesDefinition]](pageBoxesLens) map { defs =>
      // Ends of 2 and 9 give 10 pages; an empty definition list makes maxBy throw.
      defs.maxBy(_.end).end + 1
    }
  }

  // even indices are offset by the trimbox x, odd indices by the trimbox y
  def offsetCoordinates(coordinates: Seq[Double], trimbox: PageBox): Seq[Double] = {
    // [10,20,30,40] with a trimbox starting (5,8) gives [15,28,35,48]. Only the first two trimbox
    // values are read.
    coordinates.zipWithIndex.map { case (v, i) => v + trimbox.coords(i % 2) }
  }

  def offsetCoordinateString(coordinates: String, trimbox: PageBox): String = {
    // "1,2" with a trimbox starting (5,8) returns "6.0,10.0"; any non-numeric piece throws.
    offsetCoordinates(coordinates.split(",").map(_.toDouble), trimbox).mkString(",")
  }
}
