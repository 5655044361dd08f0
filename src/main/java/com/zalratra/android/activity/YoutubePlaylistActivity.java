/*
 * Lists the playlists of one channel, fetched page by page, and opens a playlist's videos on tap.
 * onCreate reads the channel title and id from the intent extras, wires the views and listeners,
 * then calls loadPlaylists. Each fetch asks for up to 50 playlists, plus the page nextPageToken
 * names when it is set. The callback stores the returned token and, on success, replaces the list
 * contents. A swipe clears the token to fetch the first page again, and load-more fetches only
 * while a token is held.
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
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.Playlist;
import com.zalratra.android.model.PlaylistCallback;
import com.zalratra.android.model.PlaylistCollection;
import com.zalratra.android.view.LoadMoreListView;

import app.adapter.PlaylistAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YoutubePlaylistActivity extends androidx.appcompat.app.AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,  AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {

    private List<Playlist> playlists = new ArrayList<>();
    private PlaylistAdapter adapter;

    // Swipe to refresh data
    private SwipeRefreshLayout swipeRefreshLayout;

    private LoadMoreListView listView;

    private String channelTitle;
    private String channelId;

    /**
     * Shared by loadPlaylists, onRefresh and onLoadMore. Null means either the first page is
     * wanted or the last response gave no further page.
     */
    private String nextPageToken;

    /**
     * Requires channelId, swipeRefreshLayout and listView, all set in onCreate before the first
     * call.
     */
    private void loadPlaylists() {
        Map<String,String> parameters = new HashMap<>();

        parameters.put("channelId", channelId);
        parameters.put("key", "YOUR_YOUTUBE_API_KEY");
        parameters.put("part", "snippet,contentDetails,id");
        parameters.put("maxResults","50");

        // Later requests ask for the page the token names, as the video list does.
        if (nextPageToken != null) {
            parameters.put("pageToken",nextPageToken);
        }

        PlaylistCollection.fetchPlaylists(parameters, new PlaylistCallback() {

            @Override
            public void onStart() {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onResult(Object obj, String pageToken, ErrorInfo error) {
                swipeRefreshLayout.setRefreshing(false);
                listView.hideFooter();

                // Stored before the error check, so the token follows every response, failed or
                // not.
                nextPageToken = pageToken;

                if (error != null) {
                    return;
                }

                // Replaces the list contents with the returned map's values in insertion order.
                // The cast is unchecked and would throw ClassCastException on any other type.
                playlists.clear();
                LinkedHashMap<String, Playlist> hash = (LinkedHashMap<String, Playlist>)obj;
                playlists.addAll(hash.values());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        FlurryAgent.logEvent("YoutubePlaylistActivity_SwipeRefreshAction");
        // Clearing the token first makes loadPlaylists omit pageToken and request the first page.
        nextPageToken = null;
        loadPlaylists();
    }

    @Override
    public void onLoadMore() {
        // No token means no further page, so the footer is hidden and no request is made.
        if (nextPageToken == null) {
            listView.hideFooter();
            return;
        }

        Log.d("YoutubePlaylistActivity","onLoadMore ");

        loadPlaylists();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_list_view_load_more);

        // Enable "nav_arrow_back" button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        // Keys match the extras put by YoutubeChannelActivity.onItemClick.
        channelTitle = bundle.getString("channelTitle");
        channelId = bundle.getString("channelId");
        setTitle(channelTitle);

        adapter = new PlaylistAdapter(this, R.layout.layout_playlist_row, playlists);

        // enable load more list view
        listView = (LoadMoreListView) findViewById(R.id.listView_load_more);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadMoreListener(this);

        // enable swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);

        // nextPageToken is still null here, so the first page is fetched.
        loadPlaylists();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        Log.d("YoutubePlaylistActivity","playlistTitle " + playlists.get(position).getTitle());
        Log.d("YoutubePlaylistActivity","playlistID " + playlists.get(position).getId());

        FlurryAgent.logEvent("YoutubePlaylistActivity_SelectPlaylistAction");

        Intent myIntent = new Intent(this,YoutubeVideoActivity.class);
        // YoutubeVideoActivity reads these same keys, including the capitalised playlistID.
        myIntent.putExtra("playlistTitle", playlists.get(position).getTitle());
        myIntent.putExtra("playlistID", playlists.get(position).getId());
        startActivity(myIntent);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            // The up arrow enabled in onCreate closes this screen and returns to the channel list
            // below it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("YoutubePlaylistActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
