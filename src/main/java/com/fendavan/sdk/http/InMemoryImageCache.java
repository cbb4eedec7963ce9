/*
 * Keeps recently used bitmaps, keyed by URL, in an LRU cache capped at one eighth of the VM's
 * maximum heap, with sizes counted in kilobytes.
 */
package com.fendavan.sdk.http;

import android.graphics.Bitmap;
import android.util.LruCache;

public class InMemoryImageCache {
    private static final String TAG = InMemoryImageCache.class.getSimpleName();
    private int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private int cacheSize = maxSize / 8;
    private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return bitmap.getByteCount() / 1024;
        }
    };


    /**
     * An existing entry is kept, so the first bitmap stored for a URL stays until it is evicted.
     */
    public void addInCache(String url, Bitmap bmp) {
        if (getFromCache(url) == null) mMemoryCache.put(url, bmp);
    }

    public Bitmap getFromCache(String url) {
        return mMemoryCache.get(url);

    }
}
