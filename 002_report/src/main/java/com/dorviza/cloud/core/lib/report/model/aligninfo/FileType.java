/*
 * Pairs a file type string with its media type, tagged with the empty ViewerTextOutput interface.
 */
package com.dorviza.cloud.core.lib.report.model.aligninfo;

public class FileType implements ViewerTextOutput {
    public String filetype;
    public String mediatype;

    public FileType(String filetype, String mediatype) {
        this.filetype = filetype;
        this.mediatype = mediatype;
    }
}
