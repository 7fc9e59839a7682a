/*
 * Lists the report languages, each with a lowercase code and a Locale. Spanish, Dutch and
 * Portuguese get country-specific locales, the others language-only ones. getInstance resolves a
 * code case-insensitively and returns dummy, which uses the English locale, for anything it does
 * not recognize.
 */
package com.dorviza.cloud.core.lib.report.model.localization;

import java.util.Locale;

public enum Language {
    /**
     * The code jp differs from the language tag of Locale.JAPANESE, which is ja.
     */
    en("en", Locale.ENGLISH), de("de", Locale.GERMAN), es("es", new Locale("es", "ES")), fr("fr", Locale.FRENCH), it("it", Locale.ITALIAN), nl("nl", new Locale("nl", "NL")), pt("pt", new Locale("pt", "PT")), jp("jp", Locale.JAPANESE),dummy("dummy", Locale.ENGLISH);
    public String value;
    public Locale locale;

    private Language(String value, Locale locale) {
        this.value = value;
        this.locale = locale;
    }

    public static Language getInstance(String s) {
        // A null argument throws NullPointerException here.
        s = s.toLowerCase();
        if(s.equals("en"))
            return en;
        
        if(s.equals("de"))
            return Language.de;
        
        if(s.equals("es"))
            return Language.es;
        
        if(s.equals("fr"))
            return Language.fr;
        
        if(s.equals("it"))
            return Language.it;
        
        if(s.equals("nl"))
            return Language.nl;
        
        if(s.equals("pt"))
            return Language.pt;
        
        if(s.equals("jp"))
            return Language.jp;
        
        if(s.equals("dummy"))
            return Language.dummy;
        
        // Unknown codes such as "zh" fall back to dummy rather than throwing.
        return Language.dummy;
    }
}
