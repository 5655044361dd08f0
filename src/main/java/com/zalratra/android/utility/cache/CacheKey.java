/*
 * Holds a string key and a Bundle; ViewCache uses the key as map key and module name, the Bundle
 * as initial properties.
 */
package com.zalratra.android.utility.cache;

import android.os.Bundle;

public class CacheKey {
	private String key;
	private Bundle arguments;

	public CacheKey(String key, Bundle arguments) {
		this.key = key;
		this.arguments = arguments;
	}

	public Bundle getArguments() {
		return arguments;
	}

	public String getKey() {
		return key;
	}
}
