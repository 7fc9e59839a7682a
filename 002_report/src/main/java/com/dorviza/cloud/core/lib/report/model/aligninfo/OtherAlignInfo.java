package com.dorviza.cloud.core.lib.report.model.aligninfo;

/**
 * Keeps its own mediaType besides fileType.mediatype. Its trimboxes stay empty.
 */
public class OtherAlignInfo extends AlignInfo {
    public String mediaType;

    public OtherAlignInfo(String mediaType, FileType fileType) {
        this.mediaType = mediaType;
        this.fileType = fileType;
    }
}
