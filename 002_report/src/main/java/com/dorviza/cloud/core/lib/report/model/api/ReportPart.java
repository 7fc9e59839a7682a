/*
 * A report section that reports its own kind through getPartType.
 */
package com.dorviza.cloud.core.lib.report.model.api;

public interface ReportPart {
    String getPartType();
}
