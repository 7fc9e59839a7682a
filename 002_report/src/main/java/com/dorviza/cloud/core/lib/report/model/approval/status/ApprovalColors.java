/*
 * Defines the fixed RGB palette for approval statuses as five hues, each in a base tone plus two
 * paler tints. ApprovalStatus takes one hue's three constants per status, so changing a constant
 * here recolors every status that references it.
 */
package com.dorviza.cloud.core.lib.report.model.approval.status;

import java.awt.Color;

public class ApprovalColors {

    /**
     * Each hue's three constants are used together, in base, LIGHTER, EVEN_LIGHTER order, by the
     * ApprovalStatus constructor.
     */
    public static final Color RED = new Color(217, 83, 79);
    public static final Color RED_LIGHTER = new Color(243, 207, 205);
    public static final Color RED_EVEN_LIGHTER = new Color(247, 226, 225);
    
    public static final Color GREEN = new Color(92, 184, 92);
    public static final Color GREEN_LIGHTER = new Color(228, 239, 217);
    public static final Color GREEN_EVEN_LIGHTER = new Color(216, 251, 227);
    
    public static final Color ORANGE = new Color(221, 173, 86);
    public static final Color ORANGE_LIGHTER = new Color(251, 248, 228);
    public static final Color ORANGE_EVEN_LIGHTER = new Color(255, 241, 216);
    
    public static final Color GRAY = new Color(171, 186, 186);
    public static final Color GRAY_LIGHTER = new Color(237, 240, 240);
    public static final Color GRAY_EVEN_LIGHTER = new Color(241, 244, 244);

    /**
     * In ApprovalStatus the blue triple marks PENDING.
     */
    public static final Color BLUE = new Color(135, 192, 221);
    public static final Color BLUE_LIGHTER = new Color(224, 237, 246);
    public static final Color BLUE_EVEN_LIGHTER = new Color(237, 245, 249);
}
