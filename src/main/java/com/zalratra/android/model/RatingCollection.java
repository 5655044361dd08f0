/*
 * Fetches a clinic's rating summary by master code and keeps each parsed summary in a singleton's
 * map. fetchRatings calls onStart, then answers from that map when useCache is on and the code was
 * fetched before. Otherwise it queues a GET whose listener parses the body with parseSummary,
 * stores the summary and gives one onResult. Errors give a null result and an ErrorInfo carrying
 * the HTTP status.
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clinic ratings by master code, cached in memory per master code. While useCache is on, a
 * master code fetched before is answered from the cache (the clinic list asks once per row).
 */
public class RatingCollection {
    private static final String TAG = "MHCRatingCollection";
    private static RatingCollection instance;

    /**
     * Filled on every successful fetch, whatever useCache is; a later fetch of the same code
     * replaces its entry.
     */
    private Map<String, RatingSummary> summaries = new HashMap<String, RatingSummary>();
    /**
     * False until setUseCache(true), so by default every call goes to the network.
     */
    private boolean useCache;

    public static RatingCollection getInstance() {
        if (instance == null) {
            instance = new RatingCollection();
        }
        return instance;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * params: {"mastercode"}. Result: RatingSummary. GET https://clinics.example/api/v3/ratings
     * answers {"mastercode", "averageRatings", "numberOfRatings", "ratings": [{"ratingid",
     * "rating", "comments", "created"}]}.
     */
    public static void fetchRatings(Map<String, String> params, final ResultCallback callback) {
        callback.onStart();

        // A params map without "mastercode" gives null here, and the HashMap then caches under the
        // null key.
        final String masterCode = params.get("mastercode");
        final RatingCollection collection = getInstance();
        // A hit answers synchronously inside this call, right after onStart, with no request
        // queued.
        if (collection.useCache && collection.summaries.containsKey(masterCode)) {
            callback.onResult(collection.summaries.get(masterCode), null);
            return;
        }

        String url = "https://clinics.example/api/v3/ratings?" + QueryStringBuilder.toQueryString(params);
        Log.d(TAG, url);

        FormStringRequest request = new FormStringRequest(Request.Method.GET, url, params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "response " + response);
                RatingSummary summary;
                try {
                    summary = parseSummary(new JSONObject(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                    FlurryAgent.onError("MHCRatingCollection_RatingsParseError", e.getMessage(), e);
                    HashMap<String, String> errors = new HashMap<String, String>();
                    errors.put("Message", "Error in response data.");
                    callback.onResult(null, new ErrorInfo(TAG, errors));
                    return;
                }
                // Stored only after a full parse, so a failed parse leaves any earlier summary for
                // this code in place.
                collection.summaries.put(masterCode, summary);
                callback.onResult(summary, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "response error " + error.getMessage());
                FlurryAgent.onError("MHCRatingCollection_RatingsResponseError", error.getMessage(), error);
                HashMap<String, String> errors = new HashMap<String, String>();
                // A 409 body is read for its reasons through ClinicCollection.parseErrorMessages,
                // and the map it returns replaces the empty one.
                if (error.networkResponse != null && error.networkResponse.statusCode == 409 && error.networkResponse.data != null) {
                    errors = ClinicCollection.parseErrorMessages(new String(error.networkResponse.data, StandardCharsets.UTF_8), errors);
                }
                // A non-empty Message header then overwrites any Message taken from the body.
                if (error.networkResponse != null && error.networkResponse.headers != null
                        && error.networkResponse.headers.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty()) {
                    errors.put("Message", error.networkResponse.headers.get("Message"));
                }
                ErrorInfo info = new ErrorInfo(TAG, errors);
                // The code is 0 when no HTTP answer came back. Volley's own message text is not
                // added here, so such an error carries an empty map.
                info.code = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
                callback.onResult(null, info);
            }
        });
        RequestManager.addToRequestQueue(request);
    }

    /**
     * Missing keys give defaults: averageRatings 0, numberOfRatings 0 and an empty ratings list.
     * For example {"averageRatings": 4.5, "numberOfRatings": 2} yields 4.5, 2 and no Rating
     * objects. The count is taken as sent, not counted from the list.
     */
    private static RatingSummary parseSummary(JSONObject json) throws JSONException {
        RatingSummary summary = new RatingSummary();
        summary.setMasterCode(json.optString("mastercode"));
        summary.setAverageRating(json.optDouble("averageRatings", 0));
        summary.setNumberOfRatings(json.optInt("numberOfRatings"));
        ArrayList<Rating> ratings = new ArrayList<Rating>();
        JSONArray array = json.optJSONArray("ratings");
        for (int i = 0; array != null && i < array.length(); i++) {
            Rating rating = new Rating();
            // A "ratings" entry that is not an object throws, and fetchRatings then reports a
            // parse error instead of a partial summary.
            rating.readFromJson(array.getJSONObject(i));
            ratings.add(rating);
        }
        summary.setRatings(ratings);
        return summary;
    }
}
