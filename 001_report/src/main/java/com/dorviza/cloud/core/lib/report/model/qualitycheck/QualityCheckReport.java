/*
 * Top-level report with a date, document version and rulebooks. The date and the rulebook array
 * are copied in the constructor and by the get methods; a null array becomes empty, while a null
 * date stays null.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck;

import java.util.Arrays;
import java.util.Date;

/**
 * Document quality check report model.
 */
public record QualityCheckReport(Date date, int documentVersion, Rulebook[] rulebooks) {

    public QualityCheckReport {
        date = date != null ? new Date(date.getTime()) : null;
        rulebooks = rulebooks != null ? Arrays.copyOf(rulebooks, rulebooks.length) : new Rulebook[0];
    }

    public Date getDate() {
        return date != null ? new Date(date.getTime()) : null;
    }

    public Rulebook[] getRulebooks() {
        return Arrays.copyOf(rulebooks, rulebooks.length);
    }
}
