/*
 * Holds one rewards-catalogue entry, filled by parseJson from a JSON object. It is Serializable so
 * it can be passed between screens, and all its fields are primitives, Strings or Dates. parseJson
 * reads every key each time, and whatever the answer lacks takes its default. A category answer
 * ({"name", "slug"}) therefore leaves all the reward fields empty, and a catalogue answer leaves
 * the redeemed fields empty.
 */
package com.zalratra.android.model;

import com.zalratra.android.utility.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * A rewards-catalogue entry: a category ({"name", "slug"}) or a reward. Passed between the reward
 * screens as the "RewardDetail" extra. Text getters never return null (missing keys give "");
 * the dates are null when absent.
 */
public class Reward implements Serializable {
    private long pk;
    private String rewardId;
    private String name;
    private String slug;
    private String title;
    private String excerpt;
    private String thumbnailUrl;
    private String url;
    private String phone;
    private String email;
    private String address;
    private String website;
    private String merchantDescription;
    private String termsAndConditions;
    private double latitude;
    private double longitude;
    private Date endDate;
    private Date redeemedDate;
    private String redeemedReference;
    private String redeemedDescription;

    /**
     * "endDate" is "yyyy-MM-dd", "redeemedDate" is "yyyy-MM-dd HH:mm:ss".
     */
    public void parseJson(JSONObject json) {
        // optLong gives 0 when "pk" is absent or not a number.
        this.pk = json.optLong("pk");
        this.rewardId = json.optString("rewardId");
        this.name = json.optString("name");
        this.slug = json.optString("slug");
        this.title = json.optString("title");
        this.excerpt = json.optString("excerpt");
        this.thumbnailUrl = json.optString("thumbnailUrl");
        this.url = json.optString("url");
        this.phone = json.optString("phone");
        this.email = json.optString("email");
        this.address = json.optString("address");
        this.website = json.optString("website");
        this.merchantDescription = json.optString("merchantDescription");
        this.termsAndConditions = json.optString("termsAndConditions");
        // Both coordinates default to 0 when absent or not numeric.
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
        // isNull is true both for a missing key and for a JSON null, so either gives a null date.
        // Any other value goes to DateUtils.parse with the pattern for that key.
        this.endDate = json.isNull("endDate") ? null : DateUtils.parse(json.optString("endDate"), "yyyy-MM-dd");
        this.redeemedDate = json.isNull("redeemedDate") ? null : DateUtils.parse(json.optString("redeemedDate"), "yyyy-MM-dd HH:mm:ss");
        this.redeemedReference = json.optString("redeemedReference");
        this.redeemedDescription = json.optString("redeemedDescription");
    }

    public long getPk() {
        return pk;
    }

    public String getRewardId() {
        return rewardId;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getWebsite() {
        return website;
    }

    public String getMerchantDescription() {
        return merchantDescription;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    /**
     * 0 means no location (the redeemed page then hides its map).
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getRedeemedDate() {
        return redeemedDate;
    }

    /**
     * The redeemed fields are the only ones with setters; every other field is fixed once
     * parseJson has run.
     */
    public void setRedeemedDate(Date redeemedDate) {
        this.redeemedDate = redeemedDate;
    }

    public String getRedeemedReference() {
        return redeemedReference;
    }

    public void setRedeemedReference(String redeemedReference) {
        this.redeemedReference = redeemedReference;
    }

    public String getRedeemedDescription() {
        return redeemedDescription;
    }

    public void setRedeemedDescription(String redeemedDescription) {
        this.redeemedDescription = redeemedDescription;
    }
}
