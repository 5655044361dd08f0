/*
 * Builds one row per type from ClinicTypeSettings, and the adapter is given the current raw
 * selection to mark. The 24-hour checkbox writes to settings at once and keeps the current type.
 * Tapping a row saves that type with the checkbox state and closes the screen.
 */
package com.zalratra.android.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ClinicTypeSettings;

import app.adapter.ClinicTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the clinic type the clinic list and map show, and whether only 24-hour clinics count.
 * The choice goes into ClinicTypeSettings; the callers read it again when they resume.
 */
public class ClinicTypeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ClinicTypeSettings settings;
    private ListView listView;
    private CheckBox hours24Check;
    /**
     * One map per type, in the order of settings.getTypes(), so a list position maps straight to
     * its type.
     */
    private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_type);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Filter by type");

        settings = ClinicTypeSettings.getInstance();

        // The adapter matches rows on "plc", so the type name serves as both name and code.
        for (String type : settings.getTypes()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", type);
            row.put("plc", type);
            typeList.add(row);
        }

        hours24Check = (CheckBox) findViewById(R.id.checkBox_24hours);
        hours24Check.setChecked(settings.isSelected24Hour());
        hours24Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FlurryAgent.logEvent("ClinicTypeActivity_24HoursAction");
                // Changes only the 24-hour flag, keeping the stored type, and the change is saved
                // without closing the screen.
                settings.setSelection(settings.getRawSelectedType(), isChecked);
            }
        });

        listView = (ListView) findViewById(R.id.listView_clinic_type);
        // The current raw type is passed in so the adapter can mark the matching row.
        listView.setAdapter(new ClinicTypeAdapter(this, R.layout.layout_clinic_type_row, typeList, settings.getRawSelectedType()));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FlurryAgent.logEvent("ClinicTypeActivity_SelectTypeAction");
        // Stores the tapped row's type together with the current checkbox state, then returns to
        // the caller.
        settings.setSelection(typeList.get(position).get("plc"), hours24Check.isChecked());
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
        FlurryAgent.logEvent("ClinicTypeActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
