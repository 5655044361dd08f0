/*
 * Builds a JSON string that describes the device from android.os.Build: manufacturer, model,
 * Android release and API level.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    public static String toJson() {
        JSONObject p = new JSONObject();

        try {
            p.put("Manufacturer", android.os.Build.MANUFACTURER);
            p.put("Model", android.os.Build.MODEL);

            p.put("Android Version", android.os.Build.VERSION.RELEASE);
            p.put("API", android.os.Build.VERSION.SDK_INT);

            Log.d("MHCDeviceInfo", "toJSONObject JSONString: " + p.toString());
        } catch (JSONException e) {
            FlurryAgent.onError("MHCDeviceInfo_GetDeviceInfoError", e.getMessage(), e);
            Log.e("MHCDeviceInfo", "toJSONObject JSONException: " + e.getMessage());
        }

        // Returned even after a failed put, in which case it holds only the keys added before the
        // failure.
        return p.toString();
    }

}
