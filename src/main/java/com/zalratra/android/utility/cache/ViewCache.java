package com.zalratra.android.utility.cache;

import android.app.Activity;
import android.content.MutableContextWrapper;

import e.b.m.n;
import e.b.m.v;

import java.util.Map;

/**
 * Static, so entries outlive any single activity until the process ends.
 */
public class ViewCache {
	private final static Map<String, v> cache = new c.d.a<String, v>();

	/**
	 * Returns null for a key that was never preloaded.
	 */
	public static v getView(CacheKey cacheKey) {
		return cache.get(cacheKey.getKey());
	}

	/**
	 * Builds at most once per key: a later call with the same key but different arguments keeps
	 * the first entry.
	 */
	public static void preload(Activity from, CacheKey cacheKey) {
		if (cache.get(cacheKey.getKey()) == null) {
			v view = new v(new MutableContextWrapper(from));
			view.m(((n) from.getApplication()).a().h(), cacheKey.getKey(), cacheKey.getArguments());
			cache.put(cacheKey.getKey(), view);
		}
	}
}
