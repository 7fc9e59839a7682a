/*
 * One inspection finding on a page. The message is required, the constructor copies the attribute
 * and review arrays, and the get methods return fresh copies.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck;

import com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes.CheckAttribute;

import java.util.Arrays;
import java.util.Objects;

/**
 * A single result found during automated document inspection of the kind described by messages.
 */
public record InspectionObject(int pageNumber, Message message, CheckAttribute[] attributes, UserReview[] userReviews) {

    public InspectionObject {
        Objects.requireNonNull(message, "message must not be null");
        // Null arrays become empty ones. The copy is shallow, so the elements are still shared
        // with the caller.
        attributes = attributes != null ? Arrays.copyOf(attributes, attributes.length) : new CheckAttribute[0];
        userReviews = userReviews != null ? Arrays.copyOf(userReviews, userReviews.length) : new UserReview[0];
    }

    public CheckAttribute[] getAttributes() {
        return Arrays.copyOf(attributes, attributes.length);
    }

    public UserReview[] getUserReviews() {
        return Arrays.copyOf(userReviews, userReviews.length);
    }
}
