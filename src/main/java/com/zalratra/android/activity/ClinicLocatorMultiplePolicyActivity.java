/*
 * Lets the user pick which company policy the clinic locator shows. onCreate reads the session's
 * policy array, keeps the entries flagged showAtClinic as name/plc/no maps, and lists them under a
 * header with ClinicTypeAdapter, which also receives the current plan code. Tapping a row stores
 * that policy's plc as the ClinicCollection plan code, marks the map and list clinic data as not
 * loaded, and closes the screen.
 */
package com.zalratra.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.UserAccount;

import app.adapter.ClinicTypeAdapter;
import app.ecard.ClinicListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClinicLocatorMultiplePolicyActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	private UserAccount userSession;
	private ListView listView;
	private ClinicTypeAdapter typeAdapter;
	/**
	 * Rows in list order; an index here matches an adapter position once the header row is
	 * subtracted.
	 */
	private List<Map<String, String>> policyList = new ArrayList<Map<String, String>>();
	private ViewGroup headerView;
	private ClinicCollection clinicRepository;
	private String companyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecard_multiple_records);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Select Company");

		// Load userSession instance from UserAccount
		this.userSession = UserAccount.getInstance();

		// Get clinic repository
		this.clinicRepository = ClinicCollection.getInstance();

		// Currently selected plan code
		companyCode = ClinicCollection.getPlanCode();

		// Any failure while reading policies is swallowed, keeping whatever entries were added so
		// far. An empty list shows only the header.
		try {
			// Access all of user available policy lists
			JSONArray array = this.userSession.benefit.getPolicies();

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);

				// load only if policy has showAtClinic property set to true
				if (obj.optBoolean("showAtClinic")) {
					Map<String, String> dictionary = new HashMap<String, String>();
					dictionary.put("name", obj.optString("name"));
					dictionary.put("plc", obj.optString("plc"));
					dictionary.put("no", obj.optString("no"));
					policyList.add(dictionary);
				}
			}
		} catch (Exception e) {
		}

		// Setup the data adapter
		typeAdapter = new ClinicTypeAdapter(this,
				R.layout.layout_clinic_type_row, policyList, companyCode);

		// Setup the detail header view
		headerView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.layout_header_textview, listView, false);
		TextView textView = (TextView) headerView
				.findViewById(R.id.textView_header);
		textView.setText(R.string.clinic_multiple_policy_header);

		// Init listView
		this.listView = (ListView) this
				.findViewById(R.id.listView_ecard_multiple_records);
		this.listView.addHeaderView(headerView, null, false);
		this.listView.setAdapter(typeAdapter);
		this.listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FlurryAgent.logEvent("ClinicLocatorMultiplePolicyActivity_SelectAccountAction");
		// Click positions include the header row, so with one header the first policy arrives as
		// position 1; subtracting the header count maps it back to index 0.
		position -= listView.getHeaderViewsCount();
		Map<String, String> dictionary = policyList.get(position);
		Log.d("ClinicLocatorMultiplePolicyActivity",
				"onItemClick: " + (String) dictionary.get("name"));
		// clinic data must be reloaded for the newly selected plan
		ClinicMapsActivity.dataLoaded = ClinicListFragment.dataLoaded = Boolean.FALSE;

		// The loaded flags are cleared just above so those screens fetch data again; finish then
		// returns to the previous screen with the new plan code already set.
		ClinicCollection.setPlanCode((String) dictionary.get("plc"));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("ClinicLocatorMultiplePolicyActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
