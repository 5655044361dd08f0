/*
 * Model of one banner parsed from a JSON object. It orders by numeric id, so sorting a list of
 * banners puts them from the lowest bannerId to the highest.
 */
package com.zalratra.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Banner implements Serializable, Comparable<Banner> {
    private int bannerId;
    private String name;
    private String webUrl;
    private String imageName;
    private int publish;

    public Banner() {
    }

    @Override
    public int compareTo(Banner another) {
        // The ints widen to double for the comparison, which gives the sign without the overflow a
        // subtraction could cause. For example, ids 3 and 7 give a negative result, so 3 sorts
        // first.
        return Double.compare(bannerId, another.bannerId);
    }

    public int getBannerId() {
        return bannerId;
    }

    public String getName() {
        return name;
    }

    public int getPublish() {
        return publish;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void parseJson(JSONObject object) {
        bannerId = object.optInt("bannerId");
        name = object.optString("name");
        // isNull is true both when the key is missing and when it holds JSON null. In either case
        // webUrl stays null instead of taking a text value.
        if (!object.isNull("webURL")) {
            webUrl = object.optString("webURL");
        }
        imageName = object.optString("imageName");
        publish = object.optInt("publish");
    }
}
