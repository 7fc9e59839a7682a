package com.dorviza.cloud.core.lib.report.model.aligninfo;

/**
 * Inherits zero offset and empty trimboxes, so getTrimbox returns null.
 */
public class UnviewableAlignInfo extends AlignInfo {

    public UnviewableAlignInfo(FileType fileType) {
        this.fileType = fileType;
    }

}
