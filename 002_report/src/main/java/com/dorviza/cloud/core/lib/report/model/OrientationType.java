/*
 * The two page orientations a report can use: portrait or landscape.
 */
package com.dorviza.cloud.core.lib.report.model;

public enum OrientationType {
    portrait,
    landscape
}
