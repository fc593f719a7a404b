/*
 * Runs one of several recorder jobs chosen by the mode code, all acting on a shared
 * ScreenRecorder's fields. Modes 0, 1 and 3 attach a FrameAvailableListener to the recorder's
 * SurfaceTexture, and modes 5 and 6 detach it. Mode 2 loops draining the audio encoder, and mode 4
 * loops reading AudioRecord data into the audio encoder's input. Every other code loops draining
 * the video encoder. Each loop keeps running while its recorder flag (audioDraining, audioReading
 * or videoDrainRunning) stays true, so the owner stops a loop by clearing that flag and then
 * interrupting the thread.
 */
package com.bratedex.app;

import java.nio.ByteBuffer;

/** ScreenRecorder 内联 Runnable 统一类，按 mode 分发到对应逻辑 */
public final class RecorderTask implements Runnable {
    /**
     * Selects the job in run(): 0 to 6 pick a specific case, and any other value runs the video
     * drain loop.
     */
    public final int mode;
    public final ScreenRecorder recorder;

    public RecorderTask(ScreenRecorder recorder, int mode) {
        this.recorder = recorder;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    // Calls updateTexImage five times before attaching the listener; if any call
                    // throws, no listener is attached and the failure is logged.
                    for (int i = 0; i < 5; ++i) recorder.surfaceTexture.updateTexImage();
                    recorder.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(recorder, 2));
                } catch (Exception e) {
                    AppLogger.getInstance().logError("录屏画面准备失败: " + e.getMessage());
                }
                break;
            // Does the same as case 0, but passes mode 1 to the listener instead of mode 2.
            case 1:
                try {
                    for (int i = 0; i < 5; ++i) recorder.surfaceTexture.updateTexImage();
                    recorder.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(recorder, 1));
                } catch (Exception e) {
                    AppLogger.getInstance().logError("录屏画面准备失败: " + e.getMessage());
                }
                break;
            // Each pass drains the audio encoder without end-of-stream and checks the format
            // timeout, then sleeps 50 ms. Any Throwable is logged so one bad pass does not end the
            // loop.
            case 2: {
                while (recorder.audioDraining && !Thread.currentThread().isInterrupted()) {
                    try {
                        recorder.drainAudioEncoder(false);
                        recorder.checkAudioFormatTimeout();
                    } catch (Throwable t) {
                        AppLogger.getInstance().logError("audioDrain异常: " + t.getClass().getSimpleName() + " " + t.getMessage());
                    }
                    // The interrupt clears the thread's interrupted status. The loop therefore
                    // exits here only if audioDraining is already false; otherwise it keeps going.
                    try { Thread.sleep(50L); } catch (InterruptedException e) { if (!recorder.audioDraining) break; }
                }
                break;
            }
            // Attaches a mode-3 listener right away, with no updateTexImage calls first. Any
            // failure is silently ignored.
            case 3:
                try {
                    recorder.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(recorder, 3));
                } catch (Exception e) { /* 忽略 */ }
                break;
            // Fills one 4096-byte buffer per read, and each read is handed to the encoder as a
            // single input chunk.
            case 4: {
                byte[] buf = new byte[4096];
                while (recorder.audioReading && !Thread.currentThread().isInterrupted()) {
                    // 暂停时暂不读取音频
                    if (recorder.recordingState == ScreenRecorder.STATE_PAUSED) {
                        // An interrupt during the pause sleep is swallowed, and the loop condition
                        // decides whether to go on.
                        try { Thread.sleep(100L); } catch (InterruptedException ie) { /* continue */ }
                        continue;
                    }

                    int n = recorder.audioRecord.read(buf, 0, buf.length);
                    // A read of zero bytes is retried. A negative result is an AudioRecord error
                    // code, which is logged and ends this reading thread.
                    if (n <= 0) {
                        if (n < 0) {
                            AppLogger.getInstance().logError("AudioRecord 读取错误: " + n);
                            break;
                        }
                        continue;
                    }
                    // audioReading is checked again here so that a chunk read just after a stop is
                    // not queued.
                    if (recorder.audioEncoder != null && recorder.audioReading) {
                        try {
                            // Waits up to 10,000 µs (10 ms) for an input buffer. If none frees up
                            // in time, this chunk is dropped and the next read starts.
                            int inIdx = recorder.audioEncoder.dequeueInputBuffer(10000L);
                            if (inIdx >= 0) {
                                ByteBuffer inBuf = recorder.audioEncoder.getInputBuffer(inIdx);
                                if (inBuf != null) {
                                    inBuf.clear();
                                    inBuf.put(buf, 0, n);
                                    // audioSampleCount counts samples at 44100 Hz. For example,
                                    // 44100 samples give a timestamp of 1,000,000 µs.
                                    long ptsUs = recorder.audioSampleCount * 1000000L / ScreenRecorder.SAMPLE_RATE;
                                    recorder.audioEncoder.queueInputBuffer(inIdx, 0, n, ptsUs, 0);
                                    // Advances by one count per 4 bytes read. A full 4096-byte
                                    // read adds 1024, which moves the next timestamp by 1024 ×
                                    // 1,000,000 / 44,100 ≈ 23,219 µs.
                                    recorder.audioSampleCount += n / 4;
                                }
                            }
                        } catch (Exception ex) {
                            AppLogger.getInstance().logError("feedAudioEncoder异常: " + ex.getMessage());
                        }
                    }
                }
                break;
            }
            // Modes 5 and 6 both detach the frame listener and ignore any exception.
            case 5:
                try {
                    recorder.surfaceTexture.setOnFrameAvailableListener(null);
                } catch (Exception e) { /* 忽略 */ }
                break;
            case 6:
                try {
                    recorder.surfaceTexture.setOnFrameAvailableListener(null);
                } catch (Exception e) { /* 忽略 */ }
                break;
            default: {
                while (recorder.videoDrainRunning && !Thread.currentThread().isInterrupted()) {
                    // The count goes up before the drain, so the first pass is numbered 1.
                    ++recorder.drainCount;
                    try {
                        recorder.drainVideoEncoder(false);
                    } catch (Throwable t) {
                        AppLogger.getInstance().logError("drain异常[" + recorder.drainCount + "]: " + t.getClass().getSimpleName() + " " + t.getMessage());
                    }
                    // Logs a diagnostic on passes 1, 601, 1201 and so on, which is roughly once a
                    // minute at a 100 ms sleep per pass.
                    if (recorder.drainCount % 600 == 1) {
                        String encStatus = recorder.videoEncoder != null ? "ok" : "null";
                        AppLogger.getInstance().logInfo("drain诊断: 第" + recorder.drainCount + "次 frameCount=" + recorder.encodedFrameCount + " encoder=" + encStatus);
                    }
                    // Same rule as the audio drain: the loop exits on interrupt only once
                    // videoDrainRunning has been cleared.
                    try { Thread.sleep(100L); } catch (InterruptedException e) { if (!recorder.videoDrainRunning) break; }
                }
                break;
            }
        }
    }
}
