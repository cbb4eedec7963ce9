/*
 * Loads a bitmap from a URL on an executor thread and shows it in an ImageView on the UI thread,
 * optionally through a shared in-memory cache keyed by URL. The image is fetched twice. The first
 * fetch decodes only its bounds. calculateInSampleSize then picks a power-of-two downsampling
 * factor from those bounds and the screen width, and the second fetch decodes the reduced bitmap.
 */
package com.fendavan.sdk.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fendavan.sdk.rokomobi.Settings;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, String, Bitmap> {
    private String TAG = DownloadImageTask.class.getSimpleName();
    private ImageView imageView;
    /**
     * width stays 160 only when the view has no Context; otherwise the constructor sets it to the
     * display width in pixels.
     */
    private int width = 160;
    private int height = 160;
    private InMemoryImageCache imageCache;


    public DownloadImageTask(ImageView bmImage, InMemoryImageCache inMemoryImageCache) {
        this.imageView = bmImage;
        DisplayMetrics dm = new DisplayMetrics();
        if (bmImage.getContext() != null) {
            ((WindowManager) bmImage.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            width = dm.widthPixels;
        }
        this.imageCache = inMemoryImageCache;
    }

    /**
     * Example: outWidth 1000 and width 300 give 1, then 2 (1000/1 > 300), then 4 (1000/2 = 500 >
     * 300), and stop because 1000/4 = 250 ≤ 300, so 4 is returned. An outWidth of 0 returns 1.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options) {
        int outDimension = options.outWidth;
        int reqDimension = width;
        int inSampleSize = 1;

        // halve the image until its width fits the screen width
        while (outDimension / inSampleSize > reqDimension) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        boolean isInCache = false;
        String pictureURL = urls[0];

        Bitmap result = null;
        // A cache hit skips both network fetches. The cache is used only when an instance was
        // passed in and the Settings flag is on.
        if (imageCache != null && Settings.cacheImageInMemory) {
            if (imageCache.getFromCache(pictureURL) != null) {
                result = imageCache.getFromCache(pictureURL);
                isInCache = true;
            }
        }
        try {
            if (!isInCache) {
                InputStream inputStream1 = new URL(urls[0]).openStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight
                // without allocating pixels, so a second stream is opened for the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream1, null, options);
                inputStream1.close();
                InputStream inputStream2 = new URL(urls[0]).openStream();
                options.inJustDecodeBounds = false;

                options.inSampleSize = calculateInSampleSize(options);
                result = BitmapFactory.decodeStream(inputStream2, null, options);
                inputStream2.close();

                if (Settings.cacheImageInMemory && imageCache != null) {
                    imageCache.addInCache(urls[0], result);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error " + e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (imageView != null && result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
