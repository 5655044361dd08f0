/*
 * Fetches claim records and visit history from the clinic API and caches them as EClaim entries in
 * two insertion-ordered maps on a shared instance. Each fetch calls the callback's onStart, builds
 * Basic-auth and access-token headers from the UserAccount, and queues a GET through
 * RequestManager. On success, parseEntries fills the relevant map and the callback receives that
 * live map, not a copy. Failures become an ErrorInfo whose "Message" comes from the status code, a
 * 409 body or a "Message" response header. parseEntries clears both maps on every parse, so
 * loading records empties visits and the reverse.
 */
package com.zalratra.android.model;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EclaimCollection {
    private static EclaimCollection instance;

    /**
     * Records are keyed by each entry's "tx" value and visits by its "vn" value. LinkedHashMap
     * keeps the order of the JSON array.
     */
    public LinkedHashMap<String, EClaim> records;
    public LinkedHashMap<String, EClaim> visits;

    public EclaimCollection() {
        this.records = new LinkedHashMap<>();
        this.visits = new LinkedHashMap<>();
    }

    /**
     * Returns the entry already stored under the key, or inserts and returns a new empty one. Two
     * JSON items with the same key therefore both go to applyJson on one shared EClaim, and the
     * map holds a single entry for them.
     */
    public static EClaim getOrCreateRecord(String key) {
        EClaim record = EclaimCollection.getInstance().records.get(key);
        if (record == null) {
            record = new EClaim();
            EclaimCollection.getInstance().records.put(key, record);
        }
        return record;
    }

    public static EClaim getOrCreateVisit(String key) {
        EClaim record = EclaimCollection.getInstance().visits.get(key);
        if (record == null) {
            record = new EClaim();
            EclaimCollection.getInstance().visits.put(key, record);
        }
        return record;
    }


    /**
     * Calls onStart before queuing. Afterwards exactly one onResult follows,
     * carrying either the records map or an ErrorInfo.
     */
    public static void fetchEclaimRecords(UserAccount userAccount, final Map<String, String> params, Boolean isFamily, final ResultCallback callback) {

        // onStart runs before the headers and URL are built, so it fires even if building them
        // throws.
        callback.onStart();

        Map<String, String> headers = new HashMap<>();
        // Basic auth comes from the NRIC and the encoded password. The access token is sent as a
        // separate header.
        headers.put("Authorization", AuthUtils.basicAuthHeader(userAccount.nric, userAccount.getEncodedPassword()));
        
        // Both URLs share one pattern, and the family flag only appends "&family=Y". Parameter
        // values are concatenated as they are, so an absent key appears in the URL as the text
        // "null".
        String baseUrl = isFamily ? ("https://clinics.example/api/v3/eclaims?programId=" + userAccount.program.programId + "&recordId=" + params.get("recordId") + "&from=" + params.get("from") + "&to=" + params.get("to") + "&family=Y") : ("https://clinics.example/api/v3/eclaims?programId=" + userAccount.program.programId + "&recordId=" + params.get("recordId") + "&from=" + params.get("from") + "&to=" + params.get("to"));

        headers.put("AccessToken", userAccount.accessToken);

        Log.d("MHCEclaimCollection", baseUrl);

        FormStringRequest request = new FormStringRequest(Request.Method.GET, baseUrl,params, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("MHCEclaimCollection", "response success");
                        Log.v("MHCEclaimCollection", "response " + response);

                        try {
                            JSONArray json = new JSONArray(response);
                            // Any exception here, including a body that is not a JSON array, is
                            // caught below.
                            EclaimCollection.parseEntries(json, "Records");

                        } catch (Exception e) {
                            // After an error result the method returns, so the success call below
                            // never follows it.
                            e.printStackTrace();
                            FlurryAgent.onError("MHCEclaimCollection_GetEclaimRecordParseError", e.getMessage(), e);
                            HashMap<String, String> errorMsg = new HashMap<>();
                            errorMsg.put("Message", "Error in response data.");
                            ErrorInfo errorInfo = new ErrorInfo("MHCEclaimCollection", errorMsg);
                            callback.onResult(null, errorInfo);
                            return;
                        }

                        // Passes the singleton's live records map, which the next parse of either
                        // kind will clear.
                        callback.onResult(EclaimCollection.getInstance().records, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MHCEclaimCollection", "response error");
                Log.e("MHCEclaimCollection", "response " + error.getMessage());

                HashMap<String, String> errorMsg = new HashMap<String, String>();

                NetworkResponse networkresponse = error.networkResponse;

                // When the response has a body, the status picks the message: "404", "Password
                // incorrect", or the joined 409 codes. Any other status sets none, so ErrorInfo
                // fills in its connection time-out text.
                if ( networkresponse != null && networkresponse.data != null) {
                    if (networkresponse.statusCode == 404) {
                        FlurryAgent.onError("MHCEclaimCollection_GetEclaimRecordResponseError", "404", error);
                        errorMsg.put("Message", "404");
                    } else if (networkresponse.statusCode == 401) {
                        errorMsg.put("Message", "Password incorrect");
                    }else {
                        if (error.networkResponse.statusCode == 409) {
                            String responseCode409 = null;
                            try {
                                responseCode409 = new String(error.networkResponse.data,"UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            errorMsg = parseResponseCode409Message(responseCode409, errorMsg);
                        }
                    }

                    // A non-empty "Message" response header overrides whatever message the status
                    // branch set.
                    if (error.networkResponse.headers != null && error.networkResponse.headers.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty())
                        errorMsg.put("Message", error.networkResponse.headers.get("Message"));
                }else  {
                    // With no response or no body, the Volley error's own message is used. If that
                    // message is null, ErrorInfo replaces it with its default text.
                    FlurryAgent.onError("MHCEclaimCollection_GetEclaimRecordResponseError", error.getMessage(), error);
                    errorMsg.put("Message", error.getMessage());
                }

                ErrorInfo errorInfo = new ErrorInfo("MHCEclaimCollection", errorMsg);
                // Each path of this listener ends in exactly one onResult, with a null map and the
                // error.
                callback.onResult(null, errorInfo);
            }
        });
        RequestManager.addToRequestQueue(request);

    }

    // Fetches the visits of the given year together with the reported date range
    public static void fetchVisitHistory(UserAccount userAccount, final Map<String, String> params, final StringPairResultCallback callback) {

        callback.onStart();
        
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AuthUtils.basicAuthHeader(userAccount.nric, userAccount.getEncodedPassword()));

        // The query carries the year from params. A missing "year" key becomes the text "null".
        String baseUrl = "https://clinics.example/api/v3/visitHistory?programId=" + userAccount.program.programId + "&recordId=" + params.get("recordId") + "&year=" + params.get("year");

        headers.put("AccessToken", userAccount.accessToken);

         Log.d("MHCEclaimCollection", baseUrl);

        FormStringRequest request = new FormStringRequest(Request.Method.GET, baseUrl,params, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("MHCEclaimCollection", "response success");
                        Log.v("MHCEclaimCollection", "response " + response);

                        // The dates are declared outside the try, so a failure after they are read
                        // still reports them. For example, a body with both dates but no "visits"
                        // array throws at getJSONArray, and the error result carries both dates.
                        String startDate = null;
                        String endDate = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            startDate = jsonObject.optString("startDate");
                            endDate = jsonObject.optString("endDate");
                            JSONArray json = jsonObject.getJSONArray("visits");
                            // This also clears the records map.
                            EclaimCollection.parseEntries(json, "Visits");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FlurryAgent.onError("MHCEclaimCollection_GetEclaimVisitParseError", e.getMessage(), e);
                            HashMap<String, String> errorMsg = new HashMap<String, String>();
                            errorMsg.put("Message", "Error in response data.");
                            ErrorInfo errorInfo = new ErrorInfo("MHCEclaimCollection", errorMsg);
                            callback.onResult(null, startDate, endDate, errorInfo);
                            return;
                        }

                        callback.onResult(EclaimCollection.getInstance().visits, startDate, endDate, null);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MHCEclaimCollection", "response error");
                Log.e("MHCEclaimCollection", "response " + error.getMessage());

                HashMap<String, String> errorMsg = new HashMap<String, String>();

                NetworkResponse networkresponse = error.networkResponse;

                if (networkresponse!=null && networkresponse.data != null) {

                    // These are two separate checks with no 401 branch. A 401, like any status
                    // other than 404 or 409, leaves the message unset unless a header supplies
                    // one.
                    if (networkresponse.statusCode == 404) {
                        FlurryAgent.onError("MHCEclaimCollection_GetEclaimVisitResponseError", "404", error);
                        errorMsg.put("Message", "404");
                    }
                    if (error.networkResponse.statusCode == 409) {
                        String responseCode409 = null;
                        try {
                            responseCode409 = new String(error.networkResponse.data,"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        errorMsg = parseResponseCode409Message(responseCode409, errorMsg);
                    }

                    if (error.networkResponse.headers != null && error.networkResponse.headers.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty())
                        errorMsg.put("Message", error.networkResponse.headers.get("Message"));
                }else  {
                    FlurryAgent.onError("MHCEclaimCollection_GetEclaimVisitResponseError", error.getMessage(), error);
                    errorMsg.put("Message", error.getMessage());
                }

                ErrorInfo errorInfo = new ErrorInfo("MHCEclaimCollection", errorMsg);
                // The network-error path reports null dates, unlike the parse-error path above.
                callback.onResult(null, null, null, errorInfo);

            }
        });

        // Volley's DefaultRetryPolicy takes the timeout, the retry count and the backoff
        // multiplier. The first attempt waits up to 90000 ms, then one retry follows whose timeout
        // grows by timeout × multiplier to 180000 ms. The records fetch keeps Volley's default
        // policy.
        request.setRetryPolicy(new DefaultRetryPolicy(
                90000,
                1,
                1));
        RequestManager.addToRequestQueue(request);
    }

    // Clears both maps, then fills records (keyed by "tx") or visits (keyed by "vn")
    private static void parseEntries(JSONArray json, String type) {
        // Both maps are emptied whatever the type, so only the type just parsed holds data
        // afterwards.
        EclaimCollection.getInstance().records.clear();
        EclaimCollection.getInstance().visits.clear();
        // Any type other than "Records" fills the visits map.
        if (type.equals("Records")) {
            for (int i = 0; i < json.length(); i++) {
                // optJSONObject returns null for an element that is not an object, and the
                // optString call then throws. The callers catch that and report an error, leaving
                // the map partly filled.
                JSONObject jsonObject = json.optJSONObject(i);
                EClaim entry = EclaimCollection.getOrCreateRecord(jsonObject.optString("tx"));
                entry.applyJson(jsonObject);
            }
        } else {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.optJSONObject(i);
                EClaim entry = EclaimCollection.getOrCreateVisit(jsonObject.optString("vn"));
                entry.applyJson(jsonObject);
            }
        }

    }

    /**
     * Expects a JSON array of objects and joins each object's "r" value with commas into
     * "Message". For example, [{"r":"A"},{"r":"B"}] gives "A,B". A missing "r" adds an empty item.
     * The map passed in is changed and returned. On a JSONException it comes back unchanged and
     * the error is reported to Flurry.
     */
    public static HashMap<String, String> parseResponseCode409Message(String responseCode409, HashMap<String, String>  errorMsg) {
        try {
            Log.d("MHCEclaimCollection", "responseData " + responseCode409);
            JSONArray jsonArray = new JSONArray(responseCode409);
            List<String> errorList = new ArrayList<>();
            for(int i=0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String code = obj.optString("r");
                errorList.add(code);
            }
            String errorString = TextUtils.join(",", errorList);
            errorMsg.put("Message",errorString);
        } catch (JSONException e) {
            e.printStackTrace();
            FlurryAgent.onError("MHCEclaimCollection_ResponseCode409ParseError", e.getMessage(), e);
        }
        return errorMsg;
    }

    /**
     * The instance is created lazily, and every static helper here reaches the maps through it.
     */
    public static EclaimCollection getInstance() {
        if (instance == null) {
            instance = new EclaimCollection();
        }
        return instance;
    }
}
