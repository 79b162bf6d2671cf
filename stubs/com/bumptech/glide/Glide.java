/*
 * Stand-in entry point of the image loader whose other classes appear under shortened names in
 * com.bumptech.glide (f.b.i target, f.b_2 request, load.c_2 key, g.b / g.c signatures). Written
 * for the thumbnail rows: load(...) fetches the URL with an HTTP GET on a background thread,
 * decodes it with BitmapFactory and hands a BitmapDrawable to the target on the main thread.
 * Decoded images are kept in a small memory cache keyed by URL and signature.
 */
package com.bumptech.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;

import com.bumptech.glide.f.b.i;
import com.bumptech.glide.f.b_2;
import com.bumptech.glide.g.b;
import com.bumptech.glide.load.c_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public final class Glide {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    /** Decoded images, at most about 4 MB of pixels. */
    private static final LruCache<List<Object>, Bitmap> sCache = new LruCache<List<Object>, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(List<Object> key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Loads the image at url into the target. Any request the target still holds is cleared
     * first, and the new one is set on the target. Call on the main thread.
     *
     * @param signature tells versions of the same URL apart; null counts as no signature
     * @return the request, which the caller may clear
     */
    public static b_2 load(Context context, String url, c_2 signature, i<Drawable> target) {
        b_2 previous = target.getRequest();
        if (previous != null) {
            previous.clear();
        }
        LoadRequest request = new LoadRequest(context.getApplicationContext().getResources(),
                url, Arrays.<Object>asList(url, signature != null ? signature : b.a()), target);
        target.setRequest(request);
        request.begin();
        return request;
    }

    private static final class LoadRequest implements b_2 {
        private final Resources mResources;
        private final String mUrl;
        private final List<Object> mCacheKey;
        private final i<Drawable> mTarget;
        private FetchTask mTask;
        private boolean mCleared;

        LoadRequest(Resources resources, String url, List<Object> cacheKey, i<Drawable> target) {
            mResources = resources;
            mUrl = url;
            mCacheKey = cacheKey;
            mTarget = target;
        }

        void begin() {
            if (mUrl == null || mUrl.isEmpty()) {
                mTarget.onLoadFailed(new IllegalArgumentException("No image URL"), null);
                return;
            }
            Bitmap cached = sCache.get(mCacheKey);
            if (cached != null) {
                mTarget.onResourceReady(new BitmapDrawable(mResources, cached));
                return;
            }
            mTarget.onLoadStarted(null);
            mTask = new FetchTask();
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
        }

        @Override
        public void clear() {
            if (mCleared) {
                return;
            }
            mCleared = true;
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
            mTarget.onLoadCleared(null);
        }

        void onFetched(Bitmap bitmap, Exception error) {
            mTask = null;
            if (mCleared) {
                return;
            }
            if (bitmap == null) {
                mTarget.onLoadFailed(error, null);
            } else {
                sCache.put(mCacheKey, bitmap);
                mTarget.onResourceReady(new BitmapDrawable(mResources, bitmap));
            }
        }

        private final class FetchTask extends AsyncTask<String, Void, Bitmap> {
            private Exception mError;

            @Override
            protected Bitmap doInBackground(String... urls) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + urls[0]);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap == null) {
                            throw new IOException("Cannot decode image at " + urls[0]);
                        }
                        return bitmap;
                    }
                } catch (IOException | RuntimeException e) {
                    mError = e;
                    return null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onFetched(bitmap, mError);
            }
        }
    }
}
