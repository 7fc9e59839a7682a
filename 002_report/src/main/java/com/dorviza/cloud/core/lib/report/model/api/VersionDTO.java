package com.dorviza.cloud.core.lib.report.model.api;

/**
 * lowerBound and upperBound are stored unchecked, so nothing here makes lowerBound <= upperBound.
 */
public class VersionDTO {
    public String selector;
    public int lowerBound;
    public int upperBound;

    public VersionDTO(String selector, int lowerBound, int upperBound) {
        this.selector = selector;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
