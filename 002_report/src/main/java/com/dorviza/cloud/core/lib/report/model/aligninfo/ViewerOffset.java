/*
 * Holds a two-dimensional offset as separate x and y doubles.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

public class ViewerOffset {
    public double x;
    public double y;

    public ViewerOffset(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
