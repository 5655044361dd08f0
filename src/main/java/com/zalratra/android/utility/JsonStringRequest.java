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

public class JsonStringRequest extends Request<String> {

    /**
     * Tag initializing for log printing
     */
    private final String tag = "MHCJSONRequest";

    /**
     * Callback interface for delivering parsed responses.
     */
    private final Response.Listener<String> listener;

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
    public JsonStringRequest(int method, String url, JSONObject jsonBody, Map<String, String> params, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        // The DefaultRetryPolicy arguments (90000, 1, 1.0F) are the same in every request class in this package.
        // Keep them in step when changing one.
        super(method, url, errorListener);
        this.listener = listener;
        this.url = url;
        this.params = params;
        // The body is turned into text once, here, so later edits to jsonBody are not sent. A null
        // jsonBody means the request has no body.
        this.body = (jsonBody == null) ? null : jsonBody.toString();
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
            // Decodes with the charset HttpHeaderParser.parseCharset picks. If Java does not
            // support that name, the platform default charset is used instead of failing.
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
        // Balances the increment in RequestManager.addToRequestQueue. Each queued request must
        // decrement exactly once, here or in deliverError, or the count drifts.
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

        // Runs after the base handling and the counter update. It gets the url given at
        // construction, which AuthResponseHandler compares exactly against its lists.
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
            // Every Java platform must support UTF-8, so the catch below is not expected to run. A
            // null body gives null, meaning no body bytes.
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
        // Never returns null: a missing header map becomes an empty, immutable one.
        if (params != null) return params;
        else return Collections.emptyMap();
    }
}
