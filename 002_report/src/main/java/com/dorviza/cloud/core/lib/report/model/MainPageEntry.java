package com.dorviza.cloud.core.lib.report.model;

/**
 * One labelled row of the main page. MainPageProperties uses colSpan 1 or 3.
 */
public class MainPageEntry {
    public String name;
    public String value;
    public boolean isBold;
    public int colSpan;

    public MainPageEntry(String name, String value, boolean isBold, int colSpan) {
        this.name = name;
        this.value = value;
        this.isBold = isBold;
        this.colSpan = colSpan;
    }
}
