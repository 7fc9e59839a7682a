/*
 * Adapts a BoundingBox into a drawable annotation for one page. It always draws as a red "square"
 * with no border stroke and an empty message number. Only the box and page vary between instances.
 */
package com.dorviza.cloud.core.lib.report.model.qualitycheck.attributes;

import com.dorviza.cloud.core.lib.report.model.annotation.AnnotationGraphicInfo;
import com.dorviza.cloud.core.lib.report.model.annotation.DrawableAnnotation;
import com.dorviza.cloud.core.lib.report.model.annotation.StrokeType;

import java.awt.Color;

public class QualityCheckBoundingBox implements DrawableAnnotation {

    private final BoundingBox boundingBox;

    private final int page;

    /**
     * Both arguments are stored as given. boundingBox is first read in getAnnotationGraphicInfo,
     * so a null box only fails when that method is called.
     */
    public QualityCheckBoundingBox(BoundingBox boundingBox, int page) {
        this.boundingBox = boundingBox;
        this.page = page;
    }

    @Override
    public AnnotationGraphicInfo getAnnotationGraphicInfo() {
        // Corners go in x1, y1, x2, y2 order, matching the BoundingBox components. A new array is
        // built on every call.
        final double[] corners = new double[]{boundingBox.x1(), boundingBox.y1(), boundingBox.x2(), boundingBox.y2()};
        return new AnnotationGraphicInfo("square", corners, null, null);
    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public String getMessageNumber() {
        // Empty string rather than null, since these boxes carry no message number.
        return "";
    }

    @Override
    public Color getColor() {
        return Color.RED;
    }

    @Override
    public StrokeType getBorderStrokeType() {
        return StrokeType.NONE;
    }
}
