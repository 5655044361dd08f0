package com.zalratra.android.model;

import org.json.JSONObject;

/**
 * One web news entry: its title and the page it links to.
 */
public class NewsItem {
    public String title;
    public String link;

    public void parseJson(JSONObject json) {
        this.title = json.optString("title");
        this.link = json.optString("link");
    }
}
