/*
 * Loads a claimant's benefit balances for one year from the clinics API and hands them to a
 * StringPairCallback. The user supplies the basic-auth header, the access token and the program
 * id, while params supply the record and year for the query string; the request goes onto the
 * shared RequestManager queue. A good answer is parsed, in order, into BenefitBalance objects. A
 * parse failure or a network error ends in a single onResult that carries only an ErrorInfo, with
 * the list, name and year all null.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The benefit balance summary of one claimant record and year. The response is
 * {claimantName, year, benefits: [{n, ptId, c, sd, ed, edit}]}; each benefit becomes a
 * BenefitBalance through parseSummary, whose fetchBalanceDetail loads its limits.
 */
public class BenefitBalanceCollection {

    /**
     * params {recordId, year: "currentYear" | "previousYear"}. The callback gets the list, the
     * claimant's name and the year, or an error (404 gives "404", 401 "Password incorrect").
     */
    public static void fetchBenefitBalance(UserAccount user, Map<String, String> params, final StringPairCallback callback) {
        // onStart fires before any work, so the caller sees a start even when the request later
        // fails.
        callback.onStart();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AuthUtils.basicAuthHeader(user.nric, user.getEncodedPassword()));
        headers.put("AccessToken", user.accessToken);

        // Values go into the query as they are; e.g. programId 6, recordId 12 and year currentYear
        // give "...?programId=6&recordId=12&year=currentYear".
        String url = "https://clinics.example/api/v3/benefitBalance?programId=" + user.program.programId + "&recordId=" + params.get("recordId") + "&year=" + params.get("year");

        Log.d("MHCBenefitBalanceCollection", url);

        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.GET, url, params, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("MHCBenefitBalanceCollection", "response " + response);

                        ArrayList<BenefitBalance> balances = new ArrayList<>();
                        String claimantName;
                        String year;
                        try {
                            JSONObject json = new JSONObject(response);
                            // optString gives "" when a key is missing, so an answer without a
                            // name or year still succeeds; only a missing or non-array "benefits"
                            // throws.
                            claimantName = json.optString("claimantName");
                            year = json.optString("year");
                            JSONArray benefits = json.getJSONArray("benefits");
                            for (int i = 0; i < benefits.length(); i++) {
                                BenefitBalance balance = new BenefitBalance();
                                balance.parseSummary(benefits.getJSONObject(i));
                                balances.add(balance);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FlurryAgent.onError("MHCBenefitBalanceCollection_ParseError", e.getMessage(), e);
                            HashMap<String, String> errorMsg = new HashMap<>();
                            errorMsg.put("Message", "Error in response data.");
                            callback.onResult(null, null, null, new ErrorInfo("MHCBenefitBalanceCollection", errorMsg));
                            return;
                        }
                        // Reached only when every benefit parsed; the list keeps the server's
                        // order.
                        callback.onResult(balances, claimantName, year, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(null, null, null, EClaim.errorInfo("MHCBenefitBalanceCollection", error));
                    }
                }));
    }
}
