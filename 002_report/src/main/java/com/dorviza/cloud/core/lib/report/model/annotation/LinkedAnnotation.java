package com.dorviza.cloud.core.lib.report.model.annotation;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Drawable annotation tied to another through linkedTo. Unlike Annotation it has no comment,
 * replies or review states.
 */
public class LinkedAnnotation extends BaseAnnotation implements DrawableAnnotation {
    public AnnotationGraphicInfo graphicInfoOpt;
    public String                linkedTo;
    public Color                 color;

    @Override
    public AnnotationGraphicInfo getAnnotationGraphicInfo() {
        return graphicInfoOpt;
    }
    
    @Override
    public int getPage() {
        return page;
    }

    @Override
    public String getMessageNumber() {
        return messageNumber;
    }

    @Override
    public Color getColor() {
        return color;
    }
    
    public LinkedAnnotation(
        String userName,
        String name,
        String messageNumber,
        int page,
        Color color,
        Date date,
        String author,
        String linkedTo,
        AnnotationGraphicInfo graphicInfoOpt,
        Set<String> tags
    ) {
        this.userName = userName;
        this.name = name;
        this.page = page;
        this.date = date;
        this.author = author;
        this.linkedTo = linkedTo;
        this.messageNumber = messageNumber;
        // A null tags set becomes an empty set. Everything else, including a null graphicInfoOpt
        // or color, is stored as given.
        this.tags = tags == null? new HashSet<String>() : tags;
        this.color = color;
        this.graphicInfoOpt = graphicInfoOpt;
    }
}
