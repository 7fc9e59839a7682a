/*
 * Holds the settings for filtering annotations by review state, by user name and by tags, and the
 * constructor fills in defaults for null arguments.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnnotationFilterInfo {
    public StateFilterType   stateFilterType;
    public List<ReviewState> stateFilterValues;

    public StateFilterType   userNameFilterType;
    public List<String>      userNameFilterValues;

    /**
     * Returns must_contain when names are given and may_not_contain when the list is empty; a null
     * list throws NullPointerException here.
     */
    private StateFilterType getDefaultUserNameFilterType(List<String> userNameFilterValues) {
        return userNameFilterValues.isEmpty() ? StateFilterType.may_not_contain : StateFilterType.must_contain;
    }

    public Set<String> tags;

    public AnnotationFilterInfo(StateFilterType stateFilterType, List<ReviewState> stateFilterValues, StateFilterType userNameFilterType, List<String> userNameFilterValues, Set<String> tags) {
        this.stateFilterType = stateFilterType == null? StateFilterType.may_not_contain : stateFilterType;
        this.stateFilterValues = stateFilterValues;
        // Only a null type falls back to the list-based default: with ["a"] it becomes
        // must_contain, with [] it becomes may_not_contain.
        this.userNameFilterType = userNameFilterType == null? getDefaultUserNameFilterType(userNameFilterValues) : userNameFilterType;
        this.userNameFilterValues = userNameFilterValues;
        this.tags = tags == null? new HashSet<String>() : tags;
    }
}
