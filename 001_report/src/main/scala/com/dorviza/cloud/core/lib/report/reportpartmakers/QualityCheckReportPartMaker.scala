/*
 * Builds the quality check section of a PDF by going through the report's rulebooks in order. For
 * each rulebook it appends an overview page and, if requested, a details page to the same
 * document. The pages therefore alternate by rulebook instead of putting all overviews first.
 */
package com.dorviza.cloud.core.lib.report.reportpartmakers

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo
import com.dorviza.cloud.core.lib.report.model.qualitycheck.QualityCheckReport
import com.dorviza.cloud.core.lib.report.pagemakers.{QualityCheckDetailsPageMaker, QualityCheckOverviewPageMaker}
import com.dorviza.cloud.core.lib.report.util.BoundingBoxUtil.BoundingBoxMailbox
import com.dorviza.cloud.core.lib.report.util.FooterInfoForPage
import org.apache.pdfbox.pdmodel.PDDocument

/**
  * Part maker responsible for combining the different pages making up the quality check report section
  */
object QualityCheckReportPartMaker {

  def addQualityCheckReport(report: QualityCheckReport,
                            boundingBoxMailbox: BoundingBoxMailbox,
                            includeDetailsSection: Boolean,
                            doc: PDDocument,
                            fontPack: FontPack,
                            footerInfo: FooterInfoForPage)(implicit localizationInfo: LocalizationInfo): Unit = {

    // Each rulebook is finished before the next one starts. With details on, two rulebooks give
    // overview A, details A, overview B, details B. No rulebooks means no pages are added.
    report.getRulebooks.foreach(rulebook => {

      QualityCheckOverviewPageMaker
        .addQualityCheckOverviewPage(rulebook, report.getDate, report.documentVersion, doc, fontPack, footerInfo)

      if (includeDetailsSection) {
        QualityCheckDetailsPageMaker
          .addQualityCheckDetailsPage(rulebook, boundingBoxMailbox, doc, fontPack, footerInfo)
      }
    })
  }
}
