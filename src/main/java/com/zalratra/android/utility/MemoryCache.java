/*
 * Process-wide LRU cache, created lazily by getInstance. Its budget is an eighth of the maximum
 * heap in kilobytes. Bitmaps weigh their size in KB and any other value weighs one unit, and put
 * never overwrites an existing key.
 */
package com.zalratra.android.utility;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

public class MemoryCache {
    private LruCache<Object, Object> cache;
    private static MemoryCache instance;
    private static String TAG = "MHCMemoryCache";

    private MemoryCache(){
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = memClass / 8;
        // Example: a 128 MB heap limit gives 131072 KB and a budget of 16384 units, so a 1000x1000
        // ARGB_8888 bitmap of 4,000,000 bytes takes 3906 units.
        cache = new LruCache<Object, Object>(cacheSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                return value instanceof Bitmap ? ((Bitmap) value).getByteCount() / 1024 : 1;
            }
        };
    }

    public static MemoryCache getInstance(){
        if(instance == null){
            instance = new MemoryCache();
        }
        return instance;
    }

    public Object get(String key) {
        return cache.get(key);
    }

    public void put(String key, Object object) {
        if(get(key) == null){
            Log.d(TAG, "Object is added, "+ key);
            cache.put(key, object);
        }
    }
}
