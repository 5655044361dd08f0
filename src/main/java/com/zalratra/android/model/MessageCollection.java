/*
 * Caches the member's inbox messages, keeps the unread badge count, and syncs read state with the
 * server. getInstance builds the singleton once and fills it from the stored preferences.
 * fetchMessages downloads the list, parseMessages merges it with messages already read here, and
 * saveMessagesToCache then stores the map and recomputes the badge. For each message read here but
 * still unread on the server, saveMessagesToCache also posts a read notice. unreadOnServer is
 * shared by parseMessages, saveMessagesToCache and the markReadOnServer callbacks; it lives only
 * in memory, so it is empty after a restart until the next fetch.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.google.gson.reflect.TypeToken;
import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's inbox messages, keyed by the message id as a string, kept in the preferences
 * together with the unread count (the Home and launcher badge). A message read here stays read
 * and is reported to the server when the cache is saved.
 */
public class MessageCollection {
    private static final String TAG = "MHCMessageCollection";
    /**
     * Messages are fetched from this address, and markReadOnServer appends "/read" to it.
     */
    private static final String URL = "https://clinics.example/api/v3/messages";
    private static final String PREFS_MESSAGES = "SHARED_PREFERENCES_CLINICLOCATOR_MESSAGES";
    private static final String PREFS_BADGE = "SHARED_PREFERENCES_CLINICLOCATOR_MESSAGE_BADGE";

    private static MessageCollection instance;

    public LinkedHashMap<String, NotificationMessage> messages = new LinkedHashMap<String, NotificationMessage>();
    /** Ids the server still holds as unread. */
    private Set<String> unreadOnServer = new HashSet<String>();

    public static MessageCollection getInstance() {
        if (instance == null) {
            instance = new MessageCollection();
            // Gson gives back the stored map; when nothing is stored it is null and the instance
            // keeps its empty map.
            LinkedHashMap<String, NotificationMessage> cached = (LinkedHashMap<String, NotificationMessage>) prefs()
                    .getObject(PREFS_MESSAGES, new TypeToken<LinkedHashMap<String, NotificationMessage>>() {
                    }.getType());
            if (cached != null) {
                instance.messages = cached;
            }
        }
        return instance;
    }

    private static ClinicPrefs prefs() {
        return ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext);
    }

    /**
     * The unread count as last stored (a push raises it before the next fetch).
     */
    public int getBadgeCount() {
        // Reads the stored value rather than counting the messages, so it can differ from the
        // cache until the next save.
        return prefs().getInt(PREFS_BADGE);
    }

    public static void setBadgeCount(int count) {
        // ClinicPrefs takes the value first and the key second.
        prefs().putInt(count, PREFS_BADGE);
    }

    /**
     * GET https://clinics.example/api/v3/messages with the AccessToken; the answer is {"messages":
     * [{"messageid", "title", "excerpt", "url", "created", "read"}]}, newest first. Result: the
     * shared LinkedHashMap of NotificationMessage in that order. Updates the unread count.
     */
    public static void fetchMessages(Map<String, String> params, final ResultCallback callback) {
        callback.onStart();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("AccessToken", UserAccount.getInstance().accessToken);
        Log.d(TAG, URL);

        FormStringRequest request = new FormStringRequest(Request.Method.GET, URL, params, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "response " + response);
                try {
                    // getJSONArray throws when "messages" is missing; parseMessages assigns its
                    // fields only at the end, so on any parse failure the old messages stay.
                    getInstance().parseMessages(new JSONObject(response).getJSONArray("messages"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FlurryAgent.onError("MHCMessageCollection_MessagesParseError", e.getMessage(), e);
                    HashMap<String, String> errors = new HashMap<String, String>();
                    errors.put("Message", "Error in response data.");
                    callback.onResult(null, new ErrorInfo(TAG, errors));
                    return;
                }
                // Saving before the callback means the preferences and the badge are already
                // updated when the caller reads them.
                saveMessagesToCache();
                // The result is the live map; the next fetch replaces it with a new map rather
                // than changing this one.
                callback.onResult(getInstance().messages, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "response error " + error.getMessage());
                FlurryAgent.onError("MHCMessageCollection_MessagesResponseError", error.getMessage(), error);
                callback.onResult(null, errorInfo(error));
            }
        });
        RequestManager.addToRequestQueue(request);
    }

    /**
     * Replaces the messages by the answer; one already read here stays read.
     */
    private void parseMessages(JSONArray array) throws JSONException {
        // Building a new map drops every cached message the server no longer returns.
        LinkedHashMap<String, NotificationMessage> fetched = new LinkedHashMap<String, NotificationMessage>();
        Set<String> unread = new HashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            NotificationMessage message = new NotificationMessage();
            message.parseFromJson(json);
            String id = String.valueOf(message.getMessageId());
            NotificationMessage cached = messages.get(id);
            // getRead can be null, so only an explicit true counts as read here.
            boolean readHere = cached != null && cached.getRead() != null && cached.getRead();
            // unreadOnServer follows the server's flag alone, even when the message was read here.
            if (!json.optBoolean("read")) {
                unread.add(id);
            }
            // If the server says unread and the cache says read, the message stays read and its id
            // is kept in unread, so the next save posts it to the server.
            message.setRead(json.optBoolean("read") || readHere);
            fetched.put(id, message);
        }
        messages = fetched;
        unreadOnServer = unread;
    }

    /**
     * Stores the messages and the unread count, and tells the server about messages read here
     * (POST https://clinics.example/api/v3/messages/read, form field messageid).
     */
    public static void saveMessagesToCache() {
        MessageCollection collection = getInstance();
        int unread = 0;
        for (Map.Entry<String, NotificationMessage> entry : collection.messages.entrySet()) {
            Boolean read = entry.getValue().getRead();
            // A null read flag counts as unread for the badge.
            if (read == null || !read) {
                unread++;
            } else if (collection.unreadOnServer.contains(entry.getKey())) {
                // One POST is queued for each such message on every save until a success removes
                // its id.
                markReadOnServer(entry.getKey());
            }
        }
        // Stores the whole map under PREFS_MESSAGES; getInstance reads it back on the next start.
        prefs().putObject(collection.messages, PREFS_MESSAGES);
        setBadgeCount(unread);
    }

    private static void markReadOnServer(final String messageId) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("messageid", messageId);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("AccessToken", UserAccount.getInstance().accessToken);

        FormStringRequest request = new FormStringRequest(Request.Method.POST, URL + "/read", form, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The id is removed only on success, which stops later saves from posting it
                // again.
                getInstance().unreadOnServer.remove(messageId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // stays in unreadOnServer, so the next save tries again
                Log.e(TAG, "mark read error " + error.getMessage());
            }
        });
        RequestManager.addToRequestQueue(request);
    }

    private static ErrorInfo errorInfo(VolleyError error) {
        HashMap<String, String> errors = new HashMap<String, String>();
        // The code stays 0 when there is no response.
        int code = 0;
        if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;
            if (code == 409 && error.networkResponse.data != null) {
                // Only a 409 with a body is parsed into field messages, through ClinicCollection.
                errors = ClinicCollection.parseErrorMessages(new String(error.networkResponse.data, StandardCharsets.UTF_8), errors);
            }
            String message = error.networkResponse.headers == null ? null : error.networkResponse.headers.get("Message");
            // A non-empty "Message" header replaces any message taken from the body.
            if (message != null && !message.isEmpty()) {
                errors.put("Message", message);
            }
        } else if (error.getMessage() != null) {
            // With no response and no Volley message, the map stays empty.
            errors.put("Message", error.getMessage());
        }
        ErrorInfo info = new ErrorInfo(TAG, errors);
        info.code = code;
        return info;
    }
}
