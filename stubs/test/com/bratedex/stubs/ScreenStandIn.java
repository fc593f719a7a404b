/*
 * STAND-IN (stubs/, test side): the device's screen for Robolectric, which has no MediaProjection, virtual display
 * or screen composition. The picture named by the system property `bratedex.screen` (a PNG path; unset = a black,
 * i.e. blank, screen) is what the screen shows: every frame a virtual display delivers to an ImageReader is that
 * picture, drawn at (0,0) on a black frame of the reader's size. Used through the shadows below, registered with
 * @Config(shadows = {ScreenStandIn.ProjectionManager.class, ScreenStandIn.Projection.class,
 * ScreenStandIn.Display.class, ScreenStandIn.Reader.class}). The app's own code (DeviceService, ScreenCapturer,
 * ImageReaderListener) runs unchanged on top.
 */
package com.bratedex.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the device screen for Robolectric tests. A projection from an OK result gives a
 * MediaProjection, and each virtual display it creates pushes one frame to the ImageReader behind
 * its surface, found through READERS. Calling setSurface pushes another frame. deliver marks the
 * reader pending, counts the frame and posts the listener on the reader's handler or the main
 * looper. acquireLatestImage then draws the bratedex.screen picture on black at the reader's size
 * and wraps it as a one-plane RGBA image.
 */
public final class ScreenStandIn {
    /** Readers by the Surface they hand out, so a display can find the reader it draws into. */
    static final Map<Surface, ImageReader> READERS = new ConcurrentHashMap<>();
    /** Frames delivered so far (all displays). */
    public static volatile int framesDelivered;

    /** The screen as it is now: the picture at (0,0) on black, width x height. */
    public static Bitmap screen(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        String path = System.getProperty("bratedex.screen", "");
        if (!path.isEmpty()) {
            Bitmap picture = BitmapFactory.decodeFile(path);
            if (picture != null) canvas.drawBitmap(picture, 0, 0, null);
        }
        return frame;
    }

    /** A display with a surface shows the screen: the reader behind the surface gets a frame. */
    static void deliver(Surface surface) {
        ImageReader reader = surface == null ? null : READERS.get(surface);
        if (reader == null) return;
        Reader shadow = Shadow.extract(reader);
        shadow.pending = true;
        framesDelivered++;
        if (shadow.listener != null) {
            ImageReader.OnImageAvailableListener l = shadow.listener;
            Handler h = shadow.handler != null ? shadow.handler : new Handler(Looper.getMainLooper());
            h.post(() -> l.onImageAvailable(reader));
        }
    }

    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) return null;
            return Shadow.newInstance(MediaProjection.class, new Class<?>[]{Context.class, IMediaProjection.class},
                    new Object[]{RuntimeEnvironment.getApplication(), null});
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        public final List<MediaProjection.Callback> callbacks = new ArrayList<>();
        public boolean stopped;
        @RealObject MediaProjection real;

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl) {
        }

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, android.hardware.display.DisplayManager dm) {
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            callbacks.add(callback);
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
            callbacks.remove(callback);
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            if (stopped) throw new SecurityException("projection stopped");
            VirtualDisplay vd = Shadow.newInstance(VirtualDisplay.class,
                    new Class<?>[]{DisplayManagerGlobal.class, android.view.Display.class, IVirtualDisplayCallback.class, Surface.class},
                    new Object[]{null, null, null, surface});
            // Delivers one frame when the display is created. Unlike Android, no more frames come
            // while the display stays up, so a test needs setSurface or a new display to get
            // another.
            deliver(surface);
            return vd;
        }

        @Implementation
        protected void stop() {
            stopped = true;
            for (MediaProjection.Callback c : new ArrayList<>(callbacks)) c.onStop();
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        public Surface surface;
        public boolean released;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, android.view.Display display,
                IVirtualDisplayCallback token, Surface surface) {
            this.surface = surface;
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected void setSurface(Surface surface) {
            this.surface = surface;
            deliver(surface);
        }

        /**
         * Ignores the new size, unlike Android, which resizes the display. Frames keep the
         * reader's own width and height.
         */
        @Implementation
        protected void resize(int width, int height, int densityDpi) {
        }

        @Implementation
        protected void release() {
            released = true;
            surface = null;
        }
    }

    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject ImageReader real;
        int width;
        int height;
        Surface surface;
        volatile boolean pending;
        volatile ImageReader.OnImageAvailableListener listener;
        Handler handler;

        @Implementation
        protected static ImageReader newInstance(int width, int height, int format, int maxImages) {
            ImageReader reader = Shadow.newInstance(ImageReader.class,
                    new Class<?>[]{int.class, int.class, int.class, int.class, long.class, android.hardware.camera2.MultiResolutionImageReader.class},
                    new Object[]{width, height, format, maxImages, 0L, null});
            Reader shadow = Shadow.extract(reader);
            shadow.width = width;
            shadow.height = height;
            shadow.surface = new Surface();
            READERS.put(shadow.surface, reader);
            return reader;
        }

        @Implementation
        protected void __constructor__(int width, int height, int format, int maxImages, long usage,
                android.hardware.camera2.MultiResolutionImageReader parent) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected int getImageFormat() {
            // Always RGBA_8888, whatever format newInstance was given, unlike Android, which
            // reports the format the reader was created with.
            return PixelFormat.RGBA_8888;
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) {
            listener = l;
            handler = h;
        }

        @Implementation
        protected Image acquireLatestImage() {
            if (!pending) return null;
            pending = false;
            // The frame is drawn when it is acquired, so it shows the picture the property names
            // now, not the one named when deliver ran.
            return new PictureImage(screen(width, height));
        }

        @Implementation
        protected void close() {
            if (surface != null) READERS.remove(surface);
            listener = null;
        }
    }

    /** One RGBA_8888 frame, laid out as an ImageReader delivers it (one plane, 4 bytes a pixel). */
    public static final class PictureImage extends Image {
        final int width;
        final int height;
        final ByteBuffer buffer;
        final long timestamp = System.nanoTime();

        PictureImage(Bitmap frame) {
            width = frame.getWidth();
            height = frame.getHeight();
            // the bytes as this platform's ARGB_8888 bitmaps lay them out (RGBA on a device), as an
            // RGBA_8888 ImageReader hands them to copyPixelsFromBuffer there
            buffer = ByteBuffer.allocateDirect(width * height * 4);
            frame.copyPixelsToBuffer(buffer);
            buffer.rewind();
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
