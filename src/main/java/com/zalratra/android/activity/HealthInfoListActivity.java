/*
 * Shows a fixed three-entry Health Info menu and opens the eBook list, the health videos screen or
 * the web news screen for the tapped row, logging each choice to Flurry. The order of the items
 * list and the position checks in onItemClick must stay in step.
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

import app.adapter.HealthInfoAdapter;

import java.util.ArrayList;
import java.util.List;

public class HealthInfoListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private HealthInfoAdapter adapter;
    private List<String> items = new ArrayList();
    private ListView listView;

    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list_view);
    	setTitle("Health Info");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Order matters: onItemClick picks the screen by position, with 0 for eBooks, 1 for videos
        // and 2 for web.
        items.add("Read eBooks");
        items.add("Health Videos");
        items.add("Web");
        adapter = new HealthInfoAdapter(this, R.layout.layout_health_info_row, items);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d("HealthInfoListActivity", "Position " + ((String) items.get(position)));
        // No header is added, so positions index items directly; any position other than 1 or 2,
        // which here means 0, opens the eBook list.
        if (position == 1) {    	
        	FlurryAgent.logEvent("HealthInfoListActivity_SelectVideosAction");
        	startActivity(new Intent(this, YoutubeChannelActivity.class));
        } else if (position == 2) {
        	FlurryAgent.logEvent("HealthInfoListActivity_SelectWebAction");
            startActivity(new Intent(this, NewsActivity.class));
        } else {
        	FlurryAgent.logEvent("HealthInfoListActivity_SelectEbookAction");
            startActivity(new Intent(this, EBookListActivity.class));
        }
    }

    
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * The Flurry session spans onStart to onStop, and each start logs the screen view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("HealthInfoListActivity");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
