package com.zalratra.android.utility;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

/**
 * A HEAD request, so only headers come back. The success listener receives the raw
 * Content-Length value instead of a body, or null when the server sends none. Like the other
 * request classes here, it is counted once in RequestManager.pendingRequests.
 */
public class ContentLengthRequest extends StringRequest {

    public ContentLengthRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.HEAD, RequestManager.rewriteUrl(url), listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.headers.get("Content-Length"), HttpHeaderParser.parseCacheHeaders(response));
    }

    // One decrement for the increment in RequestManager.addToRequestQueue.
    @Override
    protected void deliverResponse(String response) {
        super.deliverResponse(response);
        RequestManager.pendingRequests--;
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        RequestManager.pendingRequests--;
    }
}
