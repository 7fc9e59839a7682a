package com.dorviza.cloud.core.lib.report.model.qualitycheck;

/**
 * User details.
 */
public record UserInfo(String firstName, String surName, String displayName, String email, String userId, String username) {
}
