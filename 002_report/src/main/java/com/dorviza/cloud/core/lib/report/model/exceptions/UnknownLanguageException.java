/*
 * Signals an unrecognized language code with status 400, keeping the given code in lang and
 * listing the accepted codes in the message.
 */
package com.dorviza.cloud.core.lib.report.model.exceptions;

public class UnknownLanguageException extends StatusCodeException {
    private static final long serialVersionUID = 1L;

    public String lang;

    public UnknownLanguageException(String lang) {
        super("Unkown language: " + lang + ". Valid alternatives: de, en, es, fr, it, nl, pt, jp.", 400);
        this.lang = lang;
    }
}
