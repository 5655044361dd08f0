/*
 * Lets the user tick area codes in an alphabet-indexed, checkable list and save that choice.
 * onCreate gets a settings object from AreaCodeManager, registers this activity as its listener
 * and builds the list over that object's area codes. Row taps, select-all and deselect-all change
 * the selection through the settings object and then refresh the adapter so the check marks
 * redraw. Saving hands the selection to the settings object, which reports back through
 * onSaveComplete. Back and up both finish the screen without saving.
 */
package com.zalratra.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.AreaCode;
import com.zalratra.android.model.AreaCodeManager;
import com.zalratra.android.model.AreaCodeSettings;
import com.zalratra.android.model.ErrorInfo;

import app.adapter.AlphabetIndexedAdapter;

public class AreaCodeFilterActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener, AreaCodeSettings.AreaCodeSettingsListener {

	private AlphabetIndexedAdapter adapter;
	private ListView listView;
	/**
	 * Both the list rows and their selected state come from this object, so every selection change
	 * goes through it rather than through the adapter.
	 */
	private AreaCodeSettings selection;

	/**
	 * Clears every selection through the settings object, then redraws the list so all check marks
	 * disappear.
	 */
	public void deSelectAllAction(View v) {
		FlurryAgent.logEvent("AreaCodeFilterActivity_DeselectAllAction");
		selection.selectNone();
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Finishes directly, so leaving by back discards any changes that were not saved.
		this.finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_area_code_filter);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle("Filter by area");
		this.selection = AreaCodeManager.getInstance().createSettings();
		this.selection.setListener(this);
		this.listView = (ListView) this
				.findViewById(R.id.listview_areacode_filter);
		this.adapter = new AlphabetIndexedAdapter(this,
				android.R.layout.simple_list_item_checked,
				this.selection.getAreaCodes());
		this.listView.setAdapter(this.adapter);
		this.listView.setFastScrollEnabled(true);
		this.listView.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_areacode_filter, menu);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// Click positions include header rows, so the header count is subtracted to get an index
		// into the area code list; with one header, a click at position 3 maps to index 2.
		position = position - this.listView.getHeaderViewsCount();
		AreaCode areaCode = (AreaCode) this.selection.getAreaCodes().get(position);
		Log.d("AreaCodeFilterActivity", "mhcAreaCode.isSelected: "
				+ areaCode.isSelected());
		// Toggles the tapped code: a selected code is deselected and an unselected one is
		// selected.
		if (areaCode.isSelected()) {
			this.selection.deselect(areaCode);
		} else {
			this.selection.select(areaCode);
		}
		// The selection changed outside the adapter, so the adapter must be told before the check
		// marks update.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			FlurryAgent.logEvent("AreaCodeFilterActivity_SaveAction");
			// The outcome is not known here; it arrives later in onSaveComplete.
			this.selection.saveSelection();
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("AreaCodeFilterActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onSaveComplete(ErrorInfo errorInfo) {
		// A null error means the save succeeded and the screen closes; otherwise the error's
		// "Message" entry is shown in a dialog and the screen stays open.
		if (errorInfo != null) {
			String message = errorInfo.messages.get("Message");
			new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(message).setTitle("Select Area").setCancelable(false)
					.setPositiveButton("Okay", null).create().show();
		} else {
			this.finish();
		}
	}

	/**
	 * Selects every code through the settings object, then redraws the list.
	 */
	public void selectAllAction(View v) {
		FlurryAgent.logEvent("AreaCodeFilterActivity_SelectAll");
		this.selection.selectAll();
		this.adapter.notifyDataSetChanged();
	}

}
