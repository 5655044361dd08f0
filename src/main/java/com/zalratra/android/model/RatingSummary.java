/*
 * Gson-mapped summary of ratings: a master code, an average, a count and the list of Rating
 * objects. Setting the list does not recompute the average or the count, and masterCode has no
 * getter.
 */
package com.zalratra.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RatingSummary {
    @SerializedName("mastercode")
    private String masterCode;

    @SerializedName("averageRatings")
    private double averageRating;

    @SerializedName("numberOfRatings")
    private int numberOfRatings;

    public void setRatings(ArrayList<Rating> ratings) {
        this.ratings = ratings;
    }

    /**
     * Null until Gson fills it or setRatings is called; an empty JSON array gives an empty list.
     */
    @SerializedName("ratings")
    private ArrayList<Rating> ratings;

    public double getAverageRating() {
        return averageRating;
    }

    public int getNumberOfRatings() {
        return numberOfRatings;
    }

    public ArrayList<Rating> getRatings() {
        return ratings;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public void setMasterCode(String masterCode) {
        this.masterCode = masterCode;
    }

    public void setNumberOfRatings(int numberOfRatings) {
        this.numberOfRatings = numberOfRatings;
    }
}
