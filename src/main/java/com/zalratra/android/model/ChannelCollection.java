/*
 * Fetches channel data from the YouTube Data API and keeps it in one shared, lazily created
 * ChannelCollection. fetchChannels turns the params into the query string, queues the GET through
 * RequestManager and parses each item into a YoutubeChannel. Only after the whole answer has
 * parsed does it replace the singleton map's contents and pass that same map to the callback.
 * Parse and network failures both report an ErrorInfo tagged with TAG and log to Flurry, and both
 * leave the cached channels unchanged.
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
 * Process-wide cache of the YouTube channels keyed by channel id, in the order of the last answer.
 */
public class ChannelCollection {
    private static final String TAG = "MHCChannelCollection";
    /**
     * Public, and handed out as is by fetchChannels, so callers read, and can change, the very map
     * that the next fetch clears.
     */
    public LinkedHashMap<String, YoutubeChannel> channels = new LinkedHashMap<String, YoutubeChannel>();

    private static ChannelCollection instance;

    public static ChannelCollection getInstance() {
        if (instance == null) {
            instance = new ChannelCollection();
        }
        return instance;
    }

    /**
     * GET https://www.googleapis.com/youtube/v3/channels with the params ({key, id (comma
     * separated), part}) as query. Result: the shared map, rebuilt from the answer.
     */
    public static void fetchChannels(Map<String, String> params, final ResultCallback callback) {
        callback.onStart();

        String url = "https://www.googleapis.com/youtube/v3/channels?" + QueryStringBuilder.toQueryString(params);
        Log.d(TAG, url);

        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.GET, url, params, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String r) {
                        Log.v(TAG, "response " + r);
                        // Parsing into a local map first means a bad answer leaves the shared map
                        // as it was.
                        LinkedHashMap<String, YoutubeChannel> channels = new LinkedHashMap<String, YoutubeChannel>();
                        try {
                            JSONArray items = new JSONObject(r).getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                YoutubeChannel channel = new YoutubeChannel();
                                channel.fromJson(items.getJSONObject(i));
                                // A repeated id keeps its first position but takes the later
                                // item's data, because LinkedHashMap reinsertion does not change
                                // the order.
                                channels.put(channel.getId(), channel);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FlurryAgent.onError("MHCChannelCollection_ChannelParseError", e.getMessage(), e);
                            HashMap<String, String> errors = new HashMap<String, String>();
                            errors.put("Message", "Error in response data.");
                            callback.onResult(null, new ErrorInfo(TAG, errors));
                            return;
                        }
                        // Clearing and refilling, instead of assigning a new map, keeps the same
                        // map object, so any reference taken earlier sees the new channels.
                        getInstance().channels.clear();
                        getInstance().channels.putAll(channels);
                        callback.onResult(getInstance().channels, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "response error " + error.getMessage());
                        FlurryAgent.onError("MHCChannelCollection_ChannelResponseError", error.getMessage(), error);
                        HashMap<String, String> errors = new HashMap<String, String>();
                        // getMessage() can be null, in which case the error carries a null
                        // Message.
                        errors.put("Message", error.getMessage());
                        callback.onResult(null, new ErrorInfo(TAG, errors));
                    }
                }));
    }
}
