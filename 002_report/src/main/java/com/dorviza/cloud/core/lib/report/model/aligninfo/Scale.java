package com.dorviza.cloud.core.lib.report.model.aligninfo;

/**
 * Horizontal and vertical scale factors computed by AlignInfo.getScale.
 */
public class Scale {
    public double x;
    public double y;

    public Scale(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
