/*
 * Enumerates the approval states, pairing each with a lowercase key string and the three tones of
 * one ApprovalColors hue. A status and its forced variant share a hue: approved green, conditional
 * orange, rejected red, with NOT_DEFINED and NOT_STARTED gray. getInstance maps a key back to its
 * constant without regard to case, falling back to NOT_DEFINED.
 */
package com.dorviza.cloud.core.lib.report.model.approval.status;

import java.awt.Color;

public enum ApprovalStatus {

    /**
     * The key strings equal the status keys in TranslationStrings, so a status's name field can be
     * used directly as one of those keys.
     */
    NOT_DEFINED("not_defined", ApprovalColors.GRAY, ApprovalColors.GRAY_LIGHTER, ApprovalColors.GRAY_EVEN_LIGHTER), NOT_STARTED("not_started", ApprovalColors.GRAY, ApprovalColors.GRAY_LIGHTER, ApprovalColors.GRAY_EVEN_LIGHTER),
    PENDING("pending", ApprovalColors.BLUE, ApprovalColors.BLUE_LIGHTER, ApprovalColors.BLUE_EVEN_LIGHTER),
    APPROVED("approved", ApprovalColors.GREEN, ApprovalColors.GREEN_LIGHTER, ApprovalColors.GREEN_EVEN_LIGHTER),
    FORCE_APPROVED("force_approved", ApprovalColors.GREEN, ApprovalColors.GREEN_LIGHTER, ApprovalColors.GREEN_EVEN_LIGHTER),
    APPROVED_WITH_CONDITION("approved_with_condition", ApprovalColors.ORANGE, ApprovalColors.ORANGE_LIGHTER, ApprovalColors.ORANGE_EVEN_LIGHTER),
    FORCE_APPROVED_WITH_CONDITION("force_approved_with_condition", ApprovalColors.ORANGE, ApprovalColors.ORANGE_LIGHTER, ApprovalColors.ORANGE_EVEN_LIGHTER),
    REJECTED("rejected", ApprovalColors.RED, ApprovalColors.RED_LIGHTER, ApprovalColors.RED_EVEN_LIGHTER),
    FORCE_REJECTED("force_rejected", ApprovalColors.RED, ApprovalColors.RED_LIGHTER, ApprovalColors.RED_EVEN_LIGHTER);

    /**
     * This field sits beside Enum.name(): name() still returns the identifier, e.g. NOT_STARTED,
     * while this field holds not_started.
     */
    public String  name;
    public Color   color;
    public Color   lighterColor;
    /**
     * Holds the EVEN_LIGHTER tone; the fields are public and not final, so a reassignment changes
     * the constant for all code that reads it.
     */
    public Color   eventLighterColor;

    private ApprovalStatus(String name, Color color, Color lighterColor, Color eventLighterColor) {
        this.name = name;
        this.color = color;
        this.lighterColor = lighterColor;
        this.eventLighterColor = eventLighterColor;
    }

    /**
     * This is an instance method, so it is called on some constant, e.g.
     * NOT_DEFINED.getInstance(s); the receiver does not affect the result.
     */
    public ApprovalStatus getInstance(String value) {
        // Lowercasing makes the match case-insensitive, so "Approved" resolves to APPROVED; a null
        // value throws NullPointerException here.
        value = value.toLowerCase();
        if (value.equals("not_started")) {
            return NOT_STARTED;
        }
        else if (value.equals("pending")) {
            return PENDING;
        }
        else if (value.equals("approved")) {
            return APPROVED;
        }
        else if (value.equals("force_approved")) {
            return FORCE_APPROVED;
        }
        else if (value.equals("approved_with_condition")) {
            return APPROVED_WITH_CONDITION;
        }
        else if (value.equals("force_approved_with_condition")) {
            return FORCE_APPROVED_WITH_CONDITION;
        }
        else if (value.equals("rejected")) {
            return REJECTED;
        }
        else if (value.equals("force_rejected")) {
            return FORCE_REJECTED;
        }

        // Any other string, including "not_defined" itself, which has no branch, ends here.
        return NOT_DEFINED;
    }
}
