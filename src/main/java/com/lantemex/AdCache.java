/*
 * Keeps decoded bitmaps in an in-memory LRU cache keyed by string. Each entry is weighed by its
 * pixel bytes, so the size from AdUtils.getCacheSize acts as a byte budget rather than an entry
 * count. The cache is built once in the constructor; getBitmap and putBitmap depend on that
 * construction having succeeded.
 */
package com.lantemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.lantemex.logging.Logger;

public class AdCache {
    BitmapLruCache memoryCache = null;

    public AdCache(Context ctx) {

        if (ctx != null) {
            try {

                if (memoryCache == null) {
                    int cacheSize = AdUtils.getCacheSize(ctx);
                    memoryCache = new BitmapLruCache(cacheSize);
                }

            } catch (Exception e) {

                // A null context or a failure here only logs, and memoryCache is left null.
                Logger.report(Logger.LogLevel.ERROR, "Failed to initialize Cache Manager", "CacheManager", e);
            }
        }
    }

    public Bitmap getBitmap(String key) {
        return memoryCache.get(key);
    }

    public void putBitmap(String key, Bitmap value) {
        memoryCache.put(key, value);
    }

    protected static class BitmapLruCache extends LruCache<String, Bitmap> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        // Entry size used by the cache
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return bitmapSize(key, value);
        }

        protected int bitmapSize(String key, Bitmap value) {
            // Weight is row bytes times height. For example, a 100x50 bitmap with 400 row bytes
            // weighs 20000. A null value falls back to LruCache's default weight of 1.
            return (value != null) ? value.getRowBytes() * value.getHeight() : super.sizeOf(key, value);
        }
    }
}
