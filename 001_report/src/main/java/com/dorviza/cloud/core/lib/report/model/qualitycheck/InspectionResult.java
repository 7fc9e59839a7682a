/*
 * Outcome of one inspection kind: its message, check type and name, user reviews and findings,
 * with null arrays replaced by empty ones. A status is resolved from the reviews, or from the
 * message type when there are none, and it drives both the translated title line and the
 * background colour. Text comes from a translator the caller supplies, keyed by the shared prefix.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck;

import com.dorviza.cloud.core.lib.report.model.localization.Language;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Result of document inspection of a single kind.
 */
public record InspectionResult(
        Message message,
        UserReview[] userReviews,
        CheckType checkType,
        String checkName,
        InspectionObject[] inspectionObjects,
        String description) {

    public InspectionResult {
        Objects.requireNonNull(message, "message must not be null");
        Objects.requireNonNull(checkType, "checkType must not be null");
        userReviews = userReviews != null ? Arrays.copyOf(userReviews, userReviews.length) : new UserReview[0];
        inspectionObjects = inspectionObjects != null ? Arrays.copyOf(inspectionObjects, inspectionObjects.length) : new InspectionObject[0];
    }

    public UserReview[] getUserReviews() {
        return Arrays.copyOf(userReviews, userReviews.length);
    }

    public InspectionObject[] getInspectionObjects() {
        return Arrays.copyOf(inspectionObjects, inspectionObjects.length);
    }

    private static final String TRANSLATION_PREFIX = "quality-check-report.shared.";

    public String getTitleText(int index, Language language, BiFunction<String, Language, String> translator) {
        // Counts only findings whose message type equals this result's own type; for example, 5
        // findings of which 3 share it give count 3, and exactly one match selects the singular
        // key.
        long count = Arrays.stream(inspectionObjects)
                .filter(o -> o.message().messageType() == message.messageType())
                .count();
        String bundleKey = count == 1 ? "1-result" : "n-results";
        String resultsWord = translate(bundleKey, language, translator);
        String statusWord = translate("status", language, translator);
         String acceptanceStatus =  switch (this.getResolvedReviewStatus()) {
             case ACCEPTED, REVIEWED -> translate("acceptance.accepted", language, translator);
             case REJECTED -> translate("acceptance.rejected", language, translator);
             case PENDING -> translate("acceptance.pending", language, translator);
         };

        // index is zero-based, so index 0 prints as "1."; with checkName "Spelling", status "Fail"
        // and count 3 this gives "*1. Spelling (Fail: 3 <results>), <status>: <acceptance>*".
        return "*" + (index + 1) + ". " + checkName + " ("+message.status()+": " + count + " " + resultsWord + "), " + statusWord + ": " + acceptanceStatus + "*";
    }

    private static final Color ACCEPTED_GREEN = new Color(92, 184, 92);
    private static final Color REJECTED_RED = new Color(217, 83, 79);
    private static final Color PENDING_GREY = new Color(150, 150, 150);
    public Color getBackgroundColor() {
        return switch (this.getResolvedReviewStatus()) {
            // REVIEWED shares the green of ACCEPTED. getResolvedReviewStatus never returns it, but
            // the switch must cover every constant.
            case ACCEPTED, REVIEWED -> ACCEPTED_GREEN;
            case REJECTED -> REJECTED_RED;
            case PENDING -> PENDING_GREY;
        };
    }


    private static String translate(String key, Language language, BiFunction<String, Language, String> translator) {
        return translator.apply(TRANSLATION_PREFIX + key, language);
    }

    ReviewStatus getResolvedReviewStatus() {
        ReviewStatus reviewedStatus;

        // With no reviews the message type alone decides, so PASS counts as accepted and WARNING
        // as rejected.
        if (userReviews.length == 0) {
            reviewedStatus = message.messageType().isPositive() ? ReviewStatus.ACCEPTED : ReviewStatus.REJECTED;
        } else {
            boolean anyRejected = Arrays.stream(userReviews).anyMatch(
                    r -> r.reviewStatus() == ReviewStatus.REJECTED
            );
            // One rejection outweighs all other reviews. Otherwise only an all-pending set stays
            // pending, so PENDING plus REVIEWED gives ACCEPTED.
            if (anyRejected) {
                reviewedStatus = ReviewStatus.REJECTED;
            } else {
                boolean allPending = Arrays.stream(userReviews).allMatch(
                        r -> r.reviewStatus() == ReviewStatus.PENDING
                );
                if (allPending) {
                    reviewedStatus = ReviewStatus.PENDING;
                } else {
                    reviewedStatus = ReviewStatus.ACCEPTED;
                }
            }
        }
        return reviewedStatus;
    }

}
