/*
 * Walks the page number keys of the annotations map in ascending order and adds pages for each
 * one. Each page may first get an annotation overview page, and then always gets an annotation
 * table. Multi-dimensional, unviewable and other align info get no overview page. Any throwable is
 * logged with its message and rethrown, so the loop stops at the first page that fails.
 */
package com.dorviza.cloud.core.lib.report.reportpartmakers

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model._
import com.dorviza.cloud.core.lib.report.model.aligninfo.{AlignInfo, MultiDimensionalAlignInfo, OtherAlignInfo, UnviewableAlignInfo}
import com.dorviza.cloud.core.lib.report.model.annotation.Annotation
import com.dorviza.cloud.core.lib.report.model.api.PageEnum
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo
import com.dorviza.cloud.core.lib.report.pagemakers.AnnotationOverviewPageMaker
import com.dorviza.cloud.core.lib.report.tablemakers.AnnotationTableMaker
import com.dorviza.cloud.core.lib.report.util.FooterInfoForPage
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.slf4j.LoggerFactory

import scala.collection.immutable.Seq

object AnnotationReportPartMaker {

  private val eskoLog = LoggerFactory.getLogger(getClass)

  val pixelSizeCutout = 500

  def addAnnotationPages(doc: PDDocument, alignInfo: AlignInfo, annotationsMap: Map[Int, Seq[Annotation]],
                         fontPack: FontPack, thumbnailMailbox: Map[Long, Either[PDImageXObject, Array[Byte]]],  addZoomins: Boolean, orientation: OrientationType, footerInfo: FooterInfoForPage)(implicit localizationInfo: LocalizationInfo) = {
    // Sorting the keys fixes the page order whatever the map's iteration order, so keys {3, 1, 2}
    // are handled as 1, 2, 3.
    annotationsMap.keys.toSeq.sorted.foreach(pageNumber => {
      try {

        alignInfo match {
          case mdai: MultiDimensionalAlignInfo => // No overview page with multi-d align info
          case uvai: UnviewableAlignInfo =>
          case oai: OtherAlignInfo =>
          // Only align info matched by none of the three cases above reaches this branch.
          case _ =>
            // Room is left for the logo on the pages where it is drawn.
            val logoNeeded = footerInfo.logo.isDefined && (footerInfo.drawLogo == PageEnum.ALL_PAGES || (footerInfo.drawLogo == PageEnum.FIRST_PAGE && footerInfo.isFirstPage))
            // A logo needs room only when one is set and drawLogo is ALL_PAGES, or drawLogo is
            // FIRST_PAGE while footerInfo marks the first page. FIRST_PAGE on a later page gives
            // false.
            AnnotationOverviewPageMaker.addAnnotationOverviewPage(doc, alignInfo, logoNeeded, annotationsMap, thumbnailMailbox, pageNumber, footerInfo)
        }
        // The table is added for every page number, whatever the align info kind.
        new AnnotationTableMaker(localizationInfo.language, fontPack, annotationsMap, pageNumber, addZoomins, alignInfo, orientation, footerInfo).addTable(doc, fontPack, footerInfo)
      } catch {
        case t: Throwable =>
          eskoLog.error(t.getMessage, t)
          // Rethrowing after logging lets the caller see the failure.
          throw  t
      }

    })

  }
}
