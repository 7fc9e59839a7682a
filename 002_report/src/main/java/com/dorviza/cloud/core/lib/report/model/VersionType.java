/*
 * Three version selectors, ALL, BOUND and LAST, with no behaviour attached.
 */
package com.dorviza.cloud.core.lib.report.model;

public enum VersionType {
    ALL,
    BOUND,
    LAST
}
