package com.dorviza.cloud.core.lib.report.model.annotation;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Top-level annotation that can be replied to, reviewed, commented and drawn. List arguments are
 * stored as given, not copied, so later changes by the caller show up here, and a null list stays
 * null.
 */
public class Annotation extends BaseAnnotation implements ReplyableAnnotation, ReviewableAnnotation, CommentableAnnotation, DrawableAnnotation {
    public List<ReplyAnnotation>              replies;
    public List<ReviewAnnotation>             states;
    public List<LinkedAnnotation>             linkedAnnotations;
    public AnnotationGraphicInfo              graphicInfoOpt;
    public String                             comment;
    public Color                              color;

    @Override
    public List<ReviewAnnotation> getStates() {
        return states;
    }

    @Override
    public List<ReplyAnnotation> getReplies() {
        return replies;
    }

    @Override
    public Color getColor() {
        return color;
    }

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
    public String getComment() {
        return comment;
    }

    public Annotation(
        String userName,
        String name,
        String messageNumber,
        int page,
        String comment,
        Color color,
        Date date,
        String author,
        List<ReviewAnnotation> states,
        List<ReplyAnnotation> replies,
        AnnotationGraphicInfo graphicInfoOpt,
        List<LinkedAnnotation> linkedAnnotations,
        Set<String> tags
    ) {
        this.userName = userName;
        this.name = name;
        this.page = page;
        this.date = date;
        this.author = author;
        this.messageNumber = messageNumber;
        // Only tags gets a default: a null set becomes a new empty HashSet, so tags is never null
        // after construction.
        this.tags = tags == null? new HashSet<String>() : tags;
        this.comment = comment;
        this.color = color;
        this.states = states;
        this.replies = replies;
        this.linkedAnnotations = linkedAnnotations;
        this.graphicInfoOpt = graphicInfoOpt;
    }
}
