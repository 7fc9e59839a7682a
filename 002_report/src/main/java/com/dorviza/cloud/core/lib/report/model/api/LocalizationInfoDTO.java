/*
 * Carries the date format, language and timezone as strings; the constructor stores them without
 * parsing or validating them.
 */
package com.dorviza.cloud.core.lib.report.model.api;

public class LocalizationInfoDTO {
    public String dateFormat;
    public String language;
    public String timezone;

    public LocalizationInfoDTO(String dateFormat, String language, String timezone) {
        this.dateFormat = dateFormat;
        this.language = language;
        this.timezone = timezone;
    }
}
