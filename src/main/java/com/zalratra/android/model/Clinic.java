package com.zalratra.android.model;

import android.location.Location;

import org.json.JSONObject;

/**
 * One panel clinic of the /clinics answer. ClinicCollection keys it by "c", and the detail screen
 * looks it up by getMasterCode(), so the server sends the master code as "c" too.
 */
public class Clinic {
    private String masterCode;
    private String name;
    private String doctor;
    private String typeName;
    private String address;
    private String area;
    private String operatingHours;
    private String telephone;
    private String imageUrl;
    private boolean open24Hours;
    private double latitude;
    private double longitude;

    /**
     * Missing text keys become "" and missing numbers 0, so the getters never return null.
     */
    public void parseJson(JSONObject json) {
        this.masterCode = json.optString("mastercode", json.optString("c"));
        this.name = json.optString("name");
        this.doctor = json.optString("doctor");
        this.typeName = json.optString("type");
        this.address = json.optString("address");
        this.area = json.optString("area");
        this.operatingHours = json.optString("hours");
        this.telephone = json.optString("telephone");
        this.imageUrl = json.optString("imageUrl");
        this.open24Hours = json.optBoolean("open24Hours");
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
    }

    /**
     * Straight-line distance in km, or NaN without a location (DistanceComparator sorts NaN last).
     */
    public float distanceKm(Location location) {
        if (location == null) {
            return Float.NaN;
        }
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        return results[0] / 1000f;
    }

    /**
     * e.g. "1.2 km"; empty without a location.
     */
    public String getDistanceText(Location location) {
        if (location == null) {
            return "";
        }
        return String.format("%.1f km", distanceKm(location));
    }

    public String getMasterCode() {
        return masterCode;
    }

    public String getName() {
        return name;
    }

    public String getDoctor() {
        return doctor;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * No type icons ship with the app, so 0: the row keeps the layout's own image.
     */
    public int getTypeIconRes() {
        return 0;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Compared as is with AreaCode.getArea() by the area filter.
     */
    public String getArea() {
        return area;
    }

    public String getOperatingHours() {
        return operatingHours;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isOpen24Hours() {
        return open24Hours;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
