package com.zalratra.android.utility;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * The JSON request extending volley library which can be used to set the data
 * to be sent in the request to server.
 *
 */
public class JsonNetworkResponseRequest extends Request<NetworkResponse> {

    /**
     * Tag initializing for log printing
     */
    private final String tag = "MHCJSONRequestNetworkResponse";

    /**
     * Callback interface for delivering parsed responses.
     */
    private final Response.Listener<NetworkResponse> listener;

    /**
     * The url being accessed
     */
    private String url;

    /**
     * The headers to send in the request
     */
    private Map<String, String> params;

    /**
     * Charset for request.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Content type for request.
     */
    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * The string value of the data object to be parsed into json object.
     */
    private final String body;

    /**
     * The listener of request event that is going to deliver the response.
     *
     * @param method        Request method to be used
     * @param url           The url to be send.
     * @param jsonBody      JsonObject data to be added into the request body.
     * @param params        The headers of the request.
     * @param listener      Request event listener
     * @param errorListener request error listener.
     */
    public JsonNetworkResponseRequest(int method, String url, JSONObject jsonBody, Map<String, String> params, final Response.Listener<NetworkResponse> listener,
                                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.url = url;
        this.params = params;
        // Serialized once at construction, so later edits to jsonBody are not sent. A null
        // jsonBody leaves the request without a body.
        this.body = (jsonBody == null) ? null : jsonBody.toString();
        // Same DefaultRetryPolicy arguments as the other request classes in this package.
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

        // Nothing is decoded: the caller gets the whole response object. Cache metadata still
        // comes from HttpHeaderParser.parseCacheHeaders.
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
        // Paired with the increment in RequestManager.addToRequestQueue. The success and error
        // paths each decrement once, so pendingRequests returns to zero when nothing is in flight.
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

        // Called last, after the counter is decremented, with the url fixed at construction.
        AuthResponseHandler.handleResponseError(url, error);
    }

    /**
     * This is to get the request body in byte stream
     *
     * @return byte[] value of request body
     */
    @Override
    public byte[] getBody() {
        try {
            // Every Java platform supports "utf-8", so the fallback below is not expected. A null
            // body gives null.
            return body == null ? null : body.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    body, PROTOCOL_CHARSET);
            return null;
        }
    }

    /**
     * This is to get content type of the request
     *
     * @return String object of content type
     */
    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    /**
     * This is to get the headers of the request.
     *
     * @return the headers for the request.
     */
    @Override
    public Map getHeaders() {
        // A missing header map is replaced by an empty immutable map, so the result is never null.
        if (params != null) return params;
        else return Collections.emptyMap();
    }
}
