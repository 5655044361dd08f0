/*
 * Keeps one process-wide, insertion-ordered map of YouTube playlists and fills it page by page.
 * Each fetchPlaylists call gives onStart, then one onResult carrying either the shared map and the
 * next page token, or nulls and an ErrorInfo. A first-page call (no "pageToken") empties the map
 * before its request is queued, and later pages add to it. The map's order is therefore the order
 * in which the pages arrived.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.QueryStringBuilder;
import com.zalratra.android.utility.RequestManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide cache of a channel's playlists keyed by playlist id, in the order they arrived
 * (like VideoCollection for playlist items).
 */
public class PlaylistCollection {
    private static final String TAG = "MHCPlaylistCollection";
    /**
     * Keyed by playlist id. A repeated id replaces the value but keeps its first position, as
     * LinkedHashMap does on re-insertion.
     */
    public LinkedHashMap<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();

    private static PlaylistCollection instance;

    /**
     * Created on the first call; the map then lives as long as the process.
     */
    public static PlaylistCollection getInstance() {
        if (instance == null) {
            instance = new PlaylistCollection();
        }
        return instance;
    }

    /**
     * GET https://www.googleapis.com/youtube/v3/playlists with the params as query. A request
     * without "pageToken" starts a fresh listing. onResult gets the shared map and the next page
     * token (null on the last page), or null, null and an error.
     */
    public static void fetchPlaylists(Map<String, String> params, final PlaylistCallback callback) {
        callback.onStart();

        // Cleared before the request goes out, so a caller holding the map sees it empty until the
        // first page arrives, and still empty if that page fails.
        if (!params.containsKey("pageToken")) {
            getInstance().playlists.clear();
        }

        String url = "https://www.googleapis.com/youtube/v3/playlists?" + QueryStringBuilder.toQueryString(params);
        Log.d(TAG, url);

        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.GET, url, params, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String r) {
                        Log.v(TAG, "response " + r);
                        String nextPageToken;
                        try {
                            JSONObject json = new JSONObject(r);
                            // Gives null, not "", when the answer has no token, which marks the
                            // last page.
                            nextPageToken = json.optString("nextPageToken", null);
                            // A missing "items" array throws and takes the parse-error path.
                            JSONArray items = json.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                Playlist playlist = new Playlist();
                                playlist.fromJson(item);
                                // Playlists put before a failing item stay in the map even though
                                // the caller then gets an error.
                                getInstance().playlists.put(playlist.getId(), playlist);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FlurryAgent.onError("MHCPlaylistCollection_PlaylistParseError", e.getMessage(), e);
                            HashMap<String, String> errors = new HashMap<String, String>();
                            errors.put("Message", "Error in response data.");
                            callback.onResult(null, null, new ErrorInfo(TAG, errors));
                            return;
                        }
                        // The shared map itself is passed, not a copy, so it holds every page
                        // fetched so far.
                        callback.onResult(getInstance().playlists, nextPageToken, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "response error " + error.getMessage());
                        FlurryAgent.onError("MHCPlaylistCollection_PlaylistResponseError", error.getMessage(), error);
                        HashMap<String, String> errors = new HashMap<String, String>();
                        errors.put("Message", error.getMessage());
                        callback.onResult(null, null, new ErrorInfo(TAG, errors));
                    }
                }));
    }
}
