package com.zalratra.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import c.d.e_2;
import e.a.a.l;
import e.a.a.m;

public class RequestManager {

    private static m queue;
    public static ImageLoader imageLoader;
    public static int pendingRequests;

    private static final int MAX_MEMORY_KB = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * This budget and g both work in kilobytes: a 256 MB heap limit gives 262144 KB and a cache of
     * 32768 KB.
     */
    private static final int CACHE_SIZE = MAX_MEMORY_KB / 8;
    private static final e_2<String, Bitmap> bitmapCache;
    static{
        bitmapCache = new e_2<String, Bitmap>(CACHE_SIZE){
            @Override
            protected int g(String key, Bitmap bitmap) {
                // Bitmap.getByteCount exists only from HONEYCOMB_MR1. Older versions use row bytes
                // times height instead.
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ?
                       bitmap.getByteCount() / 1024:bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public static e_2<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public static void clearBitmapCache(){
        bitmapCache.c();
    }

    public static void init(Context context) {
        queue = Volley.newRequestQueue(context);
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
                                            return RequestManager.getBitmapCache().d(url);
                                    }

                                    @Override
                                    public void putBitmap(String url, Bitmap bmp) {
                                        Log.d("RequestManager", "putBitmap: "+bmp);
                                        RequestManager.getBitmapCache().e(url, bmp);
                                    }


                                });

        // Reset on each init. The count rises in addToRequestQueue and falls once per request on
        // its success or error path.
        pendingRequests = 0;
    }

    /**
     * Adds a volley request to the request queue.
     * @param request request to add to the queue
     */
    public static <T> void addToRequestQueue(l<T> request) {
        getRequestQueue().a(request);
        // Counted only after the queue accepts the request. Without init, getRequestQueue throws
        // and nothing is counted.
        pendingRequests++;
    }

    private static m getRequestQueue() {
        if (queue == null) {
            throw new IllegalStateException("Not initialized");
        }
        return queue;
    }

}
