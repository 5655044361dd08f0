package com.zalratra.android.utility;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Collections;
import java.util.Map;

/**
 * A request whose response is the raw body bytes, e.g. a PDF download. The success listener is set
 * after construction with setListener.
 */
public class MhcByteRequest extends Request<byte[]> {

    /**
     * Tag initializing for log printing
     */
    private final String TAG = "MHCByteRequest";

    /**
     * Callback interface for delivering the response bytes.
     */
    private Response.Listener<byte[]> listener;

    /**
     * The params to send in the request
     */
    private Map<String, String> params;

    /**
     * The header information
     */
    private Map<String, String> headers;

    /**
     * The url being accessed
     */
    private String url;

    /**
     * @param method        Request method to be used
     * @param url           The url to be send.
     * @param params        The parameter to be added into the request body, or null.
     * @param headers       The headers of the request.
     * @param errorListener request error listener.
     */
    public MhcByteRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                          Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.url = url;
        this.params = params;
        this.headers = headers;
        // Same retry arguments as the other request classes in this package.
        setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0F));
    }

    /**
     * Sets the listener that receives the response bytes. Must be set before the request is
     * queued.
     */
    public void setListener(Response.Listener<byte[]> listener) {
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
        // Paired with the increment in RequestManager.addToRequestQueue.
        RequestManager.pendingRequests--;
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        RequestManager.pendingRequests--;

        AuthResponseHandler.handleResponseError(url, error);
    }

    @Override
    public Map<String, String> getHeaders() {
        if (headers != null) return headers;
        else return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getParams() {
        Log.v(TAG, "mParams " + (params == null ? null : params.keySet()));
        return params;
    }
}
