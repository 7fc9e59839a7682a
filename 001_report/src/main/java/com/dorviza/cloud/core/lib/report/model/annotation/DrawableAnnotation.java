/*
 * Contract for annotations that can be rendered: page, message number, colour, border stroke style
 * and optional graphic information.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.awt.Color;

/**
 * An annotation that can be drawn
 */
public interface DrawableAnnotation {
    public AnnotationGraphicInfo getAnnotationGraphicInfo();
    public int getPage();
    public String getMessageNumber();
    public Color getColor();
    public StrokeType getBorderStrokeType();
}
