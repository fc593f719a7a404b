/*
 * Forwards each new SurfaceTexture frame to ScreenRecorder's static handlers together with the
 * owning recorder. Kinds 0, 2 and 3 go to onRegionFrame, while kind 1 and every other value go to
 * onFullFrame.
 */
package com.bratedex.app;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {

    public final int kind;
    public final ScreenRecorder owner;

    public FrameAvailableListener(ScreenRecorder screenRecorder, int kind) {
        this.kind = kind;
        owner = screenRecorder;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture st) {
        // The kinds differ only in which handler they pick, and the SurfaceTexture is passed on as
        // received.
        switch(kind) {
            case 0:
                ScreenRecorder.onRegionFrame(owner, st);
                return;
            case 1:
                ScreenRecorder.onFullFrame(owner, st);
                return;
            case 2:
                ScreenRecorder.onRegionFrame(owner, st);
                return;
            case 3:
                ScreenRecorder.onRegionFrame(owner, st);
                return;
            default:
                ScreenRecorder.onFullFrame(owner, st);
                return;
        }
    }
}
