/*
 * Holds a code and a name read from the JSON keys "c" and "n".
 */
package com.zalratra.android.model;

import org.json.JSONObject;

public class CodeLabel {

    public String code;
    public String name;

    CodeLabel(JSONObject json) {
        parse(json);
    }

    public void parse(JSONObject json) {
        code = json.optString("c");
        name = json.optString("n");
    }

    @Override
    public String toString() {
        return code;
    }
}
