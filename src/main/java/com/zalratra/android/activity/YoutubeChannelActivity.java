/*
 * Shows a list of YouTube channels and opens a channel's playlists when one is tapped. onCreate
 * seeds the list from the shared ChannelCollection instance, wires the views, then requests
 * channel snippets for a fixed set of ids; a swipe repeats that request. The fetch callback stops
 * the spinner and, on success, refills the list in place and notifies the adapter. A tap hands the
 * chosen channel's title and id to YoutubePlaylistActivity.
 */
package com.zalratra.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ChannelCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.YoutubeChannel;
import com.zalratra.android.view.LoadMoreListView;

import app.adapter.ThumbnailListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YoutubeChannelActivity extends androidx.appcompat.app.AppCompatActivity implements
 SwipeRefreshLayout.OnRefreshListener,  AdapterView.OnItemClickListener {

    /**
     * Only ever cleared and refilled in place by onResult, never reassigned, and indexed by list
     * position in onItemClick.
     */
    private List<YoutubeChannel> channels = new ArrayList<>();

    // Swipe to refresh data
    private SwipeRefreshLayout swipeRefreshLayout;

    private LoadMoreListView listView;
    private ThumbnailListAdapter adapter;

    /**
     * The id value is a comma-separated list of channel ids. Both callbacks dereference
     * swipeRefreshLayout and listView, so this must run only after onCreate has assigned them.
     */
    private void loadChannels() {
        Map<String,String> parameters = new HashMap<>();

        parameters.put("key", "YOUR_YOUTUBE_API_KEY");
        parameters.put("id","UCAFQX3JNEZotDSZweRvVuMQ,UCtmyMZQCzBD7hvt1EqWwJcw,UCTXE62CzE74YFLeQRNnZdQw,UC2ZZ6rKXWWTsno1xAuINy3Q");
        parameters.put("part", "snippet");

        ChannelCollection.fetchChannels(parameters, new ResultCallback() {

            @Override
            public void onStart() {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onResult(Object obj, ErrorInfo error) {
                // Spinner and footer are reset before the error check, so they stop on failure
                // too.
                swipeRefreshLayout.setRefreshing(false);
                listView.hideFooter();

                // On error the list keeps whatever it showed before.
                if (error != null) {
                    return;
                }

                channels.clear();
                // Unchecked cast; a LinkedHashMap's values() keep insertion order, and any other
                // type would throw ClassCastException here.
                LinkedHashMap<String, YoutubeChannel> hash = (LinkedHashMap<String, YoutubeChannel>)obj;
                channels.addAll(hash.values());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        FlurryAgent.logEvent("YoutubeChannelActivity_SwipeRefreshAction");
        loadChannels();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_list_view_load_more);
        setTitle("Health Videos");

        // Enable "nav_arrow_back" button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Lets rows appear before the fetch in loadChannels completes.
        channels.addAll(ChannelCollection.getInstance().channels.values());

        adapter = new ThumbnailListAdapter(this, R.layout.layout_playlist_row, this.channels);

        // enable load more list view
        listView = (LoadMoreListView) findViewById(R.id.listView_load_more);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // enable swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);

        // Called last because its callbacks need the views found above.
        loadChannels();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        Log.d("YoutubeChannelActivity","channelTitle " + channels.get(position).getTitle());
        Log.d("YoutubeChannelActivity","channelId " + channels.get(position).getId());

        FlurryAgent.logEvent("YoutubeChannelActivity_SelectChannelAction");

        Intent myIntent = new Intent(this,YoutubePlaylistActivity.class);
        // These extra keys must match the ones YoutubePlaylistActivity reads in its onCreate.
        myIntent.putExtra("channelTitle", channels.get(position).getTitle());
        myIntent.putExtra("channelId", channels.get(position).getId());
        startActivity(myIntent);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            // The up arrow enabled in onCreate finishes this activity; returning true marks the
            // item handled, and other items go to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period is one analytics session.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("YoutubeChannelActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
