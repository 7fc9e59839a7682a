/*
 * Ties a page range, begin to end, to one media box and one trim box; the lists are stored as
 * given, not copied.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.List;

public class PageBoxList {
    public int begin;
    public int end;
    public List<Double> mediabox;
    public List<Double> trimbox;

    public PageBoxList(int begin, int end, List<Double> mediabox, List<Double> trimbox) {
        this.begin = begin;
        this.end = end;
        this.mediabox = mediabox;
        this.trimbox = trimbox;
    }
}
