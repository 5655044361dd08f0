/*
 * Keeps the chat badge count and the chat-screen-seen flag as ints in ClinicPrefs, and fetches the
 * member's last chat that is not closed. The preference accessors look up ClinicPrefs through
 * MHCClinicLocatorApplication.appContext on every call, so they need the application's onCreate to
 * have run first. fetchLastNotClosedChat sends the current UserAccount's access token and queues
 * the GET on RequestManager. It reports through ResultCallback either the parsed JSONObject or an
 * ErrorInfo whose code is the HTTP status.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat's unread badge and "chat screen seen" flag, kept in the preferences so they survive
 * process death (they feed the launcher badge), and the lookup of the member's open chat.
 */
public class ChatManager {
    private static final String TAG = "MHCChatManager";
    private static final String PREFS_BADGE = "SHARED_PREFERENCES_CLINICLOCATOR_CHAT_BADGE";
    private static final String PREFS_SCREEN_SEEN = "SHARED_PREFERENCES_CLINICLOCATOR_CHAT_SCREEN_SEEN";

    private static ChatManager instance;

    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    private static ClinicPrefs prefs() {
        // Looked up on each call rather than stored, so no context is captured before appContext
        // is set.
        return ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext);
    }

    public int getBadgeCount() {
        return prefs().getInt(PREFS_BADGE);
    }

    public static void setBadgeCount(int count) {
        prefs().putInt(count, PREFS_BADGE);
    }

    /**
     * 0 until markChatScreenSeen(1).
     */
    public int isChatScreenSeen() {
        return prefs().getInt(PREFS_SCREEN_SEEN);
    }

    /**
     * Takes an int rather than a boolean; isChatScreenSeen returns whatever value was stored here.
     */
    public void markChatScreenSeen(int seen) {
        prefs().putInt(seen, PREFS_SCREEN_SEEN);
    }

    /**
     * GET https://clinics.example/api/v3/chats/lastNotClosed with the AccessToken. Result: the
     * chat as a JSONObject (with "uuid"); no open chat is a 404 error.
     */
    public static void fetchLastNotClosedChat(final ResultCallback callback) {
        callback.onStart();

        String url = "https://clinics.example/api/v3/chats/lastNotClosed";
        Map<String, String> headers = new HashMap<String, String>();
        // The token is read when the request is built, so a later login or logout does not change
        // a request already queued.
        headers.put("AccessToken", UserAccount.getInstance().accessToken);
        Log.d(TAG, url);

        FormStringRequest request = new FormStringRequest(Request.Method.GET, url, null, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "response " + response);
                JSONObject chat;
                try {
                    // Any body that is not a JSON object, such as an empty body or an array,
                    // throws here and becomes a parse error.
                    chat = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FlurryAgent.onError("MHCChatManager_ChatParseError", e.getMessage(), e);
                    HashMap<String, String> errors = new HashMap<String, String>();
                    errors.put("Message", "Error in response data.");
                    callback.onResult(null, new ErrorInfo(TAG, errors));
                    return;
                }
                callback.onResult(chat, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "response error " + error.getMessage());
                HashMap<String, String> errors = new HashMap<String, String>();
                // The server's explanation is taken from a "Message" response header, and only
                // when that header is present and non-empty; otherwise the ErrorInfo carries an
                // empty map.
                if (error.networkResponse != null && error.networkResponse.headers != null
                        && error.networkResponse.headers.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty()) {
                    errors.put("Message", error.networkResponse.headers.get("Message"));
                }
                ErrorInfo info = new ErrorInfo(TAG, errors);
                // 0 marks failures with no HTTP response at all, such as a timeout or a lost
                // connection; otherwise it is the status, e.g. 404 when no chat is open.
                info.code = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
                callback.onResult(null, info);
            }
        });
        RequestManager.addToRequestQueue(request);
    }
}
