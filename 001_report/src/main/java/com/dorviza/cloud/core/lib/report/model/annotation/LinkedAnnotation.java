/*
 * Models an annotation tied to another through the linkedTo string, with a colour and optional
 * drawing geometry, rendered through the drawable interface with a fixed dotted border. The
 * constructors fill the inherited base fields directly, and the shorter one passes a null creation
 * date to the full one.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Annotation linked to another annotation
 */
public class LinkedAnnotation extends BaseAnnotation implements DrawableAnnotation {

    public Color color;
    /**
     * This class only stores linkedTo and never looks up the target.
     */
    public String linkedTo; //the annotation to which this annotation is linked
    public AnnotationGraphicInfo graphicInfoOpt;

    public AnnotationGraphicInfo getAnnotationGraphicInfo() {
        return graphicInfoOpt;
    }

    public int getPage() {
        return page;
    }

    public String getMessageNumber() {
        return messageNumber;
    }

    public Color getColor() {
        return color;
    }

    public StrokeType getBorderStrokeType() {
        return StrokeType.DOTTED;
    }

    public LinkedAnnotation(String userName, String name, String messageNumber, int page, Color color, Date creationdate, Date date,
                            String author, String linkedTo, AnnotationGraphicInfo graphicInfoOpt, Set<String> tagSet) {
        this.userName = userName;
        this.name = name;
        this.page = page;
        this.creationdate = creationdate;
        this.date = date;
        this.author = author;
        this.linkedTo = linkedTo;
        this.messageNumber = messageNumber;
        // A null tag set becomes an empty HashSet, so tags is never null; a supplied set is kept
        // by reference.
        this.tags = (tagSet == null) ? new HashSet<>() : tagSet;
        this.color = color;
        this.graphicInfoOpt = graphicInfoOpt;
    }

    public LinkedAnnotation(String userName, String name, String messageNumber, int page, Color color, Date date,
                            String author, String linkedTo, AnnotationGraphicInfo graphicInfoOpt, Set<String> tags) {
        this(userName, name, messageNumber, page, color, null, date, author, linkedTo, graphicInfoOpt, tags);
    }
}
