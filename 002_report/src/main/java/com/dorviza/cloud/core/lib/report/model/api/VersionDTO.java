package com.dorviza.cloud.core.lib.report.model.api;

/**
 * lowerBound and upperBound are stored unchecked, so nothing here makes lowerBound <= upperBound.
 * Either may be null when the request gives no bound.
 */
public class VersionDTO {
    public String selector;
    public Integer lowerBound;
    public Integer upperBound;

    public VersionDTO(String selector, Integer lowerBound, Integer upperBound) {
        this.selector = selector;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
