/*
 * One user's review of a result. User info and status are required and fail fast with
 * NullPointerException, while the created and modified dates are optional and are copied in the
 * constructor and in the get methods, since Date is mutable.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck;

import java.util.Date;
import java.util.Objects;

/**
 * Review of a quality check result by a user.
 */
public record UserReview(
        UserInfo userInfo,
        Date createdDate,
        Date modifiedDate,
        ReviewStatus reviewStatus,
        String comment) {

    public UserReview {
        Objects.requireNonNull(userInfo, "userInfo must not be null");
        Objects.requireNonNull(reviewStatus, "reviewStatus must not be null");
        createdDate = createdDate != null ? new Date(createdDate.getTime()) : null;
        modifiedDate = modifiedDate != null ? new Date(modifiedDate.getTime()) : null;
    }

    public Date getCreatedDate() {
        return createdDate != null ? new Date(createdDate.getTime()) : null;
    }

    public Date getModifiedDate() {
        return modifiedDate != null ? new Date(modifiedDate.getTime()) : null;
    }
}
