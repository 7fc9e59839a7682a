/*
 * Holds one labelled row of a report's main page: a name, a value, separate bold flags for key and
 * value, and a column span.
 */
package com.dorviza.cloud.core.lib.report.model;

public class MainPageEntry {
    public String name;
    public String value;
    public boolean boldKey;
    public boolean boldValue;
    public int colSpan;

    public MainPageEntry(String name, String value, boolean boldKey, boolean boldValue, int colSpan) {
        this.name = name;
        this.value = value;
        this.boldKey = boldKey;
        this.boldValue = boldValue;
        this.colSpan = colSpan;
    }

    /**
     * Same as the full constructor, but boldValue is always false.
     */
    public MainPageEntry(String name, String value, boolean boldKey, int colSpan) {
        this(name, value, boldKey, false, colSpan);
    }
}
