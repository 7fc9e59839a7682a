/*
 * Signals an XFDF date string problem with status 500; its own message field hides the parent's,
 * and both get the same text.
 */
package com.dorviza.cloud.core.lib.report.model.exceptions;

public class XfdfDateStringException extends StatusCodeException{
    private static final long serialVersionUID = 1L;
    
    public String message;

    public XfdfDateStringException(String message) {
        super(message, 500);
        this.message = message;
    }
}
