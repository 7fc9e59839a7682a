/*
 * Exposes an annotation's comment text; ReplyAnnotation returns its comment field.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

public interface CommentableAnnotation {
    String getComment();
}
