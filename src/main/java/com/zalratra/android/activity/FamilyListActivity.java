/*
 * Lists the signed-in account's dependants and returns the NRIC of the tapped one to the caller.
 * onCreate filters UserAccount.getInstance().family down to members of type 2 and shows them under
 * a non-selectable header whose text says whether any exist. onItemClick maps the tapped row back
 * into that list and finishes with the NRIC as the result.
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
import com.zalratra.android.model.FamilyMember;
import com.zalratra.android.model.UserAccount;

import app.adapter.FamilyListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FamilyListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private FamilyListAdapter dependantAdapter;
    private List<FamilyMember> dependants;
    private ViewGroup headerView;
    private ListView listView;

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED and no NRIC.
     */
    public void onBackPressed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Dependants Info");
        dependants = new ArrayList();
        // Only members whose getType() is 2 are listed, in the order the family map's values()
        // yields them.
        for (FamilyMember member : UserAccount.getInstance().family.values()) {
            if (member.getType() == 2) {
                dependants.add(member);
            }
        }
        dependantAdapter = new FamilyListAdapter(this, R.layout.layout_family_list_row, dependants);
        headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_header_textview, listView, false);
        ((TextView) headerView.findViewById(R.id.textView_header)).setText(R.string.ecard_no_dependants_header);
        // The header starts with the no-dependants text and switches to the select prompt when at
        // least one dependant exists.
        if (dependants.size() > 0) {
            ((TextView) headerView.findViewById(R.id.textView_header)).setText(R.string.ecard_select_dependant_header);
        }
        listView = (ListView) findViewById(R.id.listView_family_list);
        // Added with isSelectable false, so tapping the header does not reach onItemClick.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(dependantAdapter);
        listView.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	FlurryAgent.logEvent("FamilyListActivity_SelectDependantAction");
    	
        // ListView positions count the header, so with one header the first dependant's position 1
        // becomes index 0.
        position -= listView.getHeaderViewsCount();
        FamilyMember familyMember = (FamilyMember) dependants.get(position);
        Log.d("FamilyListActivity", "onItemClick: " + familyMember.getMemberRecordId());
        Log.d("FamilyListActivity", "onItemClick: position " + position);
        Intent intent = new Intent();
        // The caller reads the chosen member's NRIC under the selectedNRIC key.
        intent.putExtra("selectedNRIC", familyMember.getNric());
        setResult(RESULT_OK, intent);
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

	@Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("FamilyListActivity");
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
