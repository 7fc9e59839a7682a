package com.dorviza.cloud.core.lib.report.model.aligninfo;

/**
 * initTrimboxes is not overridden, so both box maps stay empty.
 */
public class UnviewableAlignInfo extends NoMediaboxAlignInfo {

    /**
     * Creates an {@code UnviewableAlignInfo} for the fileType {@code fileType}.
     *
     * @param fileType The type of the file.
     */
    public UnviewableAlignInfo(FileType fileType) {
        this.fileType = fileType;
    }
}
