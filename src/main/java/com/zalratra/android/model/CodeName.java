/*
 * Serializable code and name pair filled from the JSON keys "c" and "n" when it is built, and
 * refilled by parse.
 */
package com.zalratra.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CodeName implements Serializable {

    public String code;
    public String name;

    CodeName(JSONObject json) {
        parse(json);
    }

    public void parse(JSONObject json) {
        code = json.optString("c");
        name = json.optString("n");
    }
}
