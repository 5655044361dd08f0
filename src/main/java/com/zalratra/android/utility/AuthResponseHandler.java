/*
 * Turns failed network responses into app-wide local broadcasts that ask the UI either to log in
 * again or to enter a one-time password. Each request class in this package calls
 * handleResponseError from its deliverError, after Volley's error listener has run, and passes the
 * URL the request was built with. The check reads the shared UserAccount singleton and skips the
 * listed account endpoints.
 */
package com.zalratra.android.utility;

import android.content.Intent;

import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.model.UserAccount;

import java.util.Arrays;
import java.util.List;

import com.android.volley.VolleyError;

/**
 * Handles authentication errors that might occur due to session invalidation
 */

public class AuthResponseHandler {

    /**
     * Checks volley error response and broadcasts receivers so let them handle it
     *
     * @param url   the url of the failed request
     * @param error the error of the failed request
     */
    public static void handleResponseError(String url, VolleyError error) {
        // Both flags are read from the singleton on every call. If either is false, no broadcast
        // is sent for any status code.
        if (UserAccount.getInstance().program.loginRequired
                && UserAccount.getInstance().loggedIn) {
            // Matching uses exact string equality against the URL the request was constructed
            // with. A URL with a query string, a trailing slash or another host is therefore not
            // excluded.
            List<String> listUrls = Arrays.asList(new String[]{
                    "https://portal.example/api/v3/users/register",
                    "https://portal.example/api/v3/users/login",
                    "https://portal.example/api/v3/users/requestOTP",
                    "https://portal.example/api/v3/users/verifyOTP",
                    "https://portal.example/api/v3/users/verifyEmail",
                    "https://portal.example/api/v3/users/setPassword",
                    "https://portal.example/api/v3/users/resetPassword",
                    "https://portal.example/api/v3/users/retrieveUsername",
                    "https://portal.example/api/v3/users/changePassword"
            });
            if (!listUrls.contains(url)) {
                // No broadcast is sent when error.networkResponse is null.
                if (error.networkResponse != null) {
                    Intent intent;
                    // A 401 or 440 from any URL outside the list prompts a re-login. A 403 prompts
                    // it only from the loginAgreement endpoint, so a 403 from any other URL sends
                    // nothing.
                    if ((error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 440)
                            || (url.equals("https://portal.example/api/v3/users/loginAgreement") && error.networkResponse.statusCode == 403)
                        ) {
                        // Stays null when the response has no Message header, and that null goes
                        // into the intent as the extra.
                        String errorMessage = null;
                        if (error.networkResponse.headers.containsKey("Message")) {
                            errorMessage = error.networkResponse.headers.get("Message");
                        }
                        // Receivers must register with LocalBroadcastManager for this exact action
                        // string and read these extras.
                        intent = new Intent("NOTIFICATION_PROMPT_RELOGIN");
                        intent.putExtra("isRelogin", true);
                        intent.putExtra("statusCode", error.networkResponse.statusCode);
                        intent.putExtra("errorMessage", errorMessage);
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MHCClinicLocatorApplication.appContext).sendBroadcast(intent);
                    }

                    // No status code can satisfy both checks, so one error sends at most one
                    // broadcast.
                    if (error.networkResponse.statusCode == 428) {
                        String errorMessage = null;
                        if (error.networkResponse.headers.containsKey("Message")) {
                            errorMessage = error.networkResponse.headers.get("Message");
                        }
                        intent = new Intent("NOTIFICATION_PROMPT_OTP");
                        intent.putExtra("isRequiredOTP", true);
                        intent.putExtra("statusCode", error.networkResponse.statusCode);
                        intent.putExtra("errorMessage", errorMessage);
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MHCClinicLocatorApplication.appContext).sendBroadcast(intent);
                    }

                }
            }

        }
    }

}
