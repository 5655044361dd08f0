/*
 * Keeps one ReactRootView per key in a static map: preload builds and starts a view once, and
 * getView then returns it, or null for a key never preloaded.
 */
package com.zalratra.android.utility.cache;

import android.app.Activity;
import android.content.MutableContextWrapper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;

import java.util.Map;

public class ViewCache {
	private final static Map<String, ReactRootView> cache = new androidx.collection.ArrayMap<String, ReactRootView>();

	public static ReactRootView getView(CacheKey cacheKey) {
		return cache.get(cacheKey.getKey());
	}

	public static void preload(Activity from, CacheKey cacheKey) {
		// A key already present is left alone, so later preloads with different arguments keep the
		// first view.
		if (cache.get(cacheKey.getKey()) == null) {
			ReactRootView view = new ReactRootView(new MutableContextWrapper(from));
			view.startReactApplication(((ReactApplication) from.getApplication()).getReactNativeHost().getReactInstanceManager(), cacheKey.getKey(), cacheKey.getArguments());
			cache.put(cacheKey.getKey(), view);
		}
	}
}
