/*
 * Two filter modes that AnnotationFilterInfo uses for states and user names.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

public enum StateFilterType {
    may_not_contain,
    must_contain
}
