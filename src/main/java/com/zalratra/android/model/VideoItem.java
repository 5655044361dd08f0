/*
 * Fills a playlist item's title, description, thumbnail URL and video id from one JSON object in
 * fromJson, then exposes them through getters. All four stay null until fromJson runs. The static
 * thumbnail picker is shared with YoutubeChannel, so both models choose thumbnails the same way.
 */
package com.zalratra.android.model;

import org.json.JSONObject;

/**
 * One item of a YouTube playlist (playlistItems resource).
 */
public class VideoItem {
    private String title;
    private String description;
    private String thumbnailUrl;
    private String videoId;

    /**
     * Reads snippet.title/description/thumbnails and the video id of contentDetails (or
     * snippet.resourceId).
     */
    public void fromJson(JSONObject json) {
        JSONObject snippet = json.optJSONObject("snippet");
        // A missing snippet becomes an empty object, so title and description come out as empty
        // strings instead of failing on null.
        if (snippet == null) {
            snippet = new JSONObject();
        }
        this.title = snippet.optString("title");
        this.description = snippet.optString("description");
        this.thumbnailUrl = thumbnailUrl(snippet);
        JSONObject details = json.optJSONObject("contentDetails");
        JSONObject resource = snippet.optJSONObject("resourceId");
        // contentDetails wins only when it really holds a videoId key; otherwise
        // snippet.resourceId is tried. If neither exists, videoId keeps its earlier value, which
        // is null on a new item.
        if (details != null && details.has("videoId")) {
            this.videoId = details.optString("videoId");
        } else if (resource != null) {
            this.videoId = resource.optString("videoId");
        }
    }

    /**
     * The largest of the "high", "medium" and "default" thumbnails of a snippet, or "".
     */
    static String thumbnailUrl(JSONObject snippet) {
        JSONObject thumbnails = snippet.optJSONObject("thumbnails");
        if (thumbnails == null) {
            return "";
        }
        String[] sizes = {"high", "medium", "default"};
        // Sizes are tried in order, so a snippet with only medium and default returns the medium
        // URL. A present size without a url gives an empty string rather than trying the next
        // size.
        for (String size : sizes) {
            JSONObject thumbnail = thumbnails.optJSONObject(size);
            if (thumbnail != null) {
                return thumbnail.optString("url");
            }
        }
        return "";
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

    public String getVideoId() {
        return videoId;
    }
}
