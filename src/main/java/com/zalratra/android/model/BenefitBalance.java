/*
 * Holds one benefit's summary and balance figures, filled in two steps. parseSummary reads a
 * summary JSON object, including the provider type id. fetchBalanceDetail later sends an
 * authenticated Volley GET, and its JSON reply goes to parseBalanceDetail. The detail request puts
 * providerTypeId into its URL, so parseSummary should run first. Results reach the caller only
 * through ResultCallback: onStart before queuing, then onResult(true, null) on success or
 * onResult(null, ErrorInfo) on any failure.
 */
package com.zalratra.android.model;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitBalance implements Serializable {
	private String name;
	private String providerTypeId;
	private String code;
	private Date startDate;
	private Date endDate;
	private String edit;
	private String[] yearlyLimit;
	private String balance;
	/**
	 * Maps each combined-limit name to its rows, and each row is a two-element array of limit name
	 * and display value. LinkedHashMap keeps the order in which groups were first put.
	 */
	private LinkedHashMap<String, List<String[]>> combinedLimits = new LinkedHashMap<String, List<String[]>>();

	public String getBalance() {
		return balance;
	}

	/**
	 * requestPayload must hold "recordId" and "year". They are copied into the query string, and
	 * the whole map is also passed to the request as its parameters. If providerTypeId was never
	 * parsed, Java string concatenation puts the text "null" into the URL.
	 */
	public void fetchBalanceDetail(UserAccount user, Map<String,String> requestPayload, final ResultCallback callback)
	{
		callback.onStart();

		Map<String,String> requestHeader = new HashMap<String,String>();
		// Basic auth is built from the user's nric and encoded password; the access token is sent
		// as a separate header below.
		requestHeader.put("Authorization", AuthUtils.basicAuthHeader(user.nric, user.getEncodedPassword()));

		String url = "https://locator.example/api/v3/benefitBalance/detail?programId=" + user.program.id + "&recordId=" + requestPayload.get("recordId") + "&year=" + requestPayload.get("year") + "&providerTypeId=" + providerTypeId;

		requestHeader.put("AccessToken", user.accessToken);

		Log.d("MHCBenefitBalance", url);

		Listener<String> responseListener = new Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				Log.v("MHCBenefitBalance", "response success");
				Log.v("MHCBenefitBalance", "response " + response);

				// Any exception here is reported to Flurry and turned into a generic "Error in
				// response data." error. The return stops the success callback from also firing.
				try
				{
					JSONObject jsonObj = new JSONObject(response);

					parseBalanceDetail(jsonObj);
				}
				catch (Exception e)
				{
					e.printStackTrace();

					FlurryAgent.onError("MHCBenefitBalance_GetBenefitBalanceDetailResponseError", e.getMessage(), e);

					Map<String,String> errors = new HashMap<String,String>();
					errors.put("Message", "Error in response data.");
					ErrorInfo errorInfo = new ErrorInfo("MHCBenefitBalance", errors);

					callback.onResult(null, errorInfo);

					return;
				}

				callback.onResult(true, null);
			}
		};

		ErrorListener errorListener = new ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.e("MHCBenefitBalance", "response error");
				Log.e("MHCBenefitBalance", "response " + error.getMessage());

				FlurryAgent.onError("MHCBenefitBalance_GetBenefitBalanceDetailResponseError", error.getMessage(), error);

				// The message is chosen step by step, and later steps overwrite earlier ones. With
				// no network response, such as a timeout, Volley's own message is used.
				HashMap<String, String> errors = new HashMap<String,String>();

				if (error.networkResponse == null || error.networkResponse.data == null) {
					FlurryAgent.onError("MHCBenefitBalance_GetBenefitBalanceDetailResponseError", error.getMessage(), error);

					errors.put("Message", error.getMessage());
				} else {
					// A 409 body is read as UTF-8 and handed to extractConflictMessage. For
					// example, [{"r":"A"},{"r":"B"}] yields the message "A,B".
					if (error.networkResponse.statusCode == 409) {
						String errorMessage = "";
						try {
							errorMessage = new String(error.networkResponse.data, "UTF-8");
							errors = extractConflictMessage(errorMessage, errors);

							FlurryAgent.onError("MHCBenefitBalance_GetBenefitBalanceDetailResponseError", errors.get("Message"), error);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							FlurryAgent.onError("MHCBenefitBalance_ByteArrayToStringConversionError", e.getMessage(), e);
						}
					}

					if (error.networkResponse.statusCode == 401) {
						errors.put("Message", "Password incorrect");
					}

					// A non-empty "Message" response header takes priority over both the 401 text
					// and the 409 body. If no branch applies, for example a 500 without that
					// header, errors stays empty.
					if (error.networkResponse.headers != null && error.networkResponse.headers.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty()) {
						errors.put("Message", error.networkResponse.headers.get("Message"));
					}
				}

				ErrorInfo errorInfo = new ErrorInfo("MHCBenefitBalance", errors);

				callback.onResult(null, errorInfo);
			}
		};

		FormStringRequest request = new FormStringRequest(Request.Method.GET, url, requestPayload, requestHeader, responseListener, errorListener);
		RequestManager.addToRequestQueue(request);
	}

	public LinkedHashMap<String, List<String[]>> getCombinedLimits() {
		return combinedLimits;
	}

	public String getCode() {
		return code;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getName() {
		return name;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String[] getYearlyLimit() {
		return yearlyLimit;
	}

	/**
	 * Only keys present in the object overwrite fields, so a partial object keeps earlier values.
	 * Both dates use the "dd/MM/yyyy" pattern.
	 */
	public void parseSummary(JSONObject benefitSummary)
	{
		if (benefitSummary.has("n")) {
			this.name = benefitSummary.optString("n");
		}

		if (benefitSummary.has("ptId")) {
			this.providerTypeId = benefitSummary.optString("ptId");
		}

		if (benefitSummary.has("c")) {
			this.code = benefitSummary.optString("c");
		}

		if (benefitSummary.has("sd")) {
			this.startDate = DateUtils.parse(benefitSummary.optString("sd"), "dd/MM/yyyy");
		}

		if (benefitSummary.has("ed")) {
			this.endDate = DateUtils.parse(benefitSummary.optString("ed"), "dd/MM/yyyy");
		}

		if (benefitSummary.has("edit")) {
			this.edit = benefitSummary.optString("edit");
		}
	}

	/**
	 * Each of the three sections runs only when its key is present, so a missing section keeps the
	 * values from an earlier parse.
	 */
	public void parseBalanceDetail(JSONObject balanceDetail)
	{
		if (balanceDetail.has("combinedLimits"))
		{
			// The map is cleared as soon as the key exists, so a null or non-array value leaves it
			// empty.
			combinedLimits.clear();

			// A failure, such as an entry without "limits", is only printed. Groups added before
			// it stay in the map, and the remaining groups are dropped.
			try
			{
				if (balanceDetail.optJSONArray("combinedLimits") != null)
				{
					JSONArray combinedLimitsArray = balanceDetail.getJSONArray("combinedLimits");

					for (int i = 0; i < combinedLimitsArray.length(); i++)
					{
						List<String[]> benefitLimitList = new ArrayList<String[]>();
						JSONObject combinedLimitObject = combinedLimitsArray.optJSONObject(i);

						JSONArray limitsArray = combinedLimitObject.getJSONArray("limits");

						for (int limitIndex = 0; limitIndex < limitsArray.length(); limitIndex++)
						{
							JSONObject limitObject = limitsArray.optJSONObject(limitIndex);

							// Numeric values are shown with two decimals, so "1500" becomes
							// "1500.00". Text that does not parse as a number is kept as is.
							String displayValue;
							try {
								Double valueDouble = Double.parseDouble(limitObject.optString("v"));
								displayValue = String.format("%.2f", valueDouble);
							} catch (NumberFormatException e) {
								displayValue = limitObject.optString("v");
							}

							String[] benefitLimit = new String[] {limitObject.optString("n"), displayValue};
							benefitLimitList.add(benefitLimit);
						}

						// A repeated combinedName replaces the earlier group's rows but keeps that
						// group's original position.
						combinedLimits.put(combinedLimitObject.optString("combinedName"), benefitLimitList);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// yearlyLimit is set only when "yearlyLimit" is a JSON object, and it stores the name and
		// the formatted "value".
		if (balanceDetail.optJSONObject("yearlyLimit") != null) {
			JSONObject yearlyLimitObject = balanceDetail.optJSONObject("yearlyLimit");

			String displayValue;
			try {
				Double valueDouble = Double.parseDouble(yearlyLimitObject.optString("value"));
				displayValue = String.format("%.2f", valueDouble);
			} catch (NumberFormatException e) {
				displayValue = yearlyLimitObject.optString("value");
			}

			this.yearlyLimit = new String[] {yearlyLimitObject.optString("name"), displayValue};
		}

		// The balance is formatted the same way as the limits, for example "12.5" becomes "12.50",
		// and non-numeric text is kept unchanged.
		if (balanceDetail.has("balance")) {
			try {
				Double balanceDouble = Double.parseDouble(balanceDetail.optString("balance"));
				this.balance = String.format("%.2f", balanceDouble);
			} catch (NumberFormatException e) {
				this.balance = balanceDetail.optString("balance");
			}
		}
	}

	/**
	 * Expects a JSON array of objects. On any JSONException the error goes to Flurry, and the map
	 * is returned without a new message. An entry without "r" adds an empty part to the joined
	 * text. The passed map itself is changed and returned.
	 */
	public HashMap<String, String> extractConflictMessage(String errorMessage, HashMap<String, String> errors) {
		try {
			Log.d("MHCBenefitBalance", "responseData " + errorMessage);

			JSONArray jsonArray = new JSONArray(errorMessage);
			List<String> messages = new ArrayList<String>();

			for (int i = 0; i < jsonArray.length(); i++) {
				messages.add(jsonArray.getJSONObject(i).optString("r"));
			}

			errors.put("Message", TextUtils.join(",", messages));
		} catch (JSONException e) {
			e.printStackTrace();
			FlurryAgent.onError("MHCBenefitBalance_ResponseCode409ParseError", e.getMessage(), e);
		}

		return errors;
	}
}
