/*
 * Adds one details table to the PDF document for each quality-check result of the rulebook, in the
 * order the rulebook returns its results.
 */
package com.dorviza.cloud.core.lib.report.pagemakers

import com.dorviza.cloud.core.lib.report.fontresolver.FontPack
import org.apache.pdfbox.pdmodel.PDDocument
import com.dorviza.cloud.core.lib.report.model.qualitycheck.Rulebook
import com.dorviza.cloud.core.lib.report.tablemakers.qualitycheck.QualityCheckDetailsTableMaker
import com.dorviza.cloud.core.lib.report.util.BoundingBoxUtil.BoundingBoxMailbox
import com.dorviza.cloud.core.lib.report.util.FooterInfoForPage
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo

object QualityCheckDetailsPageMaker {
  def addQualityCheckDetailsPage(rulebook: Rulebook, boundingBoxMailbox: BoundingBoxMailbox, doc: PDDocument, fontPack: FontPack, footerInfo: FooterInfoForPage)(implicit localizationInfo: LocalizationInfo) = {

    // Each result is paired with its zero-based position, so the first result gets index 0, and an
    // empty result list adds nothing. The same footer info goes to the table maker's constructor
    // and to addTable.
    rulebook.getResults.zipWithIndex.foreach {
      case (checkResult, index) =>
        new QualityCheckDetailsTableMaker(footerInfo, boundingBoxMailbox, checkResult, index).addTable(doc, fontPack, footerInfo)
    }
  }
}
