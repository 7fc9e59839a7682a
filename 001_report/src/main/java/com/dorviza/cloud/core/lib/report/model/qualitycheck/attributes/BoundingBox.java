/*
 * Holds four coordinates as an immutable record; toString prints each one rounded to two decimal
 * places.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes;

public record BoundingBox(double x1, double y1, double x2, double y2) {

    @Override
    public String toString() {
        return String.format("BoundingBox[x1=%.2f, y1=%.2f, x2=%.2f, y2=%.2f]", x1, y1, x2, y2);
    }

}
