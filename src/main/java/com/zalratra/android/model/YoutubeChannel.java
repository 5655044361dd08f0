/*
 * Fills a channel's id, title, description and thumbnail URL from one JSON object in fromJson,
 * then exposes them through getters; they stay null until fromJson runs.
 */
package com.zalratra.android.model;

import org.json.JSONObject;

/**
 * One YouTube channel (channels resource).
 */
public class YoutubeChannel {
    private String id;
    private String title;
    private String description;
    private String thumbnailUrl;

    public void fromJson(JSONObject json) {
        this.id = json.optString("id");
        JSONObject snippet = json.optJSONObject("snippet");
        // A missing snippet gives empty strings rather than a null failure.
        if (snippet == null) {
            snippet = new JSONObject();
        }
        this.title = snippet.optString("title");
        this.description = snippet.optString("description");
        // Uses VideoItem's thumbnail order, so a channel without thumbnails gets an empty string.
        this.thumbnailUrl = VideoItem.thumbnailUrl(snippet);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
