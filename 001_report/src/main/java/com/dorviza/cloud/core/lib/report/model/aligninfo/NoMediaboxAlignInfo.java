package com.dorviza.cloud.core.lib.report.model.aligninfo;

public abstract class NoMediaboxAlignInfo extends AlignInfo {

    /**
     * Mediaboxes are the same map as the trimboxes, built first if absent.
     */
    @Override
    protected final void initMediaboxes() {
        if (trimboxes == null) {
            initTrimboxes();
        }
        mediaboxes = trimboxes;
    }
}
