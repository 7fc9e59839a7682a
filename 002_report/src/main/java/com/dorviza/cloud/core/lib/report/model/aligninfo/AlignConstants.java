/*
 * Package-private unit conversion factors and a fixed label string for the alignment-info classes.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

class AlignConstants {
    public static final double pointsPerPixel = 0.75; // a pixel is 0.75pt (1/96in)
    public static final double pointsPerMm = 0.35277777777777775;
    /**
     * Equals 1 divided by 25.4, since one inch is 25.4 mm.
     */
    public static final double inchesPerMm = 0.03937007874015748;
    public static final double pointsPerInch = 8.960555555555555;
    public static final String structural3D = "structural 3D";
}
