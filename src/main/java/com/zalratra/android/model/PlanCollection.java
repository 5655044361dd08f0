/*
 * Parses a JSON array into InsuranceProgram objects, adds them to the static plans list sorted by
 * name, and can save that list through ClinicPrefs. loadPlans appends without clearing, so loading
 * the same array twice duplicates every plan.
 */
package com.zalratra.android.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.zalratra.android.application.MHCClinicLocatorApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanCollection {
	public static ArrayList<InsuranceProgram> plans = new ArrayList<>();
	private static PlanCollection instance;

	public static void loadPlans(JSONArray jArrays) {
		for (int i = 0; i < jArrays.length(); i++) {
			JSONObject jObj = jArrays.optJSONObject(i);
			InsuranceProgram plan = new InsuranceProgram();
			plan.parseJson(jObj);
			plans.add(plan);
		}
		// The whole list is re-sorted after each load, so earlier and new plans end up interleaved
		// by name.
		Collections.sort(plans, new PlanComparator());
	}

	/**
	 * Stores the plans as last loaded, with the other launch data in ClinicPrefs.
	 */
	public static void updatePlans() {
		// Saves the list as JSON under "SHARED_PREFERENCES_PLANS". On the first ClinicPrefs use,
		// appContext must already be set.
		ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext).putObject(plans, "SHARED_PREFERENCES_PLANS");
	}

	public static PlanCollection getInstance() {
		if (instance == null) {
			instance = new PlanCollection();
		}
		return instance;
	}
	
	public static class PlanComparator implements Comparator<InsuranceProgram> {

		@Override
		public int compare(InsuranceProgram lhs, InsuranceProgram rhs) {
			// Case-sensitive compareTo on name; a plan with a null name would stop the sort.
			return lhs.name.compareTo(rhs.name);
		}
	}
}
