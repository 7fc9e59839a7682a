package com.dorviza.cloud.core.lib.report.model.api;

import java.util.List;

/**
 * reportParts keeps the caller's list and its order. drawLogo and drawFooter say on which pages the
 * logo and the footer are drawn.
 */
public class ReportSpec {
    public List<ReportPart> reportParts;
    public VersionDTO versionInfo;
    public LocalizationInfoDTO localizationInfo;
    public PageEnum drawLogo;
    public PageEnum drawFooter;

    public ReportSpec(List<ReportPart> reportParts, VersionDTO versionInfo, LocalizationInfoDTO localizationInfo, PageEnum drawLogo, PageEnum drawFooter) {
        this.reportParts = reportParts;
        this.versionInfo = versionInfo;
        this.localizationInfo = localizationInfo;
        this.drawLogo = drawLogo;
        this.drawFooter = drawFooter;
    }
}
