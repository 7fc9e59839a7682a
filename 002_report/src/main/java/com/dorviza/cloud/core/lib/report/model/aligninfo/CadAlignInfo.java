package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.Arrays;
import java.util.List;

public class CadAlignInfo extends AlignInfo {
    public double area;
    public double hsize;
    public List<Double> plotbox;
    public double rulelength;
    public String unit;
    public List<Double> viewbox;
    public double vsize;

    public CadAlignInfo(double area, double hsize, List<Double> plotbox, double rulelength, String unit, List<Double> viewbox, double vsize, FileType fileType) {
        this.area = area;
        this.hsize = hsize;
        this.plotbox = plotbox;
        this.rulelength = rulelength;
        this.unit = unit;
        this.viewbox = viewbox;
        this.vsize = vsize;
        this.fileType = fileType;
    }

    @Override
    public Scale getScale(double scale_x, double scale_y, double base_scale_x, double base_scale_y) {
        double horFactor = scale_x / base_scale_x;
        double verFactor = scale_y/ base_scale_y;
        return new Scale(horFactor * AlignConstants.pointsPerMm,
                verFactor * AlignConstants.pointsPerMm);
    }

    @Override
    public void initTrimboxes() {
        super.initTrimboxes();
        double offset = 0;
        // Any unit other than "mm" is multiplied by inchesPerMm. A null unit throws
        // NullPointerException.
        double factor = unit.equals("mm")
                ? 1
                : AlignConstants.inchesPerMm;

        // The viewbox is read as [x0, y0, x1, y1]. With [0, 0, 254, 127] and a non-"mm" unit, this
        // gives 10 by 5.
        double width = (viewbox.get(2) - viewbox.get(0)) * factor;
        double height = (viewbox.get(3) - viewbox.get(1)) * factor;
        // Origin is always 0,0, and only key 0 is stored. Arrays.asList gives a fixed-size list.
        List<Double> trimbox = Arrays.asList(offset, offset, width, height);

        trimboxes.put(0, trimbox);
    }

    @Override
    public AlignInfo addFileType(FileType fileType) {
        // For structural 3D this returns a new object without any CAD fields, and this object
        // stays unchanged.
        if (fileType.mediatype.equals(AlignConstants.structural3D)) {
            return new MultiDimensionalAlignInfo(fileType);
        }

        this.fileType = fileType;
        return this;
    }
}
