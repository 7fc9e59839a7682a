/*
 * Align info for graphic files, whose page ranges each carry their own trimbox and mediabox. The
 * per-page maps and viewer offsets are built by finding the range that holds a page.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.HashMap;
import java.util.List;

public class GraphicAlignInfo extends AlignInfo {
    List<PageBoxList> pageBoxList;

    public GraphicAlignInfo(List<PageBoxList> pageBoxList, FileType fileType) {
        this.pageBoxList = pageBoxList;
        super.fileType = fileType;
    }

    /**
     * Linear scan for the first range with begin <= page <= end. If no range holds the page, i
     * ends at the list size and the final get throws IndexOutOfBoundsException.
     */
    public PageBoxList getPageBoxForPage(int page) {

        boolean found = false;
        int i=0;
        while(found == false && i<pageBoxList.size()) {
            PageBoxList p = pageBoxList.get(i);
            if (p.begin <= page && p.end >= page){
                found = true;
                break;
            }
            i++;
        }
        return pageBoxList.get(i);
    }

    @Override
    public ViewerOffset getViewerOffset(int page) {
        PageBoxList pb = getPageBoxForPage(page);

        List<Double> trimBox = pb.trimbox;
        List<Double> mediaBox = pb.mediabox;

        // The offset is the trimbox corner minus the mediabox corner, divided by
        // AlignConstants.pointsPerMm; for example, trimbox x 10 and mediabox x 0 give 10 /
        // pointsPerMm.
        double offsetX = (trimBox.get(0) - mediaBox.get(0)) / AlignConstants.pointsPerMm; // Because we need the ptToMm factor
        double offsetY = (trimBox.get(1) - mediaBox.get(1)) / AlignConstants.pointsPerMm;

        return new ViewerOffset(offsetX, offsetY);
    }

    @Override
    public Scale getScale(double renderedWidth, double renderedHeight, double measuredWidth, double measuredHeight) {
        double xScale = AlignConstants.pointsPerMm * (renderedWidth / measuredWidth);
        double yScale = AlignConstants.pointsPerMm * (renderedHeight / measuredHeight);
        return new Scale(xScale, yScale);
    }


    /**
     * Every page in each inclusive range gets its own key sharing one list, so a range from 0 to 2
     * fills keys 0, 1 and 2, and later ranges overwrite overlapping pages.
     */
    @Override
    protected void initTrimboxes() {
        trimboxes = new HashMap<>();

        for (PageBoxList boxList : pageBoxList) {
            for (int i = boxList.begin; i <= boxList.end; i++) {
                trimboxes.put(i, boxList.trimbox);
            }
        }
    }

    /**
     * Filled the same way as the trimboxes, one key per page in each inclusive range, with each
     * key sharing its range's mediabox list.
     */
    @Override

    protected void initMediaboxes() {
        mediaboxes = new HashMap<>();

        for (PageBoxList boxList : pageBoxList) {
            for (int i = boxList.begin; i <= boxList.end; i++) {
                mediaboxes.put(i, boxList.mediabox);
            }
        }
    }

}
