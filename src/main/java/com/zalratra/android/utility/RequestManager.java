/*
 * Static home of the app's single Volley request queue, its image loader and a shared bitmap
 * cache. init must run before addToRequestQueue, which otherwise throws IllegalStateException.
 * init builds the queue over an HurlStack whose URL rewriter passes each request URL through
 * rewriteUrl, and it resets pendingRequests. addToRequestQueue raises that counter, and each
 * request class in this package lowers it once on delivering a response or an error.
 */
package com.zalratra.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import androidx.collection.LruCache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class RequestManager {

    private static RequestQueue queue;
    public static ImageLoader imageLoader;
    public static int pendingRequests;

    private static final int MAX_MEMORY_KB = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * This budget and sizeOf both work in kilobytes: a 256 MB heap limit gives 262144 KB and a cache of
     * 32768 KB.
     */
    private static final int CACHE_SIZE = MAX_MEMORY_KB / 8;
    private static final LruCache<String, Bitmap> bitmapCache;
    static{
        bitmapCache = new LruCache<String, Bitmap>(CACHE_SIZE){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // getByteCount exists only from HONEYCOMB_MR1, so older levels compute row bytes
                // times height. Both branches divide by 1024 to match the kilobyte units of
                // CACHE_SIZE.
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ?
                       bitmap.getByteCount() / 1024:bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public static LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public static void clearBitmapCache(){
        bitmapCache.evictAll();
    }

    /**
     * The backend setting: when the system property "backend.url" names a base URL, every request
     * keeps its path and query and goes to that base instead of the host written in the code.
     */
    public static final String BACKEND_URL_PROPERTY = "backend.url";

    public static String rewriteUrl(String url) {
        String base = System.getProperty(BACKEND_URL_PROPERTY);
        // Returns the URL unchanged when the property is unset or empty, when the URL is null, or
        // when it is not http or https; the scheme match ignores case. File URLs are therefore
        // never rewritten.
        if (base == null || base.isEmpty() || url == null || !url.matches("(?i)https?://.*")) {
            return url;
        }
        // Finds the first slash after the host. Example: for a path of /api/v3/users/login?x=1,
        // the result is the base with trailing slashes trimmed followed by that path and query. A
        // URL with nothing after the host gets the trimmed base plus a single slash.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
    }

    public static void init(Context context) {
        queue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return RequestManager.rewriteUrl(originalUrl);
            }
        }));
        imageLoader = new ImageLoader(queue,
                                new ImageLoader.ImageCache() {

                                    @Override
                                    public Bitmap getBitmap(String url) {
                                        Log.d("RequestManager", "getBitmap: url -  "+url);
                                        if(url.contains("file://")){
                                            int index = url.indexOf("file://")+7;
                                            return BitmapFactory.decodeFile(url.substring(index));
                                        }
                                        else
                                            return RequestManager.getBitmapCache().get(url);
                                    }

                                    @Override
                                    public void putBitmap(String url, Bitmap bmp) {
                                        Log.d("RequestManager", "putBitmap: "+bmp);
                                        RequestManager.getBitmapCache().put(url, bmp);
                                    }


                                });

        pendingRequests = 0;
    }

    /**
     * Adds a volley request to the request queue.
     * @param request request to add to the queue
     */
    public static <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
        pendingRequests++;
    }

    private static RequestQueue getRequestQueue() {
        if (queue == null) {
            throw new IllegalStateException("Not initialized");
        }
        return queue;
    }

}
