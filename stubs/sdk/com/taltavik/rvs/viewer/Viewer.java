/*
 * Plain stand-in for the RVS viewer SDK (no registry serves it): only the members this app
 * calls. See ui/ViewerInitHelper for what it does.
 */
package com.taltavik.rvs.viewer;

import com.taltavik.rvs.viewer.ui.ViewerInitHelper;

public class Viewer {
    private static final Viewer sViewer = new Viewer();

    public static Viewer getViewer() {
        return sViewer;
    }

    /**
     * Connects to a streamer's session; false when the viewer is not logged in.
     */
    public boolean connectStreamer(long cid, String user, String password) {
        return ViewerInitHelper.connectStreamer(cid);
    }
}
