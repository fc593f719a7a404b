/*
 * Sets up a ScreenRecorder's EGL and then GL state on whichever thread runs it. Any exception is
 * stored in errors[0], and the latch is counted down in every case so that a thread awaiting it is
 * released and can inspect errors[0]. Mode 0 also wraps the recorder's SurfaceTexture in a new
 * Surface kept as cfrSurface and registers a frame listener of kind 4. Every other mode registers
 * a kind-0 listener and creates no Surface.
 */
package com.bratedex.app;

import android.view.Surface;

import java.util.concurrent.CountDownLatch;

public final class RendererInitTask implements Runnable {

    public final int mode;
    public final ScreenRecorder renderer;
    public final Exception[] errors;
    public final CountDownLatch ready;

    public RendererInitTask(ScreenRecorder renderer, Exception[] errors, CountDownLatch ready, int mode) {
        this.mode = mode;
        this.renderer = renderer;
        this.errors = errors;
        this.ready = ready;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        CountDownLatch ready = this.ready;
        Exception[] errors = this.errors;
        ScreenRecorder renderer = this.renderer;
        switch (mode) {
            case 0:
                renderer.getClass();
                try {
                    renderer.initEgl();
                    renderer.initGl();
                    renderer.cfrSurface = new Surface(renderer.surfaceTexture);
                    renderer.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(renderer, 4));
                } catch (Exception e) {
                    errors[0] = e;
                }
                // The countdown sits outside the try, so it still runs after a failure; skipping
                // it would leave the awaiting thread blocked.
                ready.countDown();
                return;
            default:
                renderer.getClass();
                try {
                    renderer.initEgl();
                    renderer.initGl();
                    renderer.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(renderer, 0));
                } catch (Exception e) {
                    errors[0] = e;
                }
                ready.countDown();
        }
    }
}
