/*
 * Lists news messages, first from the shared MessageCollection cache and then from a fresh fetch
 * that replaces them. The fetch runs on creation, on pull-to-refresh and on each
 * "reloadMessageList" local broadcast. Tapping a row opens its URL in WebViewActivity and, one
 * second later, marks the message read, saves the cache, broadcasts "reloadBadgeCount" and updates
 * the launcher badge.
 */
package com.zalratra.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ChatManager;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.MessageCollection;
import com.zalratra.android.model.NotificationMessage;
import com.zalratra.android.model.ResultCallback;

import app.adapter.MessageAdapter;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MessageListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * List handed to the adapter; it is cleared and refilled in place and never replaced, and each
     * change is followed by notifyDataSetChanged.
     */
    private List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
    private MessageAdapter adapter;

    /**
     * Lets other code trigger a reload by sending "reloadMessageList" through
     * LocalBroadcastManager.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list_view);

        setTitle("News");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Seeds the list from the cached collection so rows appear before the network fetch
        // returns.
        messages.addAll(MessageCollection.getInstance().messages.values());

        adapter = new MessageAdapter(this, R.layout.layout_message_row, messages);
        listView = (ListView) findViewById(R.id.listView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Registered for the activity's whole life and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("reloadMessageList"));

        loadMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
    }

    @Override
    public void onRefresh() {
        FlurryAgent.logEvent("MessageListActivity_SwipeRefreshAction");
        loadMessages();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        // The list has no header, so position indexes messages directly.
        Log.d("MessageListActivity", "Title " + messages.get(position).getTitle());
        Log.d("MessageListActivity", "URL " + messages.get(position).getUrl());

        FlurryAgent.logEvent("MessageListActivity_SelectNewsAction");
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", messages.get(position).getUrl());
        bundle.putString("title", messages.get(position).getTitle());
        // allowRefresh is passed as true so the web screen receives permission to reload the page.
        bundle.putBoolean("allowRefresh", true);

        intent.putExtras(bundle);

        startActivity(intent);

        // Mark the message as read after the detail screen has opened
        final NotificationMessage clicked = messages.get(position);
        Runnable r = new Runnable() {
            public void run() {
                // The shared collection entry, keyed by the message id as a string, is marked read
                // and saved to cache. The tapped item is then marked too, so the row redraws.
                NotificationMessage cached = MessageCollection.getInstance().messages.get(String.valueOf(clicked.getMessageId()));
                if (cached != null) {
                    cached.setRead(true);
                }
                MessageCollection.saveMessagesToCache();
                clicked.setRead(true);
                adapter.notifyDataSetChanged();

                Intent mIntent = new Intent("reloadBadgeCount");
                LocalBroadcastManager.getInstance(MessageListActivity.this).sendBroadcast(mIntent);
                try {
                    // The launcher badge is the unread news count plus the chat count, e.g. 3 + 2
                    // shows 5; any exception is printed and ignored so the read state is still
                    // kept.
                    ShortcutBadger.applyCount(MessageListActivity.this, MessageCollection.getInstance().getBadgeCount() + ChatManager.getInstance().getBadgeCount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The Handler is created on the main thread, so the delayed runnable also runs there and
        // may update the adapter.
        Handler h = new Handler();
        h.postDelayed(r, 1000L);
    }

    private void loadMessages() {
        MessageCollection.fetchMessages(null, new ResultCallback() {
            @Override
            public void onStart() {
                // The refresh spinner is shown for every load, not only for swipe-triggered ones.
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onResult(Object result, ErrorInfo errorInfo) {
                swipeRefreshLayout.setRefreshing(false);

                // On error the spinner stops but the current rows are kept.
                if (errorInfo != null) {
                    return;
                }

                messages.clear();
                // The result is treated as an id-keyed LinkedHashMap, so rows follow the map's
                // insertion order.
                LinkedHashMap<String, NotificationMessage> newMessages = (LinkedHashMap<String, NotificationMessage>) result;
                messages.addAll(newMessages.values());
                adapter.notifyDataSetChanged();
            }
        });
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
        FlurryAgent.logEvent("MessageListActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
