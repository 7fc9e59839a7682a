/*
 * Empty marker interface with no methods; FileType implements it.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

public interface ViewerTextOutput {
}
