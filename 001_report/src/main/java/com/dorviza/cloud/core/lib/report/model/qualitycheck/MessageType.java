/*
 * Severities of inspection messages, each with a display name and a flag that marks it positive;
 * InspectionResult uses the flag to accept or reject results that have no user reviews.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck;

/**
 * Severities of quality check inspection messages.
 */
public enum MessageType {
    CRITICAL("Critical", false),
    FAIL("Fail", false),
    ERROR("Error", false),
    FIX("Fix", true),
    INFO("Info", true),
    PASS("Pass", true),
    WARNING("Warning", false);

    private final String displayName;
    private final boolean isPositive;

    MessageType(String displayName, boolean isPositive) {
        this.displayName = displayName;
        this.isPositive = isPositive;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isPositive() {
        return isPositive;
    }

    public static MessageType fromDisplayName(String displayName) {
        for(MessageType messageType : values()) {
            // Matching ignores case, so "pass" and "PASS" both give PASS; a null or unmatched name
            // ends in the exception.
            if(messageType.displayName.equalsIgnoreCase(displayName)) {
                return messageType;
            }
        }

        throw new IllegalArgumentException("Unknown MessageType display name: " + displayName);
    }
}
