/*
 * Holds one playlist read from a playlists-resource item: its id at top level, title and thumbnail
 * under snippet, and item count under contentDetails.
 */
package com.zalratra.android.model;

import org.json.JSONObject;

/**
 * One YouTube playlist of a channel (playlists resource).
 */
public class Playlist {
    private String id;
    private String title;
    private String thumbnailUrl;
    private int itemCount;

    public void fromJson(JSONObject json) {
        this.id = json.optString("id");
        JSONObject snippet = json.optJSONObject("snippet");
        // A missing snippet becomes an empty object, so the title reads "" and the thumbnail
        // lookup still gets a non-null object.
        if (snippet == null) {
            snippet = new JSONObject();
        }
        this.title = snippet.optString("title");
        this.thumbnailUrl = VideoItem.thumbnailUrl(snippet);
        JSONObject details = json.optJSONObject("contentDetails");
        // No contentDetails gives 0; optInt also gives 0 for a missing or non-numeric count.
        this.itemCount = details == null ? 0 : details.optInt("itemCount");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getItemCount() {
        return itemCount;
    }
}
