/*
 * Receives frame-available events from a ScreenCapturer's ImageReader and passes the newest frame
 * to readImage, but only while the capturer is waiting for a frame.
 */
package com.bratedex.app;

import android.media.Image;
import android.media.ImageReader;

public final class ImageReaderListener implements ImageReader.OnImageAvailableListener {

    public final ScreenCapturer owner;

    public ImageReaderListener(ScreenCapturer owner) {
        this.owner = owner;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (!owner.waitingForFrame)
            return;
        // imageReader is reread under imageLock, so a reader cleared under that lock is seen as
        // null and the event is dropped.
        synchronized (owner.imageLock) {
            ImageReader imageReader = owner.imageReader;
            if (imageReader == null)
                return;
            Image image = null;
            try {
                image = imageReader.acquireLatestImage();
            } catch (Exception e) {
                AppLogger.getInstance().logError("截图监听器取帧失败: " + e.getMessage());
                return;
            }
            if (image != null) {
                owner.readImage(image);
            }
        }
    }
}
