package com.dorviza.cloud.core.lib.report.model.annotation;

/**
 * Draw style of annotation
 */
public enum StrokeType {
    /**
     * Border style values returned by getBorderStrokeType of drawable annotations.
     */
    NONE,
    DOTTED,
}
