package com.zalratra.android.model;

import org.json.JSONObject;

/**
 * One entry of the appLaunch company lists (aia_companies, aviva_companies,
 * unmasked_id_companies): {"companyCode", ...}.
 */
public class Company {
    private String companyCode;

    public void parseJson(JSONObject json) {
        this.companyCode = json.optString("companyCode");
    }

    public String getCompanyCode() {
        return companyCode;
    }
}
