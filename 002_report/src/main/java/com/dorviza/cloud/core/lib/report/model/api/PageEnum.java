/*
 * Declares an enum of three constants, with no fields or behavior.
 */
package com.dorviza.cloud.core.lib.report.model.api;

public enum PageEnum {
    ALL_PAGES,
    FIRST_PAGE,
    NEVER
}
