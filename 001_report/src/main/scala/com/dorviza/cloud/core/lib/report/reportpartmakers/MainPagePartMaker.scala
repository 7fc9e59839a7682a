/*
 * Draws the report's main page. A table is built from the main page properties, version, approval
 * state, filter info and orientation, and a thumbnail then goes onto the same page and content
 * stream. This method closes that stream at the end.
 */
package com.dorviza.cloud.core.lib.report.reportpartmakers

import com.dorviza.cloud.core.lib.report.InitialPDFProperties
import com.dorviza.cloud.core.lib.report.model.MainPageProperties
import com.dorviza.cloud.core.lib.report.model.aligninfo.AlignInfo
import com.dorviza.cloud.core.lib.report.model.annotation.{Annotation, AnnotationFilterInfo}
import com.dorviza.cloud.core.lib.report.model.api.ReportSpec
import com.dorviza.cloud.core.lib.report.model.approval.ApprovalState
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo
import com.dorviza.cloud.core.lib.report.tablemakers.MainPageTableMaker
import com.dorviza.cloud.core.lib.report.util.FooterInfoForPage
import com.dorviza.cloud.core.lib.report.util.MainPageDrawer

object MainPagePartMaker {

  val pixelSizeMainPage = 2000

  def addMainPage(initProps: InitialPDFProperties, props: MainPageProperties, alignInfo: AlignInfo, approvalData: ApprovalState, filterInfo: AnnotationFilterInfo, annotationsMap: Map[Int, Seq[Annotation]], version: Int, showSite: Boolean, reportSpec: ReportSpec, footerInfo: FooterInfoForPage)(implicit localizationInfo: LocalizationInfo) = {
    // The annotation count is the total across all pages, so pages with 2 and 3 annotations give 5
    // and an empty map gives 0.
    val mainPageTableMaker = new MainPageTableMaker(props, version, annotationsMap.values.foldLeft(0) { (x, y) => x + y.size }, approvalData, filterInfo, initProps.orientation, showSite)
    // The stream is left open so the thumbnail can still be drawn on this page.
    val (page, stream, y) = mainPageTableMaker.addTable(initProps.doc, initProps.fontPack, footerInfo, closeContentStream = false)
    // The thumbnail is placed using the y position returned by the table maker.
    new MainPageDrawer(initProps.fontPack, localizationInfo).addThumbnail(initProps, page, y, stream)
    // The close must come after addThumbnail, because the stream is still in use until then.
    stream.close()
  }
}
