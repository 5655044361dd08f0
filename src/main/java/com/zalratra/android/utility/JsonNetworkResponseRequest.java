package com.zalratra.android.utility;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

import e.a.a.d_2;
import e.a.a.i_2;
import e.a.a.l;
import e.a.a.n;
import e.a.a.s;
import e.a.a.t;

/**
 * The JSON request extending volley library which can be used to set the data
 * to be sent in the request to server.
 *
 */
public class JsonNetworkResponseRequest extends l<i_2> {

    /**
     * Tag initializing for log printing
     */
    private final String tag = "MHCJSONRequestNetworkResponse";

    /**
     * Callback interface for delivering parsed responses.
     */
    private final n.b_2<i_2> listener;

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
    public JsonNetworkResponseRequest(int method, String url, JSONObject jsonBody, Map<String, String> params, final n.b_2<i_2> listener,
                                      n.a errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.url = url;
        this.params = params;
        // Serialized once at construction, so later edits to jsonBody are not sent. A null
        // jsonBody leaves the request without a body.
        this.body = (jsonBody == null) ? null : jsonBody.toString();
        // Same d_2 arguments as the other request classes in this package.
        O(new d_2(90000, 1, 1.0F));
    }

    /**
     * This function passes the received network response through unchanged
     *
     * @param response new request response
     * @return the network response
     */
    @Override
    protected n<i_2> L(i_2 response) {

        // Nothing is decoded: the caller gets the whole response object. Cache metadata still
        // comes from HttpHeaderParser.parseCacheHeaders.
        return n.c(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * This is to deliver the new request response to caller
     *
     * @param response new request response
     */
    @Override
    protected void l(i_2 response) {
        listener.a(response);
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
    public void j(s error) {
        super.j(error);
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
    public byte[] q() {
        try {
            // Every Java platform supports "utf-8", so the fallback below is not expected. A null
            // body gives null.
            return body == null ? null : body.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            t.f("Unsupported Encoding while trying to get the bytes of %s using %s",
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
    public String r() {
        return CONTENT_TYPE;
    }

    /**
     * This is to get the headers of the request.
     *
     * @return the headers for the request.
     */
    @Override
    public Map u() {
        // A missing header map is replaced by an empty immutable map, so the result is never null.
        if (params != null) return params;
        else return Collections.emptyMap();
    }
}
