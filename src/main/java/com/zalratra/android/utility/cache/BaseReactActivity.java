package com.zalratra.android.utility.cache;

import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Activity showing one React Native app. The root view comes from ViewCache when it was
 * preloaded for getLocator(); otherwise a new one is started here for getLocatorName().
 */
public abstract class BaseReactActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {

	private ReactRootView reactRootView;
	private ReactInstanceManager reactInstanceManager;

	/**
	 * Name of the React Native app (the JS main component) this screen runs.
	 */
	protected abstract String getLocatorName();

	/**
	 * Key of the preloaded root view in ViewCache.
	 */
	public abstract CacheKey getLocator();

	protected abstract boolean isDrawerEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();

		reactRootView = ViewCache.getView(getLocator());
		if (reactRootView != null) {
			// The cached view was built on another activity's context: it is moved to this one and
			// taken out of the screen that showed it last.
			if (reactRootView.getContext() instanceof MutableContextWrapper) {
				((MutableContextWrapper) reactRootView.getContext()).setBaseContext(this);
			}
			if (reactRootView.getParent() != null) {
				((ViewGroup) reactRootView.getParent()).removeView(reactRootView);
			}
		} else {
			reactRootView = new ReactRootView(this);
			reactRootView.startReactApplication(reactInstanceManager, getLocatorName(), getLocator().getArguments());
		}
		setContentView(reactRootView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		reactInstanceManager.onHostResume(this, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		reactInstanceManager.onHostPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		reactInstanceManager.onHostDestroy(this);
		// A view of the cache stays mounted for the next screen; only an own view is unmounted.
		if (ViewCache.getView(getLocator()) != reactRootView) {
			reactRootView.unmountReactApplication();
		}
	}

	@Override
	public void onBackPressed() {
		// The JS side gets the back press first and calls invokeDefaultOnBackPressed when it does
		// not handle it.
		reactInstanceManager.onBackPressed();
	}

	@Override
	public void invokeDefaultOnBackPressed() {
		super.onBackPressed();
	}
}
