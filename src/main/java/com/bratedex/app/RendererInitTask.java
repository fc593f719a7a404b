package com.bratedex.app;

import android.view.Surface;

import java.util.concurrent.CountDownLatch;

public final class RendererInitTask implements Runnable {

    public final int mode;
    public final ScreenRecorder recorder;
    public final Exception[] errors;
    public final CountDownLatch ready;

    public RendererInitTask(ScreenRecorder recorder, Exception[] errors, CountDownLatch ready, int mode) {
        this.mode = mode;
        this.recorder = recorder;
        this.errors = errors;
        this.ready = ready;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    recorder.initEgl();
                    recorder.initGl();
                    recorder.cfrSurface = new Surface(recorder.surfaceTexture);
                    recorder.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(recorder, 4));
                } catch (Exception e) {
                    errors[0] = e;
                }
                ready.countDown();
                return;
            default:
                try {
                    recorder.initEgl();
                    recorder.initGl();
                    recorder.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(recorder, 0));
                } catch (Exception e) {
                    errors[0] = e;
                }
                ready.countDown();
        }
    }
}
