/*
 * Holds one area entry. parse fills it from a server JSON object, and toString writes the same
 * three keys, areacodeid, area and selected, back out as a JSON string.
 */
package com.zalratra.android.model;

import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaCode {
    private int areaCodeId;
    private String area;
    private boolean selected;

    public String getArea() {
        return area;
    }

    public int getAreaCodeId() {
        return areaCodeId;
    }

    public boolean isSelected(){return selected;}

    /**
     * Missing keys give id 0 and an empty area. selected defaults to true when absent, so new
     * areas start selected. The area is upper-cased, e.g. "north" becomes "NORTH".
     */
    public void parse(JSONObject jsonResponse) {
        areaCodeId = jsonResponse.optInt("areacodeid");
        area = jsonResponse.optString("area").toUpperCase();
        selected = jsonResponse.optBoolean("selected",true);
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setAreaCodeId(int areaCodeId) {
        this.areaCodeId = areaCodeId;
    }

    public void setSelected(boolean selected){this.selected = selected;}

    /**
     * Each put has its own try, so a failure on one key still leaves the other keys in the output.
     */
    @Override
    public String toString() {
        JSONObject temp = new JSONObject();
            try {
                temp.put("areacodeid",areaCodeId);
            } catch (JSONException e) {
                FlurryAgent.onError("MHCAreaCode_ObjectToStringError", e.getMessage(), e);
            }
        try {
            temp.put("area",area);
        } catch (JSONException e) {
            FlurryAgent.onError("MHCAreaCode_ObjectToStringError", e.getMessage(), e);
        }
        try {
            temp.put("selected",selected);
        } catch (JSONException e) {
            FlurryAgent.onError("MHCAreaCode_ObjectToStringError", e.getMessage(), e);
        }

        return temp.toString();
    }
}
