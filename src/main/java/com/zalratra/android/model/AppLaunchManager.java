/*
 * Fetches the launch configuration with a GET request, stores its option values in static fields,
 * and feeds its program, area code, banner and company arrays to their collections. It then
 * reports through the callback whether the installed app version is below the server's minimum.
 * The response listener runs parseLaunchResponse before isUpdateRequired, so the check uses the
 * minimum from that response's options, or the one kept from an earlier response. Each outcome
 * reaches ResultCallback.onResult as a Boolean, or as null with an ErrorInfo whose Message says
 * what failed. The fields are static, so every instance and the static getters share them.
 */
package com.zalratra.android.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLaunchManager {
	private static AppLaunchManager instance;
	private static Boolean launchFlag = false;

	public static void checkLatestVersion(UserAccount userAccount, final Map<String, String>
			params, final ResultCallback callback) {
		// onStart is called synchronously, before the request is built and queued.
		callback.onStart();
		String URL = "https://locator.provider.example/api/v3/appLaunch";

		Log.d("MHCAppLaunchManager", URL);
		FormStringRequest request = new FormStringRequest(Request.Method.GET, URL, params, null, new Response
				.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.v("MHCAppLaunchManager", "response success");
				try {
					JSONObject response = new JSONObject(s);
					// Parsing updates shared state section by section, so a JSONException part way
					// through leaves the sections already parsed in effect.
					parseLaunchResponse(response);
				} catch (JSONException e) {
					FlurryAgent.onError("MHCAppLaunchManager_CheckLatestVersionParseError",
							e.getMessage(), e);
					Map<String, String> errorInfo = new HashMap<String, String>();
					errorInfo.put("Message", "Error in response data.");
					ErrorInfo info = new ErrorInfo("MHCAppLaunchManager", errorInfo);
					callback.onResult(null, info);
					return;
				}
				boolean updateRequired;
				try {
					// NumberFormatException comes from a non-numeric part, including the empty
					// string getCurrentVersion returns on failure. ArrayIndexOutOfBoundsException
					// comes from a version with fewer than three parts, e.g. minimum "2.1" against
					// installed "2.1.0": the first two parts match, and reading part 2 of the
					// minimum fails.
					updateRequired = isUpdateRequired();
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					Log.e("MHCAppLaunchManager", "Cannot compare versions.");
					Map<String, String> errorInfo = new HashMap<String, String>();
					errorInfo.put("Message", "Error in version data.");
					ErrorInfo info = new ErrorInfo("MHCAppLaunchManager", errorInfo);
					callback.onResult(null, info);
					return;
				}
				// The boolean is autoboxed, and the error argument is null on success.
				callback.onResult(updateRequired, null);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("MHCAppLaunchManager", "response error");
				Log.e("MHCAppLaunchManager", "response " + volleyError.getMessage());

				FlurryAgent.onError("MHCAppLaunchManager_CheckLatestVersionResponseError",
						volleyError
						.getMessage(), volleyError);
				Map<String, String> errorInfo = new HashMap<String, String>();
				errorInfo.put("Message", volleyError.getMessage());
				ErrorInfo info = new ErrorInfo("MHCAppLaunchManager", errorInfo);
				callback.onResult(null, info);
			}
		});
		RequestManager.addToRequestQueue(request);
	}

	/**
	 * Returns the installed package's versionName, or an empty string if the package lookup
	 * throws.
	 */
	public static String getCurrentVersion() {
		String versionName = "";
		try {
			Context context = MHCClinicLocatorApplication.appContext;
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context
					.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) {
			Log.e("MHCAppLaunchManager", "Cannot get current version code.");
			FlurryAgent.onError("MHCAppLaunchManager_PackageInfoError", e.getMessage(), e);
		}
		return versionName;
	}

	/**
	 * Set by parseLaunchResponse from the options object. They stay null until a response with
	 * options is parsed, and keep their old values when a later response has none.
	 */
	private static String minVersion;
	private static String notice;
	private static String phpcMessage;
	private static Boolean showPhpc;

	public static String getPhpcMessage() {
		return phpcMessage;
	}
	/**
	 * Compares minVersion with the installed version as major.minor.patch integers and returns
	 * true only when the minimum is greater. Example: minimum 3.2.0 against installed 3.1.9 has
	 * equal majors, then 2 > 1, so true. Minimum 3.1.9 against installed 3.2.0 gives 1 < 2, so
	 * false. Only the first three parts are read, and a null minimum means no update.
	 */
	private static boolean isUpdateRequired() {
		if (minVersion == null) {
			return false;
		}
		String currentVersion = getCurrentVersion();
		String minVersionParts[] = minVersion.split("\\.");
		String currentVersionParts[] = currentVersion.split("\\.");
		if (Integer.valueOf(minVersionParts[0]) > Integer.valueOf(currentVersionParts[0])) {
			return true;
		} else if (Integer.parseInt(minVersionParts[0]) == Integer.parseInt(currentVersionParts[0])) {
			if (Integer.valueOf(minVersionParts[1]) > Integer.valueOf(currentVersionParts[1])) {
				return true;
			} else if (Integer.parseInt(minVersionParts[1]) == Integer.parseInt(currentVersionParts[1])) {
				if (Integer.valueOf(minVersionParts[2]) > Integer.valueOf(currentVersionParts[2])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each top-level section is applied only when present and not JSON null, in this order.
	 * getString and getJSONArray throw JSONException for a missing key or a wrong type, which
	 * stops the rest of the parse.
	 */
	private static void parseLaunchResponse(JSONObject response) throws JSONException {
		Log.d("MHCAppLaunchManager", "parse program: " + (UserAccount.getInstance().program != null
				? UserAccount.getInstance().program.url : null));

		Log.d("MHCAppLaunchManager", "Parse androidversion");
		if (!response.isNull("options")) {
			JSONObject settings = response.getJSONObject("options");
			minVersion = settings.getString("androidversion_cl3");
			// Boolean.valueOf gives true only for the string "true", ignoring case; any other text
			// gives false.
			showPhpc = Boolean.valueOf(settings.getString("showPHPC_cl3"));
			notice = settings.getString("notice_cl3");
			phpcMessage = settings.getString("phpc_msg");
		}

		if (!response.isNull("programs")) {
			JSONArray programsArr = response.getJSONArray("programs");
			// The list is cleared first, so a program the server no longer sends does not remain.
			PlanCollection.plans.clear();
			PlanCollection.loadPlans(programsArr);
		}

		Log.d("MHCAppLaunchManager", "Parse AreaCodes");
		if (!response.isNull("areacodes")) {
			JSONArray areaCodesArr = response.getJSONArray("areacodes");
			AreaCodeManager.getInstance().updateAreaCodes(areaCodesArr);
		}

		Log.d("MHCAppLaunchManager", "Parse Banners");
		if (!response.isNull("banners")) {
			JSONArray areaCodesArr = response.getJSONArray("banners");
			BannerCollection.getInstance().loadBanners(areaCodesArr);
		}

        // After the plans reload, the user's program is replaced by the plan with the same
        // programId, so it points at the fresh object. If none matches, the old object stays; if
        // several match, the last one wins.
        if (UserAccount.getInstance().program != null) {
            PlanCollection.updatePlans();
            for (InsuranceProgram p : PlanCollection.plans) {
                if (p.programId == UserAccount.getInstance().program.programId) {
                    UserAccount.getInstance().program = p;
                }
            }
        }

        Log.d("MHCAppLaunchManager", "Parse aia_companies");
		if (!response.isNull("aia_companies")) {
			JSONArray aiaCompaniesArr = response.getJSONArray("aia_companies");
			CompanyCollection.getInstance().updateCompanies(aiaCompaniesArr, 1);

            // A local broadcast tells in-process receivers that company banner data changed. The
            // same action is sent again below for a migration message, so a response with both
            // sections sends it twice.
            Intent intent = new Intent("NOTIFICATION_AIA_COMPANIES_BANNER");
            LocalBroadcastManager.getInstance(MHCClinicLocatorApplication.appContext).sendBroadcast(intent);
		}

        Log.d("MHCAppLaunchManager", "Parse aia_migration_message");
        if (!response.isNull("aia_migration_message")) {
            String aiaMigrationMesage = response.getString("aia_migration_message");
            CompanyCollection.getInstance().setMigrationMessage(aiaMigrationMesage);

            Intent intent = new Intent("NOTIFICATION_AIA_COMPANIES_BANNER");
            LocalBroadcastManager.getInstance(MHCClinicLocatorApplication.appContext).sendBroadcast(intent);
        }

        Log.d("MHCAppLaunchManager", "Parse aviva_companies");
        if (!response.isNull("aviva_companies")) {
			JSONArray aivaComperies = response.getJSONArray("aviva_companies");
			CompanyCollection.getInstance().updateCompanies(aivaComperies, 2);
		}

        Log.d("MHCAppLaunchManager", "Parse unmasked_id_companies");
        if (!response.isNull("unmasked_id_companies")) {
            JSONArray maskedIdCompanies = response.getJSONArray("unmasked_id_companies");
            CompanyCollection.getInstance().updateCompanies(maskedIdCompanies, 3);
        }

        Log.d("MHCAppLaunchManager", "Parse migration_companies");
        if (!response.isNull("migrationCompanies")) {
            JSONArray migrationCompanies = response.getJSONArray("migrationCompanies");
            // When migrationCompanies is present, migrationCompaniesSettings is required too;
            // without it the JSONException ends the parse and the callback gets an error.
            JSONArray migrationCompaniesSettings = response.getJSONArray("migrationCompaniesSettings");
            CompaniesCollection.getInstance().loadCompanies(migrationCompanies, migrationCompaniesSettings);
        }
	}

	/**
	 * Created lazily without synchronization. The instance getters read the shared static fields.
	 */
	public static AppLaunchManager getInstance() {
		if (instance == null) {
			instance = new AppLaunchManager();
		}
		return instance;
	}

	public String getNotice() {
		return notice;
	}

	public Boolean getLaunchFlag() {
		return launchFlag;
	}
	public Boolean getShowPhpc() { return showPhpc; }

	/**
	 * Writes the static launchFlag through this, so every instance sees the new value.
	 */
	public void setLaunchFlag(Boolean launchFlag) {
		this.launchFlag = launchFlag;
	}

	private final String versionKey = "LATEST_VERSION";
}
