/*
 * Keeps one shared, insertion-ordered map of video items keyed by playlist item id, and fills it
 * from the YouTube Data API playlistItems endpoint. fetchPlaylist calls onStart and clears the map
 * when no pageToken is given. It then queues a GET through RequestManager. On success, parseItems
 * adds or updates items, and the callback gets the whole map plus the next page token, so pages
 * build up across calls. Parse and network failures both reach the callback as an ErrorInfo with a
 * "Message" entry.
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

public class VideoCollection {
    private static final String TAG = "MHCVideoCollection";
    /**
     * Insertion order keeps response order, so later pages come after earlier ones. An id seen
     * again keeps its first position, because re-putting an existing key does not move it.
     */
    public LinkedHashMap<String, VideoItem> videos = new LinkedHashMap<String, VideoItem>();

    private static VideoCollection instance;

    /**
     * Creates and stores an empty item when the id is absent, so the caller gets an item that
     * already lives in the map and can fill it in place.
     */
    public static VideoItem videoById(String id) {
        VideoItem item = VideoCollection.getInstance().videos.get(id);
        if (item == null) {
            item = new VideoItem();
            VideoCollection.getInstance().videos.put(id, item);
        }
        return item;
    }

    /**
     * params are used both as the URL query string and as the request's params argument.
     */
    public static void fetchPlaylist(Map<String, String> params, final PlaylistCallback callback) {
        callback.onStart();

        // A request without a page token starts a fresh listing
        if (!params.containsKey("pageToken")) {
            VideoCollection.getInstance().videos.clear();
        }

        String url = "https://www.googleapis.com/youtube/v3/playlistItems?"
                + QueryStringBuilder.toQueryString(params);

        Log.d(TAG, url);

        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.GET,
                url,
                params,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String r) {
                        Log.v(TAG, "response success");
                        Log.v(TAG, "response " + r);

                        JSONArray data1 = null;
                        String nextPgToken = null;
                        JSONObject jsonResp = null;
                        try {
                            jsonResp = new JSONObject(r);
                            // The token is null when the response has no nextPageToken.
                            nextPgToken = jsonResp.optString("nextPageToken", null);
                            // getJSONArray throws when "items" is missing, so the map is changed
                            // only after this succeeds. A first-page request has already cleared
                            // the map by then, so on failure it stays empty.
                            data1 = jsonResp.getJSONArray("items");
                            parseItems(data1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FlurryAgent.onError("MHCVideoCollection_VideoListParseError", e.getMessage(), e);
                            HashMap<String, String> errorMap = new HashMap<>();
                            errorMap.put("Message", "Error in response data.");
                            ErrorInfo error = new ErrorInfo(TAG, errorMap);
                            callback.onResult(null, null, error);
                            return;
                        }

                        // Passes the shared map itself, so it holds every page fetched since the
                        // last clear.
                        callback.onResult(VideoCollection.getInstance().videos, nextPgToken, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "response error");
                        Log.e(TAG, "response " + error.getMessage());

                        FlurryAgent.onError("MHCVideoCollection_VideoListResponseError", error.getMessage(),
                                error);

                        // Network failures reuse Volley's message text as the "Message" entry.
                        HashMap<String, String> errorMap = new HashMap<>();
                        errorMap.put("Message", error.getMessage());
                        ErrorInfo err = new ErrorInfo(TAG, errorMap);
                        callback.onResult(null, null, err);
                    }
                }
        ));
    }

    private static void parseItems(JSONArray items) {
        JSONObject item;
        JSONObject snippet;

        for (int i = 0; i < items.length(); i++) {
            item = items.optJSONObject(i);

            snippet = item.optJSONObject("snippet");
            // Entries titled "Private video", in any letter case, are skipped and never enter the
            // map.
            if (snippet.optString("title").equalsIgnoreCase("Private video")) {
                continue;
            }

            // Keyed by the playlist item's "id"; an existing item is updated in place by fromJson.
            videoById(item.optString("id")).fromJson(item);
        }
    }

    public VideoCollection() {
    }

    public static VideoCollection getInstance() {
        if (instance == null) {
            instance = new VideoCollection();
        }

        return instance;
    }
}
