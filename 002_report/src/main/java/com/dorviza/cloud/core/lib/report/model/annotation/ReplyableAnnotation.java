/*
 * Exposes the replies attached to an annotation as a list.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.util.List;

public interface ReplyableAnnotation {
    List<ReplyAnnotation> getReplies();
}
