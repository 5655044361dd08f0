/*
 * Holds one rating. Gson maps it by the annotated keys, while readFromJson reads a different set
 * of lowercase keys: "ratingid", "comments" and "created".
 */
package com.zalratra.android.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class Rating {
    @SerializedName("comment")
    private String comment;

    @SerializedName("rating")
    private double rating;

    @SerializedName("ratingDate")
    private String ratingDate;

    @SerializedName("ratingId")
    private int ratingId;

    public String getComment() {
        return comment;
    }

    public double getRating() {
        return rating;
    }

    public String getRatingDate() {
        return ratingDate;
    }

    public int getRatingId() {
        return ratingId;
    }

    /**
     * Only keys present in jRating are copied; absent keys keep earlier values. optInt and
     * optDouble yield 0 or NaN for values that are not numbers.
     */
    public void readFromJson(JSONObject jRating) {
        if (jRating.has("ratingid")) {
            ratingId = jRating.optInt("ratingid");
        }
        if (jRating.has("rating")) {
            rating = jRating.optDouble("rating");
        }
        if (jRating.has("comments")) {
            comment = jRating.optString("comments");
        }
        if (jRating.has("created")) {
            ratingDate = jRating.optString("created");
        }
    }
}
