package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Alignment data for one kind of file. Subclasses override offset, scale and trimbox building as
 * needed.
 */
public abstract class AlignInfo implements ViewerTextOutput {

    public FileType fileType;

    protected Map<Integer, List<Double>> trimboxes;

    /**
     * Default is no offset; only GraphicAlignInfo derives one.
     */
    public ViewerOffset getViewerOffset(int page) {
        return new ViewerOffset(0, 0);
    }

    /**
     * Uses widths only, and the heights are ignored. Both axes get one factor: thumbnail 100 and
     * generated 200 give 0.5 × 0.35278 ≈ 0.1764.
     */
    public Scale getScale(double thumbnail_width, double thumbnail_height, double generated_width, double generated_height) {
        double scale_factor = AlignConstants.pointsPerMm * (thumbnail_width / generated_width);
        return new Scale(scale_factor, scale_factor);
    }

    protected void initTrimboxes() {
        trimboxes = new HashMap<>();
    }

    /**
     * Built lazily on first call. The base version stays empty, so getTrimbox returns null for
     * every page.
     */
    public Map<Integer, List<Double>> getTrimboxes() {
        if (trimboxes == null) {
            initTrimboxes();
        }
        return trimboxes;
    }

    public List<Double> getTrimbox(int page) {
        return getTrimboxes().get(page);
    }

    /**
     * Callers must use the returned object, since a subclass may return a different instance.
     */
    public AlignInfo addFileType(FileType fileType) {
        this.fileType = fileType;
        return this;
    }
}
