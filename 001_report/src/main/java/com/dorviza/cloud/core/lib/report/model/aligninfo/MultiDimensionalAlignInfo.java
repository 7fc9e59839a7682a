/*
 * Align info for 3D files that keeps only the file type.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

public class MultiDimensionalAlignInfo extends NoMediaboxAlignInfo {

    public MultiDimensionalAlignInfo(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Only the filetype "dae", in any case, needs no thumbnail.
     */
    public boolean needsThumbnail() {
        return !super.fileType.filetype.equalsIgnoreCase("dae");
    }
}
