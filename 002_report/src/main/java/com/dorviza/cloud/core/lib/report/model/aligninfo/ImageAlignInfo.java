package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.Arrays;
import java.util.List;

public class ImageAlignInfo extends AlignInfo {
    public int columns;
    public int rows;
    public double xresolution;
    public double yresolution;
    public Boolean digitalFilm;

    public ImageAlignInfo(int columns, int rows, double xresolution, double yresolution, Boolean digitalFilm, FileType fileType) {
        this.columns = columns;
        this.rows = rows;
        this.xresolution = xresolution;
        this.yresolution = yresolution;

        this.digitalFilm = digitalFilm;
        this.fileType = fileType;
    }

    /**
     * A null digitalFilm counts as false.
     */
    public boolean isDigitalFilm() {
        return digitalFilm != null ? digitalFilm.booleanValue() : false;
    }

    @Override
    public void initTrimboxes() {
        super.initTrimboxes();
        // trimbox [Xmin, Ymin, Xmax, Ymax]
        List<Double> trimbox = Arrays.asList(0d, 0d,
                columns / xresolution,
                rows / yresolution);
        trimboxes.put(0, trimbox);
    }
}
