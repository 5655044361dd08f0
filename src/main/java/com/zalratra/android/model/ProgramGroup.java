/*
 * Builds one named group and its ProgramItem options from a section object, taking the group name
 * from "g" and the options from the "ol" array in order.
 */
package com.zalratra.android.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramGroup {
    public ProgramGroup(JSONObject section) {
        parse(section);
    }

    public String group;

    public void parse(JSONObject section) {
        group = section.optString("g");
        options = new ArrayList<ProgramItem>();
        JSONArray optionsArray = section.optJSONArray("ol");
        for (int i = 0; i < optionsArray.length(); i++) {
            ProgramItem item = new ProgramItem((JSONObject)optionsArray.opt(i));
            options.add(item);
        }
    }

    public ArrayList<ProgramItem> options;
}
