package com.zalratra.android.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalratra.android.application.MHCClinicLocatorApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks once, off the main thread, that the device has a connected network and that a request to
 * the app's server gets an answer, then reports the outcome on the main thread. Any HTTP status
 * counts as an answer.
 */
public class InternetChecker {

    public interface InternetCallback {
        void onInternetChecked(Boolean isAvailable);
    }

    private static final String TAG = "InternetChecker";

    /**
     * The app's server; RequestManager.rewriteUrl points it at the stand-in backend when set.
     */
    private static final String CHECK_URL = "https://portal.example/";

    private static final int TIMEOUT_MS = 10000;

    private final InternetCallback callback;

    /**
     * Starts the check at once.
     */
    public InternetChecker(InternetCallback callback) {
        this.callback = callback;

        ConnectivityManager connectivityManager = (ConnectivityManager) MHCClinicLocatorApplication.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            report(false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                report(isServerReachable());
            }
        }, TAG).start();
    }

    private static boolean isServerReachable() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(RequestManager.rewriteUrl(CHECK_URL)).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            Log.d(TAG, "server answered " + status);
            return true;
        } catch (IOException e) {
            Log.d(TAG, "server not reached: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void report(final boolean available) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInternetChecked(available);
            }
        });
    }
}
