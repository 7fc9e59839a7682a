package com.dorviza.cloud.core.lib.report.model.annotation;

import java.awt.Color;

/**
 * Implemented by Annotation and LinkedAnnotation, and getAnnotationGraphicInfo returns null when
 * none was passed in.
 */
public interface DrawableAnnotation {
    AnnotationGraphicInfo getAnnotationGraphicInfo();
    
    int getPage();

    String getMessageNumber();

    Color getColor();
}
