/*
 * Keeps one insertion-ordered map of e-books keyed by id and refreshes it from the server's ebook
 * list. fetchEBooks signals the start, sends a GET request through RequestManager, and on response
 * parses the ebooks array into the map before handing the whole map to the callback. JSON and
 * network failures reach the callback as null plus an ErrorInfo. Entries are created on demand by
 * getEBook and updated in place, so an id the server stops sending stays in the map.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EBookCollection {
    private static EBookCollection instance;
    public LinkedHashMap<String, Ebook> ebooks = new LinkedHashMap<String, Ebook>();

    /**
     * Returns the cached entry for the id, first creating and registering an empty Ebook if there
     * is none, so repeated calls for an id return the same object.
     */
    public static Ebook getEBook(String id) {
        Ebook ebook = getInstance().ebooks.get(id);
        if (ebook == null) {
            ebook = new Ebook();
            getInstance().ebooks.put(id, ebook);
        }
        return ebook;
    }

    public static void fetchEBooks(final Map<String, String> params, final ResultCallback
            callback) {
        callback.onStart();

        final String URL = "https://app.provider.example/v2/api/ebooks";
        Log.d("MHCEBookCollection", URL);
        FormStringRequest request = new FormStringRequest(Request.Method.GET, URL, params, null, new Response
                .Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.v("MHCEBookCollection", "response success");
                Log.v("MHCEBookCollection", "response " + s);
                try {
                    JSONObject response = new JSONObject(s);
                    JSONArray ebooksArray = response.getJSONArray("ebooks");
                    // A missing ebooks key throws here and leaves the map unchanged. On success
                    // the callback gets the whole map, not just the entries from this response.
                    parseEBooks(ebooksArray);
                } catch (JSONException e) {
                    e.printStackTrace();

                    FlurryAgent.onError("MHCEBookCollection_BookListParseError", e.getMessage(),
                            e);
                    Map<String, String> errorInfo = new HashMap<String, String>();
                    errorInfo.put("Message", "Error in response data.");
                    ErrorInfo info = new ErrorInfo("MHCEBookCollection", errorInfo);
                    callback.onResult(null, info);
                    return;
                }
                callback.onResult(getInstance().ebooks, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("MHCEBookCollection", "response error");
                Log.e("MHCEBookCollection", "response " + volleyError.getMessage());

                FlurryAgent.onError("MHCEBookCollection_BookListResponseError", volleyError
                        .getMessage(), volleyError);
                Map<String, String> errorInfo = new HashMap<String, String>();
                errorInfo.put("Message", volleyError.getMessage());
                ErrorInfo info = new ErrorInfo("MHCEBookCollection", errorInfo);
                callback.onResult(null, info);
            }
        });
        RequestManager.addToRequestQueue(request);
    }

    /**
     * Keys are the integer ebookid converted to text. A missing ebookid gives "0", so entries
     * without an id all update the one Ebook stored under "0".
     */
    private static void parseEBooks(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject bookSection = jsonArray.optJSONObject(i);
            Ebook ebook = getEBook(String.valueOf(bookSection.optInt("ebookid")));
            ebook.parseJson(bookSection);
        }
    }

    public static EBookCollection getInstance() {
        if (instance == null) {
            instance = new EBookCollection();
        }
        return instance;
    }
}
