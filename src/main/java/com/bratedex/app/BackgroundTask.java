package com.bratedex.app;

/**
 * Multi-kind Runnable posted back to the main thread; kind picks the case, which casts the fields.
 * - kind 1: ApiClient.requestAsync hands the answer (data, error message) to its ResultCallback
 * - kind 2 / 6: EditorActivity / MainActivity run a script once DeviceService (started 500 ms before) is up
 * - kind 4: LogPanel applies the line index built on its read thread (LogViewerAction 1)
 * - kind 9: the screenshot picker's thumbnail load (ImageLoader, path, WeakReference of the ImageView), on the
 *   loader's executor
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // A request sent without a callback (logout) ignores its answer.
                if (first != null) {
                    ((ResultCallback) first).onResult((com.google.gson.JsonObject) second, (String) third);
                }
                return;
            }
            case 2: {
                // EditorActivity.runScript, 500 ms after it started DeviceService: the name and source
                // captured at the tap
                EditorActivity editor = (EditorActivity) first;
                DeviceService service = DeviceService.instance;
                if (service != null) {
                    service.runScript(editor.scriptId, (String) second, (String) third, null);
                } else {
                    AppLogger.getInstance().logError("服务启动超时，未能运行: " + second);
                }
                return;
            }
            case 6: {
                // MainActivity.runScript, 500 ms after it started DeviceService: hand the script over
                ScriptManager.ScriptInfo script = (ScriptManager.ScriptInfo) first;
                DeviceService service = DeviceService.instance;
                if (service != null) {
                    service.runScript(script.id, script.name, (String) second, (Runnable) third);
                } else {
                    AppLogger.getInstance().logError("服务启动超时，未能运行: " + script.name);
                }
                return;
            }
            case 4: {
                LogPanel panel = (LogPanel) first;
                panel.applyIndex((index.LineIndex) second, (String) third);
                return;
            }
            case 9: {
                ImageLoader loader = (ImageLoader) first;
                String path = (String) second;
                java.lang.ref.WeakReference ref = (java.lang.ref.WeakReference) third;
                // Bounds first, then a power-of-two sample so the longer side stays at least thumbSize.
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(path, opts);
                int sample = 1;
                while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= loader.thumbSize) sample *= 2;
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sample;
                android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(path, opts);
                if (bmp == null) return;
                loader.cache.put(path, bmp);
                android.widget.ImageView iv = (android.widget.ImageView) ref.get();
                // A recycled row shows another file by now; its tag says which.
                if (iv != null) {
                    iv.post(() -> {
                        if (path.equals(iv.getTag())) iv.setImageBitmap(bmp);
                    });
                }
                return;
            }
        }
    }
}
