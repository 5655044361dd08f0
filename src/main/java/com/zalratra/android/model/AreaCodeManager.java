package com.zalratra.android.model;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.gson.reflect.TypeToken;
import com.zalratra.android.application.MHCClinicLocatorApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current area code list. Selection state comes from saved preferences where a code id
 * matches, and otherwise from the server.
 */
public class AreaCodeManager {
    private static AreaCodeManager instance;
    private List<AreaCode> areaCodes = new ArrayList<AreaCode>();

    /**
     * Searches the AreaCode list for the area code id of the given object
     *
     * @param obj json object of one area code
     * @return AreaCode if found else,a new object of AreaCode is returned
     */
    private AreaCode findAreaCode(JSONObject obj) {
        // When an id matches, the existing object is reused as it is, selection and area name
        // included; the server values for it are not applied.
        AreaCode result = null;
        for (AreaCode areaCode : areaCodes) {
            if (areaCode.getAreaCodeId() == obj.optInt("areacodeid")) {
                result = areaCode;
                break;
            }
        }

        if (result == null) {
            result = new AreaCode();
            result.parse(obj);
        }

        return result;
    }

    public static AreaCodeManager getInstance() {
        if (instance == null) {
            instance = new AreaCodeManager();
        }
        return instance;
    }

    public AreaCodeSettings createSettings() {
        return new AreaCodeSettings(areaCodes);
    }

    /**
     * Parses JSONArray of Areacodes to java AreaCode list
     *
     * @param areaCodesArr JSONArray to be parsed
     * @return java List of area codes
     */
    public List<AreaCode> parseAreaCodes(JSONArray areaCodesArr) {
        List<AreaCode> newAreaCodes = new ArrayList<AreaCode>();
        for (int i = 0; i < areaCodesArr.length(); i++) {
            try {
                // An element that is not an object is logged and skipped, so the result can be
                // shorter than the input.
                newAreaCodes.add(findAreaCode(areaCodesArr.getJSONObject(i)));
            } catch (JSONException e) {
                FlurryAgent.onError("MHCAreaCode_AreaCodesParseError", e.getMessage(), e);
                Log.e("MHCAreaCode", "Error in parsing area codes");
            }
        }
        return newAreaCodes;
    }

    /**
     * To get areaCodes from saved preferences and from server
     *
     * @param areaCodesArr area codes received from the server
     */
    public void updateAreaCodes(JSONArray areaCodesArr) {
        Type typetoken = new TypeToken<List<AreaCode>>() {
        }.getType();
        ClinicPrefs prefs = ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext);
        List<AreaCode> savedAreaCodes = (List<AreaCode>) prefs.getObject(
                "SHARED_PREFERENCES_CLINICLOCATOR_AREACODES_SETTINGS", typetoken);

        // Loaded first so that findAreaCode matches the server codes against the saved selection.
        if (savedAreaCodes != null) {
            //saved preferences data is saved in areacodes list
            areaCodes = savedAreaCodes;
        }

        //server response is compared with areacodes list
        areaCodes = parseAreaCodes(areaCodesArr);

        Collections.sort(AreaCodeManager.getInstance().areaCodes, new AreaCodeComparator());
    }

    /**
     * Keeps the given area codes and stores them in the preferences
     *
     * @param areaCodes filtered list of area codes
     */
    public void saveAreaCodes(List<AreaCode> areaCodes) {
        // The list is stored by reference, not copied. Later changes to the passed list also
        // change this manager's list.
        this.areaCodes = areaCodes;
        ClinicPrefs prefs = ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext);
        prefs.putObject(areaCodes, "SHARED_PREFERENCES_CLINICLOCATOR_AREACODES_SETTINGS");
    }

    /**
     * Compares two AreaCodes and returns -ve,0,+ve on the basis of lexographic ordering by values
     * of area
     */
    private static class AreaCodeComparator implements Comparator<AreaCode> {
        @Override
        public int compare(AreaCode s1, AreaCode s2) {
            return s1.getArea().compareTo(s2.getArea());
        }
    }
}
