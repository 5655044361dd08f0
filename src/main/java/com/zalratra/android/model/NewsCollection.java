/*
 * Fetches the web news list of one category and hands it to a ResultCallback. fetchNews calls
 * onStart at once and queues a Volley GET through RequestManager. One of the two listeners then
 * gives exactly one onResult: a list of NewsItem on success, or null with an ErrorInfo tagged with
 * TAG. Each failure is also reported to Flurry.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Health web news by category.
 */
public class NewsCollection {
    private static final String TAG = "MHCNewsCollection";

    /**
     * params: {"type": "0" Healthcare | "1" Wellness | "2" Laughter}. GET
     * https://clinics.example/api/v3/news?type=N answers [{"title", "link"}]. Result: ArrayList
     * of NewsItem in that order.
     */
    public static void fetchNews(HashMap<String, String> params, final ResultCallback callback) {
        callback.onStart();

        String url = "https://clinics.example/api/v3/news?" + QueryStringBuilder.toQueryString(params);
        Log.d(TAG, url);

        // Headers are null, so this call sends no AccessToken, unlike the rewards calls.
        FormStringRequest request = new FormStringRequest(Request.Method.GET, url, params, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "response " + response);
                ArrayList<NewsItem> news = new ArrayList<NewsItem>();
                try {
                    JSONArray array = new JSONArray(response);
                    // Items keep the array's order, and an answer of "[]" gives an empty list, not
                    // null.
                    for (int i = 0; i < array.length(); i++) {
                        NewsItem item = new NewsItem();
                        item.parseJson(array.getJSONObject(i));
                        news.add(item);
                    }
                } catch (JSONException e) {
                    // One bad entry drops the whole list: the items parsed so far are discarded
                    // and the caller sees only the error.
                    e.printStackTrace();
                    FlurryAgent.onError("MHCNewsCollection_NewsParseError", e.getMessage(), e);
                    HashMap<String, String> errors = new HashMap<String, String>();
                    errors.put("Message", "Error in response data.");
                    callback.onResult(null, new ErrorInfo(TAG, errors));
                    return;
                }
                callback.onResult(news, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "response error " + error.getMessage());
                FlurryAgent.onError("MHCNewsCollection_NewsResponseError", error.getMessage(), error);
                HashMap<String, String> errors = new HashMap<String, String>();
                // The value is Volley's own message text, which can be null.
                errors.put("Message", error.getMessage());
                callback.onResult(null, new ErrorInfo(TAG, errors));
            }
        });
        RequestManager.addToRequestQueue(request);
    }
}
