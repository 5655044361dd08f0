/*
 * Holds the company lists parsed from the appLaunch answer in one lazily created instance.
 * updateCompanies parses a JSON array into Company objects and stores them under the numeric type.
 * The getters then hand the stored lists out to callers.
 */
package com.zalratra.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The company-code lists of the appLaunch answer (AppLaunchManager feeds it): type 1 =
 * "aia_companies", 2 = "aviva_companies", 3 = "unmasked_id_companies". The Aviva list is the one
 * the program 6 contact screens test, under three getter names.
 */
public class CompanyCollection {
    private static final int TYPE_AIA = 1;
    private static final int TYPE_AVIVA = 2;
    private static final int TYPE_UNMASKED_ID = 3;

    private static CompanyCollection instance;

    private List<Company> aiaCompanies = new ArrayList<Company>();
    private List<Company> avivaCompanies = new ArrayList<Company>();
    private List<Company> unmaskedIdCompanies = new ArrayList<Company>();
    private String migrationMessage;

    public static CompanyCollection getInstance() {
        if (instance == null) {
            instance = new CompanyCollection();
        }
        return instance;
    }

    /**
     * Replaces the list of the given type; elements that are not objects are skipped.
     */
    public void updateCompanies(JSONArray json, int type) {
        // A fresh list is built and swapped in whole, so a list that a caller already holds is
        // never changed by a later update.
        List<Company> companies = new ArrayList<Company>();
        for (int i = 0; i < json.length(); i++) {
            // optJSONObject gives null for an element that is not an object; e.g.
            // [{"companyCode":"A"}, 5] yields one Company and one log line.
            JSONObject item = json.optJSONObject(i);
            if (item == null) {
                Log.e("MHCCompanyCollection", "Error in parsing companies");
                continue;
            }
            Company company = new Company();
            company.parseJson(item);
            companies.add(company);
        }
        // A type other than 1, 2 or 3 still parses the array but keeps none of it.
        if (type == TYPE_AIA) {
            aiaCompanies = companies;
        } else if (type == TYPE_AVIVA) {
            avivaCompanies = companies;
        } else if (type == TYPE_UNMASKED_ID) {
            unmaskedIdCompanies = companies;
        }
    }

    public void setMigrationMessage(String migrationMessage) {
        this.migrationMessage = migrationMessage;
    }

    public List<Company> getAvivaCompanies() {
        return avivaCompanies;
    }

    public List<Company> getCompanies() {
        return avivaCompanies;
    }

    public List<Company> getProgramCompanies() {
        return avivaCompanies;
    }

    public List<Company> getUnmaskedIdCompanies() {
        return unmaskedIdCompanies;
    }
}
