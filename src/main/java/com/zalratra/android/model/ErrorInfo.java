package com.zalratra.android.model;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries an error's message map, an optional numeric code and a tag. The two map constructors add
 * a default "Message" when none is set, writing into the caller's own map; the default differs
 * between them. The VolleyError constructor builds a new map from the error's message, which can
 * be null.
 */
public class ErrorInfo {
    public Map<String, String> messages = new HashMap<String, String>();
    public int code;
    String tag;

    public ErrorInfo(String tag, Map<String, String> messages) {
        this.tag = tag;
        if (messages.get("Message") == null)
            messages.put("Message", "Connection time out, please try again.");
        this.messages = messages;
    }

    public ErrorInfo(String tag, Map<String, String> messages, int code) {
        this.tag = tag;
        if (messages.get("Message") == null)
            messages.put("Message", "The server is currently experiencing some issues, please try again later.");
        this.messages = messages;
        this.code = code;
    }

    public ErrorInfo(String tag, VolleyError error) {
        this.tag = tag;
        messages = new HashMap<String, String>();
        messages.put("Message", error.getMessage());

    }
}
