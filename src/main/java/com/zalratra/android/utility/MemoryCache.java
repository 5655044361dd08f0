package com.zalratra.android.utility;

import android.util.Log;

import c.d.e_2;

public class MemoryCache {
    private e_2<Object, Object> cache;
    private static MemoryCache instance;
    private static String TAG = "MHCMemoryCache";

    private MemoryCache(){
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // An eighth of the maximum heap in KB, e.g. a 256 MB limit gives 32768.
        final int cacheSize = memClass / 8;
        cache = new e_2<>(cacheSize);
    }

    public static MemoryCache getInstance(){
        if(instance == null){
            instance = new MemoryCache();
        }
        return instance;
    }

    public Object get(String key) {
        return cache.d(key);
    }

    public void put(String key, Object object) {
        // Existing keys are never overwritten; later puts for the same key are ignored.
        if(get(key) == null){
            Log.d(TAG, "Object is added, "+ key);
            cache.e(key, object);
        }
    }
}
