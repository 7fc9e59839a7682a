/*
 * Draws the approval table by passing the document and font pack held in the initial PDF
 * properties to ApprovalTableMaker.drawTableIfCycleStarted. The approval data, skipOnlyStage and
 * the footer info go to the table maker's constructor.
 */
package com.dorviza.cloud.core.lib.report.reportpartmakers

import com.dorviza.cloud.core.lib.report.InitialPDFProperties
import com.dorviza.cloud.core.lib.report.model.approval.ApprovalState
import com.dorviza.cloud.core.lib.report.model.localization.LocalizationInfo
import com.dorviza.cloud.core.lib.report.tablemakers.ApprovalTableMaker
import com.dorviza.cloud.core.lib.report.util.FooterInfoForPage

object ApprovalTablePartMaker {

  def addApprovalTable(initprops: InitialPDFProperties, approvalData: ApprovalState, skipOnlyStage: Boolean, footerInfo: FooterInfoForPage)(implicit localizationInfo: LocalizationInfo) = {
    // The result of drawTableIfCycleStarted is returned as it is.
    new ApprovalTableMaker(initprops.fontPack, approvalData, footerInfo, skipOnlyStage).drawTableIfCycleStarted(initprops.doc, initprops.fontPack)

  }
}
