package com.dorviza.cloud.core.lib.report.model.qualitycheck;

/**
 * Type of quality check.
 */
public enum CheckType {
    WORD_CHECK("wordcheck"),
    BARCODE_CHECK("barcode"),
    IF_THEN_CHECK("if_then_check"),
    SPELL_CHECK("spelling"),
    FONT_CHECK("font"),
    IMAGE_CHECK("image"),
    LOGO_CHECK("logo"),
    TABLE_CHECK("table"),

    UNKNOWN("unknown");

    private final String displayName;

    CheckType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the key to lookup the translation of the first column
     * @return the translation key
     */
    public String getRegionColumnHeaderKey() {
        // Only FONT_CHECK uses the "font-type" key. Every other type, including UNKNOWN, uses
        // "region".
        return switch(this) {
            case FONT_CHECK -> "font-type";
            default -> "region";
        };
    }

    /**
     * Returns the display name of this check type
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the CheckType from the display name
     * @param name the display name
     * @return the corresponding CheckType
     */
    public static CheckType resolveCheckType(String name) {
        // Null, like any unmatched name, yields UNKNOWN rather than an exception.
        if(name == null) {
            return UNKNOWN;
        }

        // Matching is case-insensitive, e.g. "Barcode" gives BARCODE_CHECK. Each case mirrors a
        // constant's display name, so a new constant needs a case here too.
        return switch(name.toLowerCase()) {
            case "wordcheck" -> WORD_CHECK;
            case "barcode" -> BARCODE_CHECK;
            case "if_then_check" -> IF_THEN_CHECK;
            case "spelling" -> SPELL_CHECK;
            case "font" -> FONT_CHECK;
            case "image" -> IMAGE_CHECK;
            case "logo" -> LOGO_CHECK;
            case "table" -> TABLE_CHECK;
            default -> UNKNOWN;
        };
    }
}
