/*
 * Keeps one lazily created, shared list of migration companies. loadCompanies parses a JSON array
 * of company objects, joins each with the app settings array through MigrationCompany.parseJson,
 * and swaps the stored list for the new one. getCompanies then returns that list.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompaniesCollection {

  private List<MigrationCompany> companies = new ArrayList<>();

  private static CompaniesCollection instance;

  private MigrationCompany parseCompany(JSONObject json, JSONArray appSettings) {
    MigrationCompany company = new MigrationCompany();
    company.parseJson(json, appSettings);
    return company;
  }

  public static CompaniesCollection getInstance() {
    if (instance == null) {
      instance = new CompaniesCollection();
    }

    return instance;
  }

  public List<MigrationCompany> getCompanies() {
    return companies;
  }

  /**
   * Builds and returns a new list without touching the stored one. An element that is not a JSON
   * object is logged and skipped, so the result can be shorter than the input.
   */
  public List<MigrationCompany> parseCompanies(JSONArray json, JSONArray appSettings) {
    final List<MigrationCompany> companies = new ArrayList<>();

    for (int i = 0; i < json.length(); i++) {
      try {
        companies.add(parseCompany(json.getJSONObject(i), appSettings));
      } catch (JSONException e) {
        FlurryAgent.onError("CompaniesCollection_CompaniesParseError", e.getMessage(), e);
        Log.e("CompaniesCollection", "Error in parsing companies");
      }
    }
    return companies;
  }

  /**
   * Replaces the stored list rather than merging into it, so companies from an earlier load are
   * dropped.
   */
  public void loadCompanies(JSONArray json, JSONArray appSettings) {
    List<MigrationCompany> temp = null;
    temp = parseCompanies(json, appSettings);
    this.companies = temp;
    return;
  }
}
