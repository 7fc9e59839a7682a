/*
 * Carries a preview render request: a numeric id, a viewport as a list of doubles and a window as
 * a list of integers, stored as given.
 */
package com.dorviza.cloud.core.lib.report.model.viewerrequests;

import java.util.List;

public class RenderPreviewRequest {
    public long id;
    public List<Double> viewPort;
    public List<Integer> window;

    public RenderPreviewRequest(long id, List<Double> viewPort, List<Integer> window) {
        this.id = id;
        this.viewPort = viewPort;
        this.window = window;
    }    
}
