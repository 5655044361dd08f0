/*
 * Shows a list of news items of one of three kinds, chosen with a segmented radio group, and opens
 * a tapped item's link in WebViewActivity. onCreate sets up the action bar, list, adapter and
 * listeners, then starts a load for kind 0. A change of segment and a pull-to-refresh both call
 * loadNews with the index of the checked button among the group's children. The load callback
 * stores the returned list in the news field and passes it to the adapter, so item clicks index
 * into the same list the adapter shows. Flurry sessions open in onStart and close in onStop.
 */
package com.zalratra.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.NewsCollection;
import com.zalratra.android.model.NewsItem;
import com.zalratra.android.model.ResultCallback;

import app.adapter.NewsListAdapter;
import app.ecard.ErrorDialogFragment;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsActivity extends AppCompatActivity {

    private SegmentedGroup newsTypeGroup;
    private SwipeRefreshLayout refreshLayout;
    private ListView newsList;
    /**
     * Holds the list from the last successful load; item clicks read the link at the clicked
     * position from here, so it must stay in step with the adapter's items.
     */
    private ArrayList<NewsItem> news;
    /**
     * Each instance owns its adapter, created in onCreate. onResult fills the adapter of the
     * activity that started the load.
     */
    private NewsListAdapter adapter;

    /**
     * Fetches news of the given kind, sent as the "type" parameter in decimal text, so index 2
     * becomes "2". Any result dismisses both the dialog and the refresh spinner, so a failed load
     * also ends the pull-to-refresh animation.
     */
    private void loadNews(int type) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("Retrieving News..");

        HashMap<String, String> params = new HashMap<>();
        params.put("type", type + "");

        NewsCollection.fetchNews(params, new ResultCallback() {

            @Override
            public void onStart() {
                dialog.show();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                dialog.dismiss();
                refreshLayout.setRefreshing(false);

                if (error != null) {
                    // The error's "Message" entry is passed on unchanged; newInstance may return
                    // null, hence the check before showing.
                    String message = error.messages.get("Message");
                    ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(message);
                    if (errorDialog != null) {
                        errorDialog.show(getSupportFragmentManager(), "NewsActivity");
                    }
                } else {
                    // The result is cast without a check, so fetchNews must deliver an ArrayList
                    // of NewsItem whenever error is null.
                    news = (ArrayList<NewsItem>) result;
                    adapter.setItems(news);
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated without a parent and placed in the action bar at full width, in
        // place of the plain title.
        View customTitle = inflator.inflate(R.layout.activity_news_header, null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(customTitle, params);

        newsTypeGroup = findViewById(R.id.sgNewsType);

        refreshLayout = findViewById(R.id.srlNews);
        newsList = findViewById(R.id.lvNews);
        adapter = new NewsListAdapter(this);
        newsList.setAdapter(adapter);
        // The first load uses kind 0, the first segment, and runs before the listeners are
        // attached; every later load comes from a segment change or a refresh.
        loadNews(0);

        newsTypeGroup.setTintColor(getResources().getColor(R.color.white), getResources().getColor(R.color.colorPrimary));
        newsTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // store the event data depending on the button selected
                if(checkedId==R.id.rbHealthcare) {
                    FlurryAgent.logEvent("NewsActivity_HealthcareAction");
                } else if(checkedId==R.id.rbWellness) {
                    FlurryAgent.logEvent("NewsActivity_WellnessAction");
                } else if(checkedId==R.id.rbLaughter) {
                    FlurryAgent.logEvent("NewsActivity_LaughterAction");
                }

                // The load kind is the button's position among the group's children, not its view
                // id, so the second child gives type 1.
                int idx = group.indexOfChild((RadioButton) group.findViewById(checkedId));
                loadNews(idx);
            }
        });

        refreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.red);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // store the event data
                FlurryAgent.logEvent("NewsActivity_SwipeRefreshAction");

                // Reloads the kind of the segment that is checked now, found the same way as in
                // the change listener.
                int checkedRadioButtonId = newsTypeGroup.getCheckedRadioButtonId();
                View checkedRadioButton = newsTypeGroup.findViewById(checkedRadioButtonId);
                int idx = newsTypeGroup.indexOfChild(checkedRadioButton);
                loadNews(idx);
            }
        });
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // store the selected event data
                FlurryAgent.logEvent("NewsActivity_SelectNewsAction");

                Intent intent = new Intent(NewsActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                // position indexes the news field, the same list given to the adapter by the last
                // successful load.
                bundle.putString("url", news.get(position).link);
                bundle.putBoolean("allowRefresh", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this activity rather than navigating to a declared parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each session started here is ended in onStop.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("NewsActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
