/*
 * Calls the rewards endpoints and turns each answer into Reward objects. Each public method builds
 * a fresh query or form map from the caller's params plus its own keys. It then hands a URL and a
 * Parser to send, which queues a FormStringRequest carrying the AccessToken header. The success
 * listener runs the Parser, and the error listener builds its ErrorInfo through errorInfo. No
 * state is kept between calls.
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rewards catalogue on the clinics host: categories, a category's rewards, one reward with
 * the member record's redemption, and redeeming. Every call sends the member's AccessToken. Each
 * call gives onStart first, then exactly one onResult.
 */
public class RewardCollection {
    private static final String TAG = "MHCRewardCollection";
    private static final String BASE_URL = "https://clinics.example/api/v3/rewards";

    /** Parses a successful answer into the callback's result. */
    private interface Parser {
        /**
         * Lets every call share one request and error path while each public method decides how
         * the body becomes a result. A JSONException thrown here becomes a parse error in send.
         */
        Object parse(String response) throws JSONException;
    }

    /**
     * Result: List of Reward whose getName()/getSlug() are the categories.
     */
    public static void fetchRewardCategories(Map<String, String> params, ResultCallback callback) {
        // The params are copied, so the caller's map is never changed; null params are allowed.
        Map<String, String> query = new HashMap<String, String>();
        if (params != null) {
            query.putAll(params);
        }
        send(Request.Method.GET, BASE_URL + "/categories" + queryString(query), null, new Parser() {
            @Override
            public Object parse(String response) throws JSONException {
                return parseRewards(new JSONArray(response));
            }
        }, callback);
    }

    /**
     * Result: List of Reward of the category with this slug.
     */
    public static void fetchCategoryRewards(Map<String, String> params, String slug, ResultCallback callback) {
        Map<String, String> query = new HashMap<String, String>();
        if (params != null) {
            query.putAll(params);
        }
        // Set after the copy, so it overrides any "category" the caller passed.
        query.put("category", slug);
        send(Request.Method.GET, BASE_URL + queryString(query), null, new Parser() {
            @Override
            public Object parse(String response) throws JSONException {
                return parseRewards(new JSONArray(response));
            }
        }, callback);
    }

    /**
     * Result: the Reward, with the redeemed fields set when this member record has redeemed it.
     */
    public static void fetchReward(Map<String, String> params, String pk, String appName, String memberRecordId, ResultCallback callback) {
        Map<String, String> query = new HashMap<String, String>();
        if (params != null) {
            query.putAll(params);
        }
        // These three keys override same-named caller keys; a null argument is kept as a null map
        // value.
        query.put("pk", pk);
        query.put("appName", appName);
        query.put("memberRecordId", memberRecordId);
        send(Request.Method.GET, BASE_URL + "/detail" + queryString(query), null, new Parser() {
            @Override
            public Object parse(String response) throws JSONException {
                Reward reward = new Reward();
                reward.parseJson(new JSONObject(response));
                return reward;
            }
        }, callback);
    }

    /**
     * Redeems under the member record (form fields pk, appName, memberRecordId). Result: a Reward
     * carrying redeemedDescription, redeemedReference and redeemedDate.
     */
    public static void redeemReward(Map<String, String> params, String pk, String appName, String memberRecordId, ResultCallback callback) {
        Map<String, String> form = new HashMap<String, String>();
        if (params != null) {
            form.putAll(params);
        }
        form.put("pk", pk);
        form.put("appName", appName);
        form.put("memberRecordId", memberRecordId);
        // Only the POST form goes through withoutNulls. The GET calls pass a null form and carry
        // everything in the URL.
        send(Request.Method.POST, BASE_URL + "/redeem", withoutNulls(form), new Parser() {
            @Override
            public Object parse(String response) throws JSONException {
                Reward reward = new Reward();
                reward.parseJson(new JSONObject(response));
                return reward;
            }
        }, callback);
    }

    private static List<Reward> parseRewards(JSONArray array) throws JSONException {
        List<Reward> rewards = new ArrayList<Reward>();
        // Keeps the array's order. One entry that is not an object throws, and the whole list is
        // dropped.
        for (int i = 0; i < array.length(); i++) {
            Reward reward = new Reward();
            reward.parseJson(array.getJSONObject(i));
            rewards.add(reward);
        }
        return rewards;
    }

    /** A null value goes as an empty one (Volley refuses null form values). */
    private static Map<String, String> withoutNulls(Map<String, String> map) {
        // Changes the map in place through each entry and returns the same map. For {"pk": "12",
        // "appName": null} the form sends appName as an empty value.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue("");
            }
        }
        return map;
    }

    private static String queryString(Map<String, String> query) {
        // An empty map gives "", so the URL ends without a "?". A non-empty one gives "?" followed
        // by the builder's output.
        return query.isEmpty() ? "" : "?" + QueryStringBuilder.toQueryString(query);
    }

    private static void send(int method, String url, Map<String, String> form, final Parser parser, final ResultCallback callback) {
        // onStart always comes first, before anything is queued; one onResult follows from a
        // listener.
        callback.onStart();

        Map<String, String> headers = new HashMap<String, String>();
        // The token is read from the stored account when the call is sent, so a call made after a
        // new login carries the new token.
        headers.put("AccessToken", UserAccount.getInstance().accessToken);
        Log.d(TAG, url);

        FormStringRequest request = new FormStringRequest(method, url, form, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "response " + response);
                Object result;
                try {
                    // Only JSONException is turned into an error result here.
                    result = parser.parse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FlurryAgent.onError("MHCRewardCollection_ParseError", e.getMessage(), e);
                    HashMap<String, String> errors = new HashMap<String, String>();
                    errors.put("Message", "Error in response data.");
                    callback.onResult(null, new ErrorInfo(TAG, errors));
                    return;
                }
                callback.onResult(result, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "response error " + error.getMessage());
                FlurryAgent.onError("MHCRewardCollection_ResponseError", error.getMessage(), error);
                callback.onResult(null, errorInfo(error));
            }
        });
        RequestManager.addToRequestQueue(request);
    }

    /**
     * The "Message" header wins, then the 409 reasons, then Volley's text; code is the HTTP status.
     */
    private static ErrorInfo errorInfo(VolleyError error) {
        HashMap<String, String> errors = new HashMap<String, String>();
        // Stays 0 when Volley got no HTTP answer, such as on a timeout or with no connection.
        int code = 0;
        if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;
            if (code == 409 && error.networkResponse.data != null) {
                // The reasons in a 409 body go through ClinicCollection.parseErrorMessages, and
                // the map it returns is used from here on.
                errors = ClinicCollection.parseErrorMessages(new String(error.networkResponse.data, StandardCharsets.UTF_8), errors);
            }
            String message = error.networkResponse.headers == null ? null : error.networkResponse.headers.get("Message");
            if (message != null && !message.isEmpty()) {
                errors.put("Message", message);
            }
        } else if (error.getMessage() != null) {
            errors.put("Message", error.getMessage());
        }
        ErrorInfo info = new ErrorInfo(TAG, errors);
        info.code = code;
        return info;
    }
}
