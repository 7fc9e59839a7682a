package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.HashMap;
import java.util.List;

public class GraphicAlignInfo extends AlignInfo {
    List<PageBoxList> pageBoxList;

    public GraphicAlignInfo(List<PageBoxList> pageBoxList, FileType fileType) {
        this.pageBoxList = pageBoxList;
        this.fileType = fileType;
    }

    /**
     * The first range with begin ≤ page ≤ end wins. If no range matches, or the list is empty,
     * get(n) throws IndexOutOfBoundsException.
     */
    public PageBoxList getPageBoxForPage(int page) {
        boolean found = false;
        PageBoxList pbl = null;
        int n = 0;
        while (!found && n < pageBoxList.size()) {
            pbl = pageBoxList.get(n);
            if (pbl.begin <= page && pbl.end >= page) {
                found = true;
            } else {
                n++;
            }
        }
        return pageBoxList.get(n);
    }

    @Override
    public ViewerOffset getViewerOffset(int trimmedPage) {
        // Finds the page's box range, so it throws for a page outside every range.
        PageBoxList pbl = getPageBoxForPage(trimmedPage);
        List<Double> trimbox = pbl.trimbox;
        List<Double> mediabox = pbl.mediabox;
        // Trimbox origin minus mediabox origin, divided by pointsPerMm. A difference of 10 gives
        // about 28.35.
        double offsetX = (trimbox.get(0) - mediabox.get(0)) / AlignConstants.pointsPerMm;
        double offsetY = (trimbox.get(1) - mediabox.get(1)) / AlignConstants.pointsPerMm;
        return new ViewerOffset(offsetX, offsetY);
    }

    @Override
    public Scale getScale(double scaleX, double scaleY, double baseScaleX, double baseScaleY) {
        double hfactor = scaleX / baseScaleX;
        double vfactor = scaleY / baseScaleY;
        return new Scale(hfactor * AlignConstants.pointsPerMm, vfactor * AlignConstants.pointsPerMm);
    }

    @Override
    protected void initTrimboxes() {
        // Every page from begin to end, inclusive, shares the same trimbox list instance. If
        // ranges overlap, later ranges overwrite earlier ones.
        trimboxes = new HashMap<>();
        for (PageBoxList pbl : pageBoxList) {
            List<Double> trimbox = pbl.trimbox;

            for (int page = pbl.begin; page <= pbl.end; page++) {
                trimboxes.put(page, trimbox);
            }
        }
    }
}
