/*
 * Checked exception carrying a message and a status code; UnknownLanguageException passes 400 and
 * XfdfDateStringException passes 500.
 */
package com.dorviza.cloud.core.lib.report.model.exceptions;

public class StatusCodeException extends Exception{
    private static final long serialVersionUID = 1L;

    public String message;
    public int statusCode;

    public StatusCodeException(String message, int statusCode) {
        super(message);
        this.message = message;
        this.statusCode = statusCode;
    }
}
