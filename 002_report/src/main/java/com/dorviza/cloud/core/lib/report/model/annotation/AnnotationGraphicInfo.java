/*
 * Groups a named shape, held as an untyped Object, with a PDFBox image and a PDFBox document; the
 * constructor stores each argument as given, without null checks.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class AnnotationGraphicInfo {
    public String          shapeName;
    public Object          shape;
    public PDImageXObject  image;
    public PDDocument      doc;

    public AnnotationGraphicInfo(String shapeName, Object shape, PDImageXObject image, PDDocument doc) {
        this.shapeName = shapeName;
        this.shape = shape;
        this.image = image;
        this.doc = doc;
    }
}
