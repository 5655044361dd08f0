package com.zalratra.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One drug line of a panel visit ("drugs" of the panel-visits response). Missing strings become
 * "" and missing numbers 0.
 */
public class LineItem implements Serializable {

    public String name;
    public String quantity;
    public String unit;
    public float price;

    public void fromJson(JSONObject json) {
        name = json.optString("name");
        quantity = json.optString("quantity");
        unit = json.optString("unit");
        price = (float) json.optDouble("price", 0);
    }
}
