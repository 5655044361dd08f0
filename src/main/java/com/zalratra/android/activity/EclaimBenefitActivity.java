/*
 * Shows a pickable list of options and returns the one tapped to the activity that started it. In
 * onCreate, each group in EclaimOptions.benefitList adds a header row and then its options to the
 * adapter, which also receives the ProgramItem passed in the "selected" extra. A tap on a
 * ProgramItem row ticks it, puts it in the result under "eclaimBenefitOption" and finishes. A tap
 * on any other row does nothing, and Home/Up finishes without setting a result.
 */
package com.zalratra.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.EclaimOptions;
import com.zalratra.android.model.ProgramItem;

import app.adapter.OptionListAdapter;

public class EclaimBenefitActivity extends AppCompatActivity implements ListView.OnItemClickListener {

    private OptionListAdapter adapter;
    private LinearLayout layout;
    private ListView listView;
    private EclaimOptions benefitStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable Home/Up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // May be null when the caller sends no "selected" extra; it is passed to the adapter
        // unchanged.
        ProgramItem selectedBenefit = (ProgramItem) getIntent().getSerializableExtra("selected");
        benefitStore = EclaimOptions.getInstance();

        layout = new LinearLayout(this);
        layout.setBackgroundColor(getResources().getColor(R.color.lightGrey));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        listView = new ListView(this);

        LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        adapter = new OptionListAdapter(this, selectedBenefit);
        // Groups are added in list order, each header followed by its options, so adapter
        // positions interleave them; two groups with 3 and 2 options give 7 rows.
        for (int i = 0; i < EclaimOptions.benefitList.size(); i++) {
            adapter.addHeader(EclaimOptions.benefitList.get(i));
            adapter.addItems(EclaimOptions.benefitList.get(i).options);
        }

        listView.setAdapter(adapter);
        layout.addView(listView, innerParams);
        setContentView(layout, params);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);

        // Only ProgramItem rows return a result; rows of any other type are ignored and the screen
        // stays open.
        if (item instanceof ProgramItem) {
            FlurryAgent.logEvent("EclaimBenefitActivity_SelectBenefitAction");
            // The cast relies on the adapter building every ProgramItem row as a CheckedTextView.
            CheckedTextView checkedTextView = (CheckedTextView) view;
            checkedTextView.setCheckMarkDrawable(R.drawable.icon_tick);

            Intent intent = new Intent();
            intent.putExtra("eclaimBenefitOption", (ProgramItem) item);
            // The caller reads the chosen item from the "eclaimBenefitOption" extra with
            // RESULT_OK.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                // No setResult is called here, so the caller gets RESULT_CANCELED.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each session started here is closed in onStop.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("EclaimBenefitActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
