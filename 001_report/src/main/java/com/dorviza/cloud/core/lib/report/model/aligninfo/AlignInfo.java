package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Viewer geometry of a reported file. The box maps are built lazily by overridable init methods,
 * and the base versions leave them empty.
 */
public abstract class AlignInfo implements ViewerTextOutput {

    public FileType fileType;

    /**
     * @param pageIndex pageIndex is required because graphics files could in theory have different viewer offsets per page.
     * @return the viewer page offset for the given page
     */
    public ViewerOffset getViewerOffset(int pageIndex) {
        // The base default is a zero offset for every page. Subclasses with per-page boxes
        // override it.
        return new ViewerOffset(0.0d, 0.0d);
    }

    /**
     * Calculate a scale for the given measurements
     *
     * @param renderedWidthPx   width of the page as displayed in the viewer (in Pixels)
     * @param renderedHeightPx  height of the page as displayed in the viewer in (Pixels)
     * @param measuredWidthMm   the width that is being measured (in mm)
     * @param measuredHeightMm  the height that is being measured (in mm)
     * @return A scale object with a x and y scale field.
     */
    public Scale getScale(double renderedWidthPx, double renderedHeightPx, double measuredWidthMm, double measuredHeightMm) {
        // 0.35277777777777775 is 25.4 / 72. Example: 720 px rendered over 254 mm gives 1.0. The
        // height arguments are ignored and y copies x. A measured width of 0 yields Infinity or
        // NaN, not an exception.
        double xScale = AlignConstants.pointsPerMm * (renderedWidthPx / measuredWidthMm );
        double yScale = xScale;
        return new Scale(xScale, yScale);
    }

    protected Map<Integer, List<Double>> trimboxes = null;
    protected void initTrimboxes() {
        trimboxes = new HashMap<>();
    }

    /**
     * @return A map of all the trimboxes, by begin page.
     * The begin pages refers to the pages in the original document.
     * So if the original pdf had 5 pages, and they have been split for the purpose of aligning so that now
     * there are two pdf's with 2 and 3 pages, the trimboxes will have two entries.
     * One with a key 0 and one with a key 2 (since reports start counting at 0)
     */
    public Map<Integer, List<Double>> getTrimboxes() {
        // The map is built on first use and then cached. Subclasses fill it by overriding
        // initTrimboxes.
        if (trimboxes==null) {
            // This will set the trimboxes
            initTrimboxes();
        }
        return trimboxes;
    }

    /**
     *
     * @param arrayPage the array page (what would viewer show)
     * @return the trimbox
     */
    public List<Double> getTrimbox(int arrayPage) {
        // Returns null when no box is stored under that page.
        return getTrimboxes().get(arrayPage);
    }

    protected Map<Integer, List<Double>> mediaboxes = null;
    protected void initMediaboxes() {
        mediaboxes = new HashMap<>();
    }

    /**
     *
     * @return A map of all the mediaboxes, by begin page.
     * The begin pages refers to the pages in the original document.
     * So if the original pdf had 5 pages, and they have been split for the purpose of aligning so that now
     * there are two pdf's with 2 and 3 pages, the mediaboxes will have two entries.
     * One with a key 0 and one with a key 2 (since reports start counting at 0)
     */
    public Map<Integer, List<Double>> getMediaboxes() {
        if(mediaboxes == null) {
            // This will set the mediaboxes
            initMediaboxes();
        }
        return mediaboxes;
    }

    /**
     *
     * @param arrayPage the array page (what would viewer show)
     * @return the mediabox
     */
    public List<Double> getMediabox(int arrayPage) {
        return getMediaboxes().get(arrayPage);
    }

    /**
     * Callers must use the returned object, since a subclass may return a different instance.
     */
    public AlignInfo addFileType(FileType fileType) {
        this.fileType = fileType;
        return this;
    }
}
