/*
 * Five review states a ReviewAnnotation can record, including none.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

public enum ReviewState {
    accepted,
    rejected,
    cancelled,
    completed,
    none
}
