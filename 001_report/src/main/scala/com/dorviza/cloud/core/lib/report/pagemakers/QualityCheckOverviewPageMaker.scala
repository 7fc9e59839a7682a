/*
 * Builds the quality-check overview from two tables, an info table and then a checks table, which
 * share one page and content stream.
 */
package com.dorviza.cloud.core.lib.report.pagemakers

import java.util.Date

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import org.apache.pdfbox.pdmodel.PDDocument
import com.dorviza.cloud.core.lib.report.model.qualitycheck.Rulebook
import com.dorviza.cloud.core.lib.report.tablemakers.qualitycheck.{QualityCheckOverviewChecksTableMaker, QualityCheckOverviewInfoTableMaker}
import com.dorviza.cloud.core.lib.report.util.FooterInfoForPage
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo

object QualityCheckOverviewPageMaker {
    def addQualityCheckOverviewPage(rulebook: Rulebook, date: Date, documentVersion: Int, doc: PDDocument, fontPack: FontPack, footerInfo: FooterInfoForPage)(implicit localizationInfo: LocalizationInfo): Unit = {
        // The info table is told to leave its content stream open and hands back the page, the
        // stream and a y position, so the checks table can keep drawing in the same place.
        val (page, stream, y) = new QualityCheckOverviewInfoTableMaker(rulebook, date, documentVersion).addTable(doc, fontPack, footerInfo, closeContentStream = false)
        // The checks table starts 40 units below the returned y, so y = 600 gives 560. This call
        // is the one asked to close the shared stream.
        new QualityCheckOverviewChecksTableMaker(rulebook).addTable(doc, fontPack, footerInfo, closeContentStream = true, Some(stream), Some(page), Some(y - 40))
    }
}
