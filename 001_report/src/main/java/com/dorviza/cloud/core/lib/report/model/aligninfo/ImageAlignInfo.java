/*
 * Align info for raster images from their pixel grid and resolutions, giving one trimbox under
 * page 0.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.Arrays;
import java.util.List;

public class ImageAlignInfo extends NoMediaboxAlignInfo {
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
        // Width is columns / xresolution and height is rows / yresolution, so 3000 columns at 300
        // give 10.0.
        List<Double> trimbox = Arrays.asList(new Double[]{0.0, 0.0, columns / xresolution, rows / yresolution});
        trimboxes.put(0, trimbox);
    }

}
