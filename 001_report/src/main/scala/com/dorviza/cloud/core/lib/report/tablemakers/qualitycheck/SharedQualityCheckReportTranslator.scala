/*
 * Resolves quality check report strings under the "quality-check-report.shared." prefix.
 */
package com.dorviza.cloud.core.lib.report.tablemakers.qualitycheck

object SharedQualityCheckReportTranslator extends QualityCheckReportTranslator {
  override def subPath: String = "shared"
}
