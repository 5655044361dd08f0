/*
 * Fetches the option lists for a claim form (items, benefits and claim types) from the clinic API
 * and keeps them in three static lists. fetchEclaimOptions calls onStart, sends an authenticated
 * GET built from the UserAccount and params, and on success runs parseOptions. The callback then
 * receives the singleton instance, and the lists are read through the static fields. A failure
 * yields an ErrorInfo whose message defaults to the benefit-list text unless a status or header
 * gives another.
 */
package com.zalratra.android.model;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.RequestManager;
import com.zalratra.android.utility.FormStringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EclaimOptions {

	/**
	 * These are static, so they are shared by every instance and replaced as a whole by
	 * parseOptions. A reference taken before a fetch keeps the old contents.
	 */
	public static ArrayList<CodeName> itemList = new ArrayList<>();
	public static ArrayList<CodeLabel> claimList = new ArrayList<>();
	public static ArrayList<ProgramGroup> benefitList = new ArrayList<>();

	private static EclaimOptions instance;

	public EclaimOptions() { }

	public static EclaimOptions getInstance() {
		if (instance == null)
			instance = new EclaimOptions();
		return instance;
	}

	public static void fetchEclaimOptions(UserAccount userAccount, final Map<String, String> params, final ResultCallback callback) {

		callback.onStart();
		
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", AuthUtils.basicAuthHeader(userAccount.nric, userAccount.getEncodedPassword()));

		// The query date comes from params["dateQuery"] and is concatenated as it is.
		String baseUrl = "https://clinics.example/api/v3/eclaimOptions?programId=" + userAccount.program.programId + "&recordId=" + params.get("recordId") + "&dateQuery=" + params.get("dateQuery");

		headers.put("AccessToken", userAccount.accessToken);

		Log.d("MHCEclaimOptions", baseUrl);

		FormStringRequest request = new FormStringRequest(Request.Method.GET, baseUrl,params, headers,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.v("MHCEclaimOptions", "response success");
						Log.v("MHCEclaimOptions", "response " + response);

						try {
							JSONObject json = new JSONObject(response);
							// All three arrays are parsed before any list is replaced. If an array
							// is absent, length() on null throws and the existing lists are kept
							// when the error result is sent.
							EclaimOptions.parseOptions(json);

						} catch (Exception e) {
							e.printStackTrace();
							FlurryAgent.onError("MHCEclaimOptions_GetEclaimOptionsParseError", e.getMessage(), e);
							HashMap<String, String> errorMsg = new HashMap<String, String>();
							errorMsg.put("Message", "Unable to retrieve benefit list under selected company.");
							ErrorInfo errorInfo = new ErrorInfo("MHCEclaimOptions", errorMsg);
							callback.onResult(null, errorInfo);
							return;
						}

						// The instance carries no data of its own. The new lists sit in the static
						// fields.
						callback.onResult(EclaimOptions.getInstance(), null);

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("MHCEclaimOptions", "response error");
				Log.e("MHCEclaimOptions", "response " + error.getMessage());

				// Every network failure is reported to Flurry here, whatever its status.
				FlurryAgent.onError("MHCEclaimOptions_GetEclaimOptionsResponseError", error.getMessage(), error);

				HashMap<String, String> errorMsg = new HashMap<String, String>();
				// Setting this default first means "Message" is never null. ErrorInfo's fallback
				// text therefore never applies, and a status with no other branch keeps this
				// message.
				errorMsg.put("Message", "Unable to retrieve benefit list under selected company.");

				NetworkResponse networkresponse = error.networkResponse;

				if (networkresponse != null) {
					// 401 and 409 replace the default. A response header can still override either
					// below.
					if (networkresponse.statusCode == 401) {
						errorMsg.put("Message", "Password incorrect");
					} else {
						if (error.networkResponse.statusCode == 409) {
							String responseCode409 = null;
							try {
								responseCode409 = new String(error.networkResponse.data,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							errorMsg = parseResponseCode409Message(responseCode409,errorMsg);
						}
					}

					if (error.networkResponse.headers != null && error.networkResponse.headers.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty())
						errorMsg.put("Message", error.networkResponse.headers.get("Message"));
				}

				ErrorInfo errorInfo = new ErrorInfo("MHCEclaimOptions", errorMsg);
				callback.onResult(null, errorInfo);

			}
		});
		RequestManager.addToRequestQueue(request);

	}

	/**
	 * Reads "dl" into itemList, "bl" into benefitList and "cl" into claimList, in that order,
	 * building each into a new list.
	 */
	private static void parseOptions(JSONObject json) {

		JSONArray jsonArray;
		JSONObject dlJsonObject;
		ArrayList<CodeName> newItemList = new ArrayList<>();
		jsonArray = json.optJSONArray("dl");
		for (int i = 0; i < jsonArray.length(); i++) {
			dlJsonObject = jsonArray.optJSONObject(i);
			CodeName itemListObject = new CodeName(dlJsonObject);
			newItemList.add(itemListObject);
		}

		JSONArray blJsonArray;
		JSONObject blJsonObject;
		ArrayList<ProgramGroup> newBenefitList = new ArrayList<>();
		blJsonArray = json.optJSONArray("bl");

		for (int i = 0; i < blJsonArray.length(); i++) {
			blJsonObject = blJsonArray.optJSONObject(i);
			ProgramGroup programGroupObject = new ProgramGroup(blJsonObject);
			newBenefitList.add(programGroupObject);
		}

		JSONArray claimJsonArray;
		JSONObject claimJsonObject;
		ArrayList<CodeLabel> newClaimList = new ArrayList<>();
		claimJsonArray = json.optJSONArray("cl");
		for (int i = 0; i < claimJsonArray.length(); i++) {
			claimJsonObject = claimJsonArray.optJSONObject(i);
			CodeLabel claimListObject = new CodeLabel(claimJsonObject);
			newClaimList.add(claimListObject);
		}

		itemList = newItemList;
		benefitList = newBenefitList;
		claimList = newClaimList;

	}

	/**
	 * Same parsing as EclaimCollection's version: each object's "r" value is joined with commas
	 * into "Message". On a JSONException this version only prints the stack trace and returns the
	 * map unchanged.
	 */
	public static HashMap<String, String> parseResponseCode409Message(String responseCode409, HashMap<String, String>  errorMsg) {
		try {
			Log.d("MHCEclaimOptions", "responseData " + responseCode409);
			JSONArray jsonArray = new JSONArray(responseCode409);
			List<String> errorList = new ArrayList<>();
			for(int i=0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String code = obj.optString("r");
				errorList.add(code);
			}
			String errorString = TextUtils.join(",", errorList);
			errorMsg.put("Message",errorString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorMsg;
	}

}
