/*
 * Holds one shared, id-sorted list of banners. loadBanners parses a JSON array into Banner
 * objects, sorts them through Banner.compareTo and replaces the stored list, and getBanners
 * returns whatever list was last stored.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerCollection {
    private static BannerCollection instance;

    private List<Banner> banners;

    public BannerCollection() {
        banners = new ArrayList<Banner>();
    }

    /**
     * The instance is created lazily on the first call and reused by every later call.
     */
    public static BannerCollection getInstance() {
        if (instance == null) {
            instance = new BannerCollection();
        }
        return instance;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    /**
     * Builds and returns a new list without touching the stored one. An element that is not a JSON
     * object is logged and skipped, so the result can be shorter than the array.
     */
    public List<Banner> parseBanners(JSONArray bannerArray) {
        List<Banner> banners = new ArrayList<Banner>();
        for (int i = 0; i < bannerArray.length(); i++) {
            try {
                JSONObject json = bannerArray.getJSONObject(i);
                Banner banner = new Banner();
                banner.parseJson(json);
                banners.add(banner);
            } catch (JSONException ex) {
                FlurryAgent.onError("MHCBannerCollection_BannersParseError", ex.getMessage(), ex);
                Log.e("MHCBannerCollection", "Error in parsing banners.");
            }
        }

        return banners;
    }

    public void loadBanners(JSONArray bannerArray) {
        // The field is assigned a new list rather than refilled, so a list obtained earlier from
        // getBanners keeps its old contents.
        banners = parseBanners(bannerArray);
        Collections.sort(banners);
    }
}
