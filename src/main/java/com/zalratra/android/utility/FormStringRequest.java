package com.zalratra.android.utility;

import android.util.Log;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import e.a.a.d_2;
import e.a.a.i_2;
import e.a.a.l;
import e.a.a.n;
import e.a.a.s;

/**
 * The String request with parameter in form extending volley library which can be used to set the data
 * to be sent in the request to server.
 *
 */

public class FormStringRequest extends l<String> {

    /**
     * Tag initializing for log printing
     */
    private final String TAG = "MHCRequest";

    /**
     * Callback interface for delivering parsed responses.
     */
    private final n.b_2<String> listener;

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
                             Map<String, String> params, Map<String, String> headers, n.b_2<String> listener,
                             n.a errorListener) {
        super(method, url, errorListener);
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.params = params;
        this.headers = headers;
        // Same d_2 arguments as every other request class in this package.
        O(new d_2(90000, 1, 1.0F));
    }

    /**
     * This function is to parse the received response to string
     *
     * @param response new request response
     * @return string response
     */
    @Override
    protected n<String> L(i_2 response) {
        String jsonString;
        try {
            // Decodes with the charset parseCharset selects. An unsupported name falls back to the
            // platform default rather than failing.
            jsonString = new String(response.b,
                    HttpHeaderParser.parseCharset(response.c));
        } catch (UnsupportedEncodingException e) {
            jsonString = new String(response.b);
        }
        return n.c(jsonString,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * This is to deliver the new request response to caller
     *
     * @param response new request response
     */
    @Override
    protected void l(String response) {
        listener.a(response);
        // Matches the increment in RequestManager.addToRequestQueue: exactly one decrement per
        // request, here or in j.
        RequestManager.pendingRequests--;
    }

    /**
     * This is to deliver new error response to caller
     *
     * @param error new request error response
     */
    @Override
    public void j(s error) {
        super.j(error);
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
    public Map u() {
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
    public Map<String, String> w() {
        // Only key names are logged, never values. The map is returned as given, so it may be
        // null.
        Log.v(TAG, "mParams " + (params == null ? null : params.keySet()));
        return params;
    }

}
