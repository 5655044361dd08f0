/*
 * Fetches an app maintenance notice with a Volley GET and keeps its fields in static state shared
 * across the app. On success, the "clinic_locator" → "android" object fills the title, message,
 * dates and both flags. The callback then receives the singleton, which has no instance fields, so
 * callers read the static fields. On failure the callback gets an ErrorInfo carrying a message and
 * an HTTP status.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceManager {
	private static MaintenanceManager instance;
	public static String title;
	public static String message;
	public static Date startDate;
	public static Date endDate;
	public static boolean dismissible;
	public static boolean publish;

	/**
	 * callback.onStart runs before the request is queued; onResult arrives later from one of the
	 * listeners.
	 */
	public static void fetchMaintenance(Map<String,String> requestPayload, final ResultCallback callback) {
		callback.onStart();

		String url = "https://maintenance-api.example/prod/app_maintenance";

		Log.d("MHCMaintenance", "https://maintenance-api.example/prod/app_maintenance");

		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response)	{
				Log.v("MHCMaintenance", "response success");
				Log.v("MHCMaintenance", "response " + response);

				// parseMaintenanceJson assigns fields in order, so a failure partway leaves the
				// earlier fields updated and the later ones from the previous fetch.
				try {
					JSONObject jsonObj = new JSONObject(response);
					parseMaintenanceJson(jsonObj);
				} catch (Exception e) {
					e.printStackTrace();

					Map<String,String> errors = new HashMap<String,String>();
					errors.put("Message", "Error in response data.");
					ErrorInfo errorInfo = new ErrorInfo("MHCMaintenance", errors);

					callback.onResult(null, errorInfo);

					return;
				}

				callback.onResult(getInstance(), null);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("MHCMaintenance", "response error");
				Log.e("MHCMaintenance", "response " + error.getMessage());

				Map<String,String> errors = new HashMap<String,String>();
				// 500 is used when there is no network response at all, paired with a generic
				// retry message. Otherwise the real status code and the server's "Message" header
				// are used.
				int statusCode = 500;

				if (error.networkResponse == null) {
					errors.put("Message", "The server is currently experiencing some issues, please try again later.");
				} else {
					errors.put("Message", error.networkResponse.headers.get("Message"));
					statusCode = error.networkResponse.statusCode;
				}

				ErrorInfo errorInfo = new ErrorInfo("MHCMaintenance", errors, statusCode);

				callback.onResult(null, errorInfo);
			}
		};

		FormStringRequest request = new FormStringRequest(Request.Method.GET, url, requestPayload, null, responseListener, errorListener);
		RequestManager.addToRequestQueue(request);
	}

	/**
	 * title, message and both booleans are required, since getString and getBoolean throw when
	 * they are missing. The dates use optString, so a missing date passes "" to DateUtils.parse.
	 */
	private static void parseMaintenanceJson(JSONObject response) throws JSONException {
		JSONObject maintenance = response.getJSONObject("clinic_locator").getJSONObject("android");
		title = maintenance.getString("title");
		message = maintenance.getString("message");
		startDate = DateUtils.parse(maintenance.optString("startDate"), "yyyy-MM-dd HH:mm:ss");
		endDate = DateUtils.parse(maintenance.optString("endDate"), "yyyy-MM-dd HH:mm:ss");
		dismissible = maintenance.getBoolean("dismissible");
		publish = maintenance.getBoolean("publish");
	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static MaintenanceManager getInstance() {
		if (instance == null)
		{
			instance = new MaintenanceManager();
		}

		return instance;
	}
}
