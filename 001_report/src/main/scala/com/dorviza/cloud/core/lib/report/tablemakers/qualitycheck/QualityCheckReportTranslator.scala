/*
 * Resolves report strings for a language by joining "quality-check-report", the implementer's
 * subPath and the key, e.g. subPath "shared" and key "x" give "quality-check-report.shared.x".
 */
package com.dorviza.cloud.core.lib.report.tablemakers.qualitycheck

import com.dorviza.cloud.core.lib.report.model.localization.Language
import com.dorviza.cloud.core.lib.report.util.TranslationHelper

trait QualityCheckReportTranslator {
  protected val reportPrefix = "quality-check-report"
  def subPath: String
  private def fullPrefix: String =   s"$reportPrefix.$subPath."

  def get(key: String)(implicit language: Language): String = {
    TranslationHelper.getString(language, fullPrefix + key)
  }
}
