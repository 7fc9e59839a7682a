/*
 * A single review-state entry on an annotation, recording the state that was set and the id it
 * replies to.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ReviewAnnotation extends BaseAnnotation {

    public String        replyToId;
    public ReviewState   state;

    public ReviewAnnotation(
        String userName,
        String name,
        int page,
        Date date,
        String author,
        String messageNumber,
        String replyToId,
        ReviewState state,
        Set<String> tags
    ) {
        this.userName = userName;
        this.name = name;
        this.page = page;
        this.date = date;
        this.author = author;
        this.messageNumber = messageNumber;
        this.state = state;
        this.replyToId = replyToId;
        // A null tags argument becomes an empty HashSet, so tags is never null afterwards;
        // creationdate is left null.
        this.tags = tags == null? new HashSet<String>() : tags;
    }
}
