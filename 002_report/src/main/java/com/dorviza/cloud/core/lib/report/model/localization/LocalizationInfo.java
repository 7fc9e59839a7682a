/*
 * Bundles a date format, a language and a timezone; the format and timezone are kept as raw
 * strings without any check.
 */
package com.dorviza.cloud.core.lib.report.model.localization;

public class LocalizationInfo {
    public String   dateFormat;
    public Language language;
    public String   timezone;

    public LocalizationInfo(String dateFormat, Language language, String timezone) {
        this.dateFormat = dateFormat;
        this.language = language;
        this.timezone = timezone;
    }
}
