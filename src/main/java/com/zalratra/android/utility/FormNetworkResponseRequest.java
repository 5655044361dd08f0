package com.zalratra.android.utility;

import android.util.Log;

import com.android.volley.toolbox.HttpHeaderParser;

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

public class FormNetworkResponseRequest extends Request<NetworkResponse> {

    /**
     * Tag initializing for log printing
     */
    private final String TAG = "MHCRequestNetworkResponse";

    /**
     * Callback interface for delivering parsed responses.
     */
    private final Response.Listener<NetworkResponse> listener;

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
    public FormNetworkResponseRequest(int method, String url,
                                      Map<String, String> params, Map<String, String> headers, Response.Listener<NetworkResponse> listener,
                                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.params = params;
        this.headers = headers;
        // Uses the same DefaultRetryPolicy arguments as the other request classes; keep them in step.
        setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0F));
    }

    /**
     * This function passes the received network response through unchanged
     *
     * @param response new request response
     * @return the network response
     */
    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed on undecoded, so callers read its content themselves. Only the
        // cache metadata is derived here.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * This is to deliver the new request response to caller
     *
     * @param response new request response
     */
    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
        // Each queued request is counted once in RequestManager.addToRequestQueue and must be
        // uncounted once, either here or in deliverError.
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

        // Last step, after the counter is decremented. Matching relies on the url exactly as
        // passed to the constructor.
        AuthResponseHandler.handleResponseError(url, error);
    }

    /**
     * This is to get the header of the request.
     *
     * @return the header information as a map
     */
    @Override
    public Map getHeaders() {
        // Returns an empty immutable map instead of null.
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
        // Logs keys only, so values stay out of the log. params may be returned as null.
        Log.v(TAG, "mParams " + (params == null ? null : params.keySet()));
        return params;
    }
}
