package com.zalratra.android.utility;

import android.util.Log;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The String request with parameter in form extending volley library which can be used to set the data
 * to be sent in the request to server.
 *
 */

public class FormStringRequest extends Request<String> {

    /**
     * Tag initializing for log printing
     */
    private final String TAG = "MHCRequest";

    /**
     * Callback interface for delivering parsed responses.
     */
    private final Response.Listener<String> listener;

    /**
     * The params to send in the request
     */
    private Map<String, String> params;

    /**
     * The header information
     */
    private Map<String, String> headers;

    /**
     * The request method type.
     */
    private int method;

    /**
     * The url being accessed
     */
    private String url;

    /**
     * The string request with form data which extends volley library.
     *
     * @param method        Request method to be used
     * @param url           The url to be send.
     * @param params        The parameter to be added into the request body.
     * @param headers       The headers of the request.
     * @param listener      Request event listener
     * @param errorListener request error listener.
     */
    public FormStringRequest(int method, String url,
                             Map<String, String> params, Map<String, String> headers, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.params = params;
        this.headers = headers;
        // Same DefaultRetryPolicy arguments as every other request class in this package.
        setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0F));
    }

    /**
     * This function is to parse the received response to string
     *
     * @param response new request response
     * @return string response
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String jsonString;
        try {
            // Decodes with the charset parseCharset selects. An unsupported name falls back to the
            // platform default rather than failing.
            jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            jsonString = new String(response.data);
        }
        return Response.success(jsonString,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * This is to deliver the new request response to caller
     *
     * @param response new request response
     */
    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
        // Matches the increment in RequestManager.addToRequestQueue: exactly one decrement per
        // request, here or in deliverError.
        RequestManager.pendingRequests--;
    }

    /**
     * This is to deliver new error response to caller
     *
     * @param error new request error response
     */
    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        RequestManager.pendingRequests--;

        // Runs after the base handling and the counter update, with the url stored at
        // construction.
        AuthResponseHandler.handleResponseError(url, error);
    }

    /**
     * This is to get the header of the request.
     *
     * @return the header information as a map
     */
    @Override
    public Map getHeaders() {
        // Never null: a missing header map becomes an empty immutable map.
        if (headers != null) return headers;
        else return Collections.emptyMap();

    }

    /**
     * This is to get the params of the request.
     *
     * @return the parameters for the request body.
     */
    @Override
    public Map<String, String> getParams() {
        // Only key names are logged, never values. The map is returned as given, so it may be
        // null.
        Log.v(TAG, "mParams " + (params == null ? null : params.keySet()));
        return params;
    }

}
