/*
 * Align info for other media types; its trimbox map stays empty.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

public class OtherAlignInfo extends NoMediaboxAlignInfo {
    public String mediaType;

    public OtherAlignInfo(String mediaType, FileType fileType) {
        this.mediaType = mediaType;
        this.fileType = fileType;
    }
}
