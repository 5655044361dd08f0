/*
 * Configures BaseReactActivity for one locator screen, identified by a shared CacheKey, with the
 * navigation drawer turned off. Each time it resumes it clears the app's notifications, and its
 * visible lifetime is wrapped in a Flurry session.
 */
package com.zalratra.android.activity;

import android.app.NotificationManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.cache.BaseReactActivity;
import com.zalratra.android.utility.cache.CacheKey;

public class MHCReactActivity extends BaseReactActivity {

    /**
     * Static key shared by getLocatorName and getLocator, so both always answer for the same
     * locator.
     */
    public static final CacheKey clinicLocator = new CacheKey("MHCClinicNetworkLocator", null);

    @Override
    protected String getLocatorName() {
        return clinicLocator.getKey();
    }

    @Override
    public CacheKey getLocator() {
        return clinicLocator;
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // cancelAll removes every notification this app has posted, each time the screen returns
        // to the foreground.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flurry Analytics
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("MHCReactActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
