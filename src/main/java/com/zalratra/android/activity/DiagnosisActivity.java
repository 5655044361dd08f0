/*
 * Lets the user pick one diagnosis from a searchable list and returns it to the calling activity.
 * onCreate copies EclaimOptions.itemList into a local list and hands it, with the caller's current
 * "selected" CodeName, to SearchableListAdapter. Each edit of the search box lowercases the text
 * and calls adapter.filter. A tap returns the tapped CodeName as the "diagnosis" extra with
 * RESULT_OK and finishes the activity.
 */
package com.zalratra.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.CodeName;
import com.zalratra.android.model.EclaimOptions;

import app.adapter.SearchableListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class DiagnosisActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

	private EditText searchEditText;
	private ListView listView;
	
	private SearchableListAdapter adapter;
	
	private EclaimOptions diagnosisRepository;
	private ArrayList<CodeName> diagnoses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnosis);
		

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent(); 
		CodeName selected = (CodeName) intent.getSerializableExtra("selected");
		diagnosisRepository = EclaimOptions.getInstance();
		diagnoses = new ArrayList<CodeName>();
		// addAll copies references into a new list, so diagnoses and itemList are separate lists
		// holding the same CodeName objects.
		diagnoses.addAll(EclaimOptions.itemList);
		searchEditText = (EditText) findViewById(R.id.diagnosisSearchEditText);
		listView = (ListView) findViewById(R.id.diagnosisListView);
		
		adapter = new SearchableListAdapter(this, selected, diagnoses);
		listView.setAdapter(adapter);

		this.searchEditText.addTextChangedListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FlurryAgent.logEvent("DiagnosisActivity_SelectDiagnosisAction");
		// Taken from the adapter so the item matches the row as it is currently displayed.
		CodeName selected = (CodeName) parent.getItemAtPosition(position);
		CheckedTextView tv = (CheckedTextView)view;
		// Shows the tick on the tapped row just before the screen closes.
		tv.setCheckMarkDrawable(R.drawable.icon_tick);
		
		Intent intent = new Intent();
		intent.putExtra("diagnosis", selected);
		setResult(RESULT_OK, intent);
		finish();
		
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaving by the up arrow sets no result, so the caller receives RESULT_CANCELED and
			// no diagnosis.
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("DiagnosisActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Filtering is done in afterTextChanged, so this callback and onTextChanged stay empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Reads the whole box rather than the changed span, so filter always gets the full current
		// query. An emptied box passes an empty string.
		String text = searchEditText.getText().toString()
				.toLowerCase(Locale.getDefault());
		adapter.filter(text);
	}

}
