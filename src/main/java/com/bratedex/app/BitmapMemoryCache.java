/*
 * LruCache of Bitmaps whose maxSize must be in the unit sizeOf reports: kilobytes when mode is 0,
 * bytes for any other mode.
 */
package com.bratedex.app;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Bitmap 内存缓存：mode 为 0 时按 KB 计算条目大小，否则按字节计算 */
public final class BitmapMemoryCache extends LruCache
{
    public final int mode;
    public final Object source;

    public BitmapMemoryCache(Object source, int maxSize, int mode) { super(maxSize); this.mode = mode; this.source = source; }

    @Override
    public int sizeOf(Object key, Object value)
    {
        Bitmap bitmap = (Bitmap) value;
        switch (this.mode)
        {
            // Integer division rounds down, so a 1,500-byte bitmap counts as 1.
            case 0: return bitmap.getByteCount() / 1024;
            default: return bitmap.getByteCount();
        }
    }
}
