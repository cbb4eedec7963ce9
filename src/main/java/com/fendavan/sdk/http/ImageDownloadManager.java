/*
 * Starts image downloads into views by launching one DownloadImageTask per request on a shared
 * executor. The executor and the in-memory cache are static, so every manager instance shares
 * them. The cache is created by the first instance built while Settings.cacheImageInMemory is on.
 */
package com.fendavan.sdk.http;

import android.widget.ImageView;

import com.fendavan.sdk.rokomobi.Settings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageDownloadManager {

    private static final BlockingQueue<Runnable> sPool = new LinkedBlockingQueue<>();
    public static Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(1, 5, 60, TimeUnit.SECONDS, sPool);
    private static InMemoryImageCache inMemoryImageCache;


    public ImageDownloadManager() {
        if (Settings.cacheImageInMemory && inMemoryImageCache == null) {
            ImageDownloadManager.inMemoryImageCache = new InMemoryImageCache();
        }
    }

    /**
     * A positive threadCount replaces the static executor with a fixed pool, which affects every
     * manager; zero or less keeps the current one.
     */
    public ImageDownloadManager(int threadCount) {
        this();
        if (threadCount > 0) {
            ImageDownloadManager.setExecutor(Executors.newFixedThreadPool(threadCount));
        }
    }

    public static void setExecutor(Executor newExecutor) {
        THREAD_POOL_EXECUTOR = newExecutor;
    }

    public void loadImage(String url, ImageView imageView) {
        new DownloadImageTask(imageView, ImageDownloadManager.inMemoryImageCache)
                .executeOnExecutor(THREAD_POOL_EXECUTOR, url);
    }
}
