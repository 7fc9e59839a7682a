/*
 * Exposes an annotation's review-state entries; ReplyAnnotation implements it.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.util.List;

public interface ReviewableAnnotation {
    List<ReviewAnnotation> getStates();
}
