package com.dorviza.cloud.core.lib.report.model.qualitycheck;

/**
 * Status a user gives a quality check result in a review.
 */
public enum ReviewStatus {
    ACCEPTED("Accepted"),
    REVIEWED("Reviewed"),
    REJECTED("Rejected"),
    PENDING("Pending");

    private final String displayName;

    ReviewStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
