package com.dorviza.cloud.core.lib.report.model.qualitycheck;

/**
 * Message giving details of a document inspection finding.
 */
public record Message(MessageType messageType, String status, String title, String description) {
}
