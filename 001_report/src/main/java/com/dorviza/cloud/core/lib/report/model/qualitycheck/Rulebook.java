/*
 * Named rulebook with its module and results; a null results array becomes empty, and both the
 * constructor and getResults copy it shallowly.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck;

import java.util.Arrays;

/**
 * Rulebook with its inspection results.
 */
public record Rulebook(String name, String module, InspectionResult[] results) {

    public Rulebook {
        results = results != null ? Arrays.copyOf(results, results.length) : new InspectionResult[0];
    }

    public InspectionResult[] getResults() {
        return Arrays.copyOf(results, results.length);
    }
}
