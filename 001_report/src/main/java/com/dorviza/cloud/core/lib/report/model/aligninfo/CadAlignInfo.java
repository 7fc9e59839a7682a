/*
 * Align info for CAD drawings, built from the drawing's plot and view geometry and its unit. The
 * viewbox gives the single trimbox under page 0, and mediaboxes reuse that trimbox through
 * NoMediaboxAlignInfo. Structural 3D file types are handed off to MultiDimensionalAlignInfo.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

import java.util.Arrays;
import java.util.List;

public class CadAlignInfo extends NoMediaboxAlignInfo {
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

    /**
     * Each axis gets its own scale, where the base class copies the x scale into y, so
     * non-uniformly stretched renders keep both ratios.
     */
    @Override
    public Scale getScale(double renderedWidth, double renderedHeight, double measuredWidth, double measuredHeight) {
        double xScale = AlignConstants.pointsPerMm * (renderedWidth / measuredWidth);
        double yScale = AlignConstants.pointsPerMm * (renderedHeight / measuredHeight);
        return new Scale(xScale, yScale);
    }

    @Override
    public void initTrimboxes() {
        super.initTrimboxes();
        // A unit of exactly "mm" keeps viewbox values as they are; any other unit multiplies them
        // by AlignConstants.inchesPerMm.
        double factor = this.unit.equals("mm") ? 1.0d : AlignConstants.inchesPerMm;

        // The viewbox is read as [x0, y0, x1, y1]; with unit "mm" and viewbox [0, 0, 420, 297] the
        // trimbox becomes [0, 0, 420, 297].
        double width = (this.viewbox.get(2) - this.viewbox.get(0)) * factor;
        double height = (this.viewbox.get(3) - this.viewbox.get(1)) * factor;
        List<Double> trimbox = Arrays.asList(new Double[]{0.0, 0.0, width, height});
        trimboxes.put(0, trimbox);
    }

    @Override
    public AlignInfo addFileType(FileType fileType) {
        // Callers must use the returned object, because this branch yields a new
        // MultiDimensionalAlignInfo that keeps only the file type and drops every CAD field.
        if (fileType.mediatype.equals(AlignConstants.structural3D)) {
            return new MultiDimensionalAlignInfo(fileType);
        }
        return super.addFileType(fileType);
    }
}
