/*
 * Fields shared by the annotation subclasses, which assign them directly because this abstract
 * class declares no constructor.
 */
package com.dorviza.cloud.core.lib.report.model.annotation;

import java.util.Date;
import java.util.Set;

public abstract class BaseAnnotation {
    public String          name;
    public String          author;
    public int             page;
    public Date            date;
    public Date            creationdate;
    public String          messageNumber;
    public String          userName;
    public Set<String>     tags;
}
