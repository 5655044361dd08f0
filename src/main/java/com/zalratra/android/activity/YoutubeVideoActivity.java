/*
 * Lists the videos of one playlist, fetched page by page, and opens a tapped video in whatever app
 * handles its YouTube watch link. onCreate reads the playlist title and id from the intent extras,
 * wires the views and listeners, then calls loadVideos. Each fetch asks for up to 50 items and
 * adds pageToken when a token is held. The callback saves the returned token and, on success,
 * replaces the list contents. Swipe-to-refresh clears the token to start from the first page, and
 * load-more fetches again only while a token exists.
 */
package com.zalratra.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.PlaylistCallback;
import com.zalratra.android.model.VideoCollection;
import com.zalratra.android.model.VideoItem;
import com.zalratra.android.view.LoadMoreListView;

import app.adapter.PlaylistAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YoutubeVideoActivity extends androidx.appcompat.app.AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,  AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {

    /**
     * Refilled in place by onResult and indexed by position in onItemClick.
     */
    private List<VideoItem> videos = new ArrayList<>();

    private PlaylistAdapter2 adapter;

    // Swipe to refresh data
    private SwipeRefreshLayout swipeRefreshLayout;

    private LoadMoreListView listView;

    private String playlistTitle;
    private String playlistId;

    /**
     * Null before the first response, after a refresh, or when the last response returned no
     * further page.
     */
    private String nextPageToken;

    /**
     * The callbacks use swipeRefreshLayout and listView, so this may only run after onCreate has
     * assigned them.
     */
    private void loadVideos() {
        Map<String,String> parameters = new HashMap<>();

        parameters.put("playlistId", playlistId);
        parameters.put("key", "YOUR_YOUTUBE_API_KEY");
        parameters.put("part", "snippet,contentDetails,id");
        parameters.put("maxResults","50");

        // Without a token the request has no pageToken, so it gets the first page.
        if (nextPageToken != null) {
            parameters.put("pageToken",nextPageToken);
        }

        VideoCollection.fetchPlaylist(parameters, new PlaylistCallback() {

            @Override
            public void onStart() {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onResult(Object obj, String pageToken, ErrorInfo error) {
                swipeRefreshLayout.setRefreshing(false);
                listView.hideFooter();

                // Saved ahead of the error check, so even a failed response overwrites the token.
                nextPageToken = pageToken;

                if (error != null) {
                    return;
                }

                // Replaces the list contents with the map's values in insertion order. The cast is
                // unchecked, so a non-LinkedHashMap would throw ClassCastException.
                videos.clear();
                LinkedHashMap<String, VideoItem> hash = (LinkedHashMap<String, VideoItem>)obj;
                videos.addAll(hash.values());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefresh() {
        FlurryAgent.logEvent("YoutubeVideoActivity_SwipeRefreshAction");
        // Resets paging so the refresh starts from the first page.
        nextPageToken = null;
        loadVideos();
    }

    @Override
    public void onLoadMore() {
        // Without a token there is nothing further to load, so the footer is hidden and no request
        // is sent.
        if (nextPageToken == null) {
            listView.hideFooter();
            return;
        }

        Log.d("YoutubeVideoActivity","onLoadMore ");

        loadVideos();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_list_view_load_more);

        // Enable "nav_arrow_back" button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        playlistTitle = bundle.getString("playlistTitle");
        // The key is playlistID with capital ID, exactly as YoutubePlaylistActivity puts it.
        playlistId = bundle.getString("playlistID");
        setTitle(playlistTitle);

        adapter = new PlaylistAdapter2(this, R.layout.layout_playlist_row, videos);

        // enable load more list view
        listView = (LoadMoreListView) findViewById(R.id.listView_load_more);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadMoreListener(this);

        // enable swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);

        loadVideos();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        Log.d("YoutubeVideoActivity","Title " + videos.get(position).getTitle());
        Log.d("YoutubeVideoActivity","VideoID " + videos.get(position).getVideoId());

        FlurryAgent.logEvent("YoutubeVideoActivity_SelectVideoAction");

        String watchVideoURL = "https://www.youtube.com/watch?v=" + videos.get(position).getVideoId();
        Log.d("YoutubeVideoActivity","watchVideoURL " + watchVideoURL);

        // ACTION_VIEW lets the system choose an app to open the link, such as a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(watchVideoURL)));
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            // Finishing returns to the playlist screen that started this one.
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
        FlurryAgent.logEvent("YoutubeVideoActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
