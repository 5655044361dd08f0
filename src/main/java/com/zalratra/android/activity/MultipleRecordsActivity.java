/*
 * Lets the user pick one of several company records and returns it to the caller. The records and
 * the currently selected id come either from a UserAccount under "account" or from a raw "records"
 * list with "selectedRecordID". A tap sets the shared dataLoaded flags of ClinicMapsActivity and
 * ClinicListFragment and finishes with RESULT_OK, carrying the record and its id.
 */
package com.zalratra.android.activity;

import android.content.Intent;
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
import com.zalratra.android.model.UserAccount;

import app.adapter.CompanySelectAdapter;
import app.ecard.ClinicListFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultipleRecordsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private UserAccount account;
    private ViewGroup headerView;
    private ListView recordsList;
    private List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    private CompanySelectAdapter adapter;
    private String selectedMemberRecordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecard_multiple_records);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Select Company");

        Bundle extras = getIntent().getExtras();
        // The account is read only when the extra exists, so a missing bundle leaves account null.
        if(extras != null && extras.getSerializable("account") != null) {
            account = (UserAccount)extras.getSerializable("account");
        }

        // When both extras are present the account wins; with neither the list is empty.
        if (account != null) {
            // account.selectedRecord must be non-null here, or this lookup throws.
            selectedMemberRecordId = account.selectedRecord.get("memberRecordId");
            records.addAll(account.multipleRecords);
        } else if (extras != null && extras.getSerializable("records") != null) {
            // The dependant screens pass the records and the selected id instead of an account.
            selectedMemberRecordId = extras.getString("selectedRecordID");
            records.addAll((List<Map<String, String>>) extras.getSerializable("records"));
        }

        // The adapter is given the selected id, so it can tell which row is the current record.
        adapter = new CompanySelectAdapter(this, R.layout.layout_clinic_type_row, records, selectedMemberRecordId);

        headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_header_textview, recordsList, false);
        TextView headline = (TextView) headerView.findViewById(R.id.textView_header);
        headline.setText(R.string.ecard_multiple_records_header);

        recordsList = (ListView) findViewById(R.id.listView_ecard_multiple_records);

        // The header is added as non-selectable, so taps land only on record rows.
        recordsList.addHeaderView(headerView, null, false);
        recordsList.setAdapter(adapter);
        recordsList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FlurryAgent.logEvent("MultipleRecordsActivity_SelectAccountAction");

        int headerCount = recordsList.getHeaderViewsCount();
        // Adapter positions include the header, e.g. with one header a tap at position 1 maps to
        // records index 0.
        int pos = position - headerCount;

        Map<String, String> record = records.get(pos);

        Log.d("MultipleRecordsActivity", "onItemClick: " + record.get("memberRecordId"));
        Log.d("MultipleRecordsActivity", "onItemClick: " + record.get("companyName"));

        // Every record must carry "memberRecordId", since equals is called on it; a null selected
        // id makes every tap count as a change.
        if (record.get("memberRecordId").equals(selectedMemberRecordId)) {
            // Picking the current record sets both static flags to true; any other record sets
            // them to false.
            ClinicMapsActivity.dataLoaded = ClinicListFragment.dataLoaded = true;
        } else {
            ClinicMapsActivity.dataLoaded = ClinicListFragment.dataLoaded = false;
        }

        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        // The record is put as Serializable under "selectedRecordForMultiRecords" for the caller,
        // and its id under "selectedRecordID" for the dependant screens.
        bundle.putSerializable("selectedRecordForMultiRecords", (Serializable)record);
        bundle.putString("selectedRecordID", record.get("memberRecordId"));
        returnIntent.putExtras(bundle);

        // RESULT_OK with the extras lets the caller read the choice in its activity result.
        setResult(RESULT_OK, returnIntent);
        finish();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id== android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // flurry analytics
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("MultipleRecordsActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
