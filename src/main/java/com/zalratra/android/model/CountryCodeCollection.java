package com.zalratra.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The country codes loaded by UserAccount.getCountries. An empty list means "not loaded yet".
 */
public class CountryCodeCollection {

    private static CountryCodeCollection instance;

    private ArrayList<CountryCode> countryCodes = new ArrayList<>();

    public static CountryCodeCollection getInstance() {
        if (instance == null) {
            instance = new CountryCodeCollection();
        }
        return instance;
    }

    public List<CountryCode> getCountryCodes() {
        return countryCodes;
    }

    /**
     * Replaces the list with the countries of the response, in the server's order.
     */
    void loadCountryCodes(JSONArray jArray) {
        countryCodes.clear();
        for (int i = 0; i < jArray.length(); i++) {
            countryCodes.add(new CountryCode(jArray.optJSONObject(i)));
        }
    }
}
