/*
 * Lists the two companies that have contact details and opens ContactUsDetailsActivity for the
 * tapped one, passing its list text as the "company" extra. Both taps start the same screen; the
 * position only chooses which Flurry event is logged.
 */
package com.zalratra.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;

import app.adapter.ContactAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactUsListActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private List<String> companies;
	private ContactAdapter adapter;

	public ContactUsListActivity() {
		super();

		companies = new ArrayList<String>();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_view_title);

		setTitle("Contact Us");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The newline makes this entry display as two lines. Its text is passed on unchanged and
		// does not match the string the details screen checks, so it gets that screen's default
		// details.
		companies.add("Lakeside Care Group\nLakeside Wellness Group");
		// Must stay equal to the string ContactUsDetailsActivity compares with, or this company
		// would be shown the other set of details.
		companies.add("Harbourview Clinic Company");

		adapter = new ContactAdapter(this, R.layout.layout_contact_us_row,
				companies);

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.d("ContactUsListActivity", "Position " + companies.get(position));

		Intent intent = new Intent(this, ContactUsDetailsActivity.class);
		intent.putExtra("company", companies.get(position));

		// Position 1 is the second entry above, and any other position logs the event for the
		// first.
		if (position == 1) {
			FlurryAgent.logEvent("ContactUsListActivity_SelectContactMHCAction");
			startActivity(intent);

		} else {
			FlurryAgent.logEvent("ContactUsListActivity_SelectContactAmaraAction");
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("ContactUsListActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
