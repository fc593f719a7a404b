package com.bratedex.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * 屏幕截图（MediaProjection + VirtualDisplay + ImageReader）。单例：DeviceService 在授权后设置
 * projection 并预建暂停的虚拟显示；captureWithLock 接上 ImageReader 的 Surface，等一帧，转成
 * latestFrame 后再暂停。找图、找色、OCR、二维码都在 latestFrame 上计算。
 */
public final class ScreenCapturer {
    public static volatile ScreenCapturer instance;

    /** 需要截图授权的脚本函数（scanQRFile 读文件，不算）。 */
    public static final Pattern SCREEN_CALL = Pattern.compile(
            "\\b(captureScreen|saveScreenshot|saveToGallery|findImages?|findColors?|multiColor|pointColor|ocr|ocrRegion|ocrFind|ocrFindRegion|ocrResults|ocrResultsRegion|scanQR|startRecord)\\s*\\(");

    public final Context context;
    public volatile MediaProjection projection;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public HandlerThread handlerThread;
    public Handler handler;
    public final Object imageLock = new Object();
    public final Object captureLock = new Object();
    public volatile boolean waitingForFrame;
    public volatile CountDownLatch frameLatch;
    /** 最近一次截到的整屏画面（ARGB_8888，屏幕尺寸）。 */
    public volatile Bitmap latestFrame;
    public int screenWidth;
    public int screenHeight;
    public int screenDensity;

    private ScreenCapturer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.densityDpi;
    }

    public static ScreenCapturer getInstance(Context context) {
        ScreenCapturer c = instance;
        if (c == null) {
            synchronized (ScreenCapturer.class) {
                c = instance;
                if (c == null) {
                    c = new ScreenCapturer(context);
                    instance = c;
                }
            }
        }
        return c;
    }

    /** 源码里是否调用了需要屏幕截图的函数（运行前据此申请授权）。 */
    public static boolean containsScreenCall(String src) {
        return src != null && SCREEN_CALL.matcher(src).find();
    }

    public synchronized void ensureHandlerThread() {
        if (handlerThread != null && handlerThread.isAlive()) return;
        handlerThread = new HandlerThread("screen-capture");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /** 建好 ImageReader 和虚拟显示；没有授权时返回 false。 */
    public synchronized boolean ensureVirtualDisplay() {
        MediaProjection mp = projection;
        if (mp == null) return false;
        if (virtualDisplay != null && imageReader != null) return true;
        ensureHandlerThread();
        try {
            synchronized (imageLock) {
                imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
                imageReader.setOnImageAvailableListener(new ImageReaderListener(this), handler);
            }
            virtualDisplay = mp.createVirtualDisplay("BrateDex-capture", screenWidth, screenHeight, screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
            return virtualDisplay != null;
        } catch (Exception e) {
            AppLogger.getInstance().logError("创建虚拟显示失败: " + e.getMessage());
            releaseVirtualDisplay();
            return false;
        }
    }

    public synchronized void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            try { virtualDisplay.release(); } catch (Exception ignored) {}
            virtualDisplay = null;
        }
        synchronized (imageLock) {
            if (imageReader != null) {
                try { imageReader.close(); } catch (Exception ignored) {}
                imageReader = null;
            }
        }
    }

    /**
     * 截一帧到 latestFrame（串行，2 秒等不到帧即失败）。没有投影时先向 DeviceService 要一个
     * （授权还在就会重建）。
     */
    public boolean captureWithLock() {
        synchronized (captureLock) {
            if (projection == null && DeviceService.instance != null) {
                DeviceService.instance.getProjection();
            }
            if (!ensureVirtualDisplay()) {
                // 服务在时 initProjection 已记下原因，建显示失败时 ensureVirtualDisplay 已记下
                if (DeviceService.instance == null) {
                    AppLogger.getInstance().logError("未获取屏幕截图授权，请先在菜单中授权");
                }
                return false;
            }
            CountDownLatch latch = new CountDownLatch(1);
            frameLatch = latch;
            waitingForFrame = true;
            try {
                // 暂停中的虚拟显示（P 及以上 setSurface(null)）在这里重新接上 Surface
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    virtualDisplay.setSurface(imageReader.getSurface());
                }
                // 已经排在队里的帧也算
                final ImageReader reader = imageReader;
                handler.post(() -> new ImageReaderListener(this).onImageAvailable(reader));
                if (!latch.await(2000, TimeUnit.MILLISECONDS)) {
                    AppLogger.getInstance().logError("截图超时：2 秒内没有收到画面");
                    return false;
                }
                return latestFrame != null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                AppLogger.getInstance().logError("截图失败: " + e.getMessage());
                return false;
            } finally {
                waitingForFrame = false;
                frameLatch = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && virtualDisplay != null) {
                    try { virtualDisplay.setSurface(null); } catch (Exception ignored) {}
                }
            }
        }
    }

    /** ImageReader 的一帧转成屏幕大小的 Bitmap（去掉行尾填充），关闭 Image 并放行等待方。 */
    public void readImage(Image image) {
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int width = image.getWidth();
            int height = image.getHeight();
            int pixelStride = plane.getPixelStride();
            int rowPadding = plane.getRowStride() - pixelStride * width;
            Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            buffer.rewind();
            padded.copyPixelsFromBuffer(buffer);
            Bitmap frame = padded;
            if (padded.getWidth() != width) {
                frame = Bitmap.createBitmap(padded, 0, 0, width, height);
                padded.recycle();
            }
            latestFrame = frame;
        } catch (Exception e) {
            AppLogger.getInstance().logError("截图转换失败: " + e.getMessage());
        } finally {
            try { image.close(); } catch (Exception ignored) {}
        }
        waitingForFrame = false;
        CountDownLatch latch = frameLatch;
        if (latch != null) latch.countDown();
    }

    /** 画面是否空白：整帧只有一种颜色（安全窗口、黑屏等），逐行比对，遇到不同颜色即停。 */
    public boolean isBlankScreen() {
        Bitmap frame = latestFrame;
        if (frame == null || frame.isRecycled()) return true;
        int w = frame.getWidth();
        int h = frame.getHeight();
        int first = frame.getPixel(0, 0);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            frame.getPixels(row, 0, w, 0, y, w, 1);
            for (int px : row) {
                if (px != first) return false;
            }
        }
        return true;
    }

    /** 脚本用：截一帧；失败或空白时记日志并返回 null。 */
    public Bitmap captureForScript() {
        if (!captureWithLock()) return null;
        if (isBlankScreen()) {
            AppLogger.getInstance().logError("截图为空白，请重试");
            return null;
        }
        return latestFrame;
    }

    /** saveScreenshot：截一帧存成 PNG（空白画面不保存），返回文件。 */
    public File saveScreenshot(File file) {
        if (!captureWithLock()) return null;
        if (isBlankScreen()) {
            AppLogger.getInstance().logError("截图内容为空白，未保存");
            return null;
        }
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            latestFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            AppLogger.getInstance().logError("截图保存失败: " + e.getMessage());
            return null;
        }
        AppLogger.getInstance().logInfo("截图已保存: " + file.getAbsolutePath());
        return file;
    }

    /** saveToGallery：把图片存进相册（Pictures/BrateDex），返回是否成功。 */
    public boolean saveToGallery(Bitmap bitmap, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BrateDex");
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("相册拒绝写入");
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("无法打开相册文件");
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            AppLogger.getInstance().logInfo("已保存到相册: " + name);
            return true;
        } catch (Exception e) {
            if (uri != null) {
                try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
            }
            AppLogger.getInstance().logError("保存到相册失败: " + e.getMessage());
            return false;
        }
    }

    public void release() {
        releaseVirtualDisplay();
        synchronized (this) {
            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread = null;
                handler = null;
            }
        }
        projection = null;
        latestFrame = null;
    }
}
