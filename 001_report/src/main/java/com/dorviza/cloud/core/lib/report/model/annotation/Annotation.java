/*
 * Models a page annotation with text, a colour, review states, replies, linked annotations and
 * optional drawing geometry, and exposes them through the review, reply, comment and drawing
 * interfaces it implements. Identity fields such as user, name, page, dates, author, message
 * number and tags live in the inherited base, and the constructors set them directly. The shorter
 * constructor delegates to the full one with a null creation date.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Annotation on a page
 */
public class Annotation extends BaseAnnotation implements ReplyableAnnotation, ReviewableAnnotation, CommentableAnnotation, DrawableAnnotation {

    public String comment; //annotation text contents
    public List<ReviewAnnotation> states;
    public List<ReplyAnnotation> replies;
    public Color color;
    public List<LinkedAnnotation> linkedAnnotations;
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
    /**
     * The border style is dotted for every instance, whatever the fields hold.
     */
    public StrokeType getBorderStrokeType() {
        return StrokeType.DOTTED;
    }

    public String getComment() {
        return comment;
    }

    public List<ReviewAnnotation> getStates() {
        return states;
    }

    public List<ReplyAnnotation> getReplies() {
        return replies;
    }

    public Color getColor()
    {
        return color;
    }

    public Annotation(String userName, String name, String messageNumber, int page, String comment, Color color, Date creationdate, Date date, String author,
                      List<ReviewAnnotation> states, List<ReplyAnnotation> replies, AnnotationGraphicInfo graphicInfoOpt, List<LinkedAnnotation> linkedAnnotations,
                      Set<String> tagSet) {
        super();
        this.userName = userName;
        this.name = name;
        this.page = page;
        this.creationdate = creationdate;
        this.date = date;
        this.author = author;
        this.messageNumber = messageNumber;
        // A null tag set becomes a new empty HashSet, so tags is never null after construction; a
        // supplied set is kept by reference, so the caller's later changes show through.
        this.tags = (tagSet == null) ? new HashSet<>() : tagSet;
        this.comment = comment;
        this.color = color;
        // The lists are stored by reference and may be null, and the getters return them as they
        // are.
        this.states = states;
        this.replies = replies;
        this.linkedAnnotations = linkedAnnotations;
        this.graphicInfoOpt = graphicInfoOpt;
    }

    public Annotation(String userName, String name, String messageNumber, int page, String comment, Color color, Date date, String author,
                      List<ReviewAnnotation> states, List<ReplyAnnotation> replies, AnnotationGraphicInfo graphicInfoOpt, List<LinkedAnnotation> linkedAnnotations,
                      Set<String> tags) {
        this(userName, name, messageNumber, page, comment, color, null, date, author, states, replies, graphicInfoOpt, linkedAnnotations, tags);
    }
}
