package com.dorviza.cloud.core.lib.report.model.aligninfo;

/**
 * Holds only the file type; it keeps the inherited zero offset and empty trimboxes.
 */
public class MultiDimensionalAlignInfo extends AlignInfo {
    public MultiDimensionalAlignInfo(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * False only for filetype "dae", case-insensitively. A null filetype throws.
     */
    public boolean needsThumbnail() {
        if (fileType.filetype.equalsIgnoreCase("dae")) {
            return false;
        }
        return true;
    }
}
