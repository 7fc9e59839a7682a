package com.dorviza.cloud.core.lib.report.model.api;

import java.util.List;

/**
 * reportParts keeps the caller's list and its order, and drawLogo is a primitive, so it cannot be
 * null.
 */
public class ReportSpec {
    public List<ReportPart> reportParts;
    public VersionDTO versionInfo;
    public LocalizationInfoDTO localizationInfo;
    public boolean drawLogo;

    public ReportSpec(List<ReportPart> reportParts, VersionDTO versionInfo, LocalizationInfoDTO localizationInfo, boolean drawLogo) {
        this.reportParts = reportParts;
        this.versionInfo = versionInfo;
        this.localizationInfo = localizationInfo;
        this.drawLogo = drawLogo;
    }
}
