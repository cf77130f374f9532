/*
 * Loads web images into ImageViews, serving them from a file cache when possible and otherwise
 * downloading on a background thread. The bitmap is posted to the main thread only if the view
 * still wants that url. One loader, holding the application context, is shared by all callers.
 */
package com.fw.gps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows images from the web (AppUpdater's splash picture). Each image is downloaded once and kept
 * in a FileBitmapCache in the app's cache directory, so a later display reads it from the file.
 */
public class ImageLoader {

    private static ImageLoader instance = null;

    /**
     * May be null, and every use checks for that. Without a cache, each display downloads the
     * image again.
     */
    private FileBitmapCache cache;
    /**
     * Bound to the main looper, because the ImageView may only be changed on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        cache = FileBitmapCache.open(context, new File(context.getCacheDir(), "images"), 5242880);
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the shared instance holds no activity.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Shows the image at url in view. defaultImage, when not 0, is a drawable shown until the
     * image arrives and kept when it cannot be loaded.
     */
    public void displayImage(final ImageView view, final String url, int defaultImage) {
        if (defaultImage != 0) {
            view.setImageResource(defaultImage);
        }
        if (url == null || url.length() == 0) {
            return;
        }
        // The tag is set before any async work. The check after download compares against it, so
        // only the last url given to a view wins.
        view.setTag(url);
        Bitmap cached = cache == null ? null : cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Starts one thread per uncached display. Two displays of the same url both download it.
        new Thread(new Runnable() {
            public void run() {
                // A null result means the download or decoding failed, and the default image
                // stays.
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                if (cache != null) {
                    cache.put(url, bitmap);
                }
                handler.post(new Runnable() {
                    public void run() {
                        // The view may have been given another url meanwhile.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    private Bitmap download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read may take up to 10 seconds before failing.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, and the caller treats that
                // as a failure.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
