package com.zalratra.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A country and its calling code, for the contact-number pickers.
 */
public class CountryCode implements Serializable {

    private String name;

    /** The calling code without "+", e.g. "65". */
    private String callingCodes;

    public CountryCode(JSONObject json) {
        name = json.optString("name");
        callingCodes = json.optString("callingCodes");
    }

    public String getName() {
        return name;
    }

    public String getCallingCodes() {
        return callingCodes;
    }

    @Override
    public String toString() {
        return name;
    }
}
