/*
 * A reply annotation that carries its own review-state entries, nested replies, comment text and
 * the id it answers. It exposes the states and the comment through ReviewableAnnotation and
 * CommentableAnnotation.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReplyAnnotation extends BaseAnnotation implements ReviewableAnnotation, CommentableAnnotation {

    public List<ReviewAnnotation> states;
    public List<ReplyAnnotation>  replies;
    public String                 comment;
    public String                 replyToId;

    @Override
    public List<ReviewAnnotation> getStates() {
        return states;
    }

    @Override
    public String getComment() {
        return comment;
    }
    
    public ReplyAnnotation(
        String userName,
        String name,
        int page,
        Date date,
        String author,
        String messageNumber,
        List<ReviewAnnotation> states,
        List<ReplyAnnotation> replies,
        String comment,
        String replyToId,
        Set<String> tags
    )
    {
        // creationdate is not assigned here, so it keeps its default of null.
        this.userName = userName;
        this.name = name;
        this.page = page;
        this.date = date;
        this.author = author;
        this.messageNumber = messageNumber;
        // states and replies are stored as passed and may be null; getStates returns this same
        // list.
        this.states = states;
        this.replies = replies;
        this.comment = comment;
        this.replyToId = replyToId;
        // A null argument becomes a new empty HashSet, so tags is never null afterwards; a
        // non-null set is kept as the same instance.
        this.tags = tags == null? new HashSet<String>() : tags;
    }
}
