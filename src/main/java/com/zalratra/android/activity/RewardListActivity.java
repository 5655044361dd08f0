/*
 * Lists the rewards of one category and opens a tapped reward in RewardDetailActivity. onCreate
 * reads the category slug and display name from the intent extras, binds an adapter to the rewards
 * list and starts loadRewards. A swipe refresh runs the same load again. Both the progress dialog
 * and the swipe spinner are stopped through hideLoading on either result.
 */
package com.zalratra.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.Reward;
import com.zalratra.android.model.RewardCollection;

import app.adapter.RewardListAdapter;
import app.ecard.ErrorDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class RewardListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private String slug;

    private ListView listView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * This list is the one handed to the adapter, so loadRewards clears and refills it in place
     * instead of assigning a new list.
     */
    private List<Reward> rewards = new ArrayList<>();
    private RewardListAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Stops both loading indicators, since a load may have been started by onCreate with the
     * dialog or by a swipe with the spinner.
     */
    private void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches the rewards for the current slug. On error it shows the "Message" text in a dialog
     * and keeps the old rows. On success it replaces every row with the returned list and notifies
     * the adapter.
     */
    private void loadRewards() {

        RewardCollection.fetchCategoryRewards(null, slug, new ResultCallback(){
            @Override
            public void onStart() {
                showProgress();
            }
            @Override
            public void onResult(Object data, ErrorInfo errorInfo) {
                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(errorInfo.messages.get("Message"));
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(getSupportFragmentManager(), RewardListActivity.class.getSimpleName());
                    }
                    // Loading is stopped on the error path too, or the dialog and the swipe
                    // spinner would stay visible.
                    hideLoading();
                    return;
                }

                rewards.clear();
                List<Reward> list = (List<Reward>) data;
                rewards.addAll(list);
                adapter.notifyDataSetChanged();

                hideLoading();

            }
        });
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(RewardListActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }

    @Override
    public void onRefresh() {
        FlurryAgent.logEvent("RewardListActivity_SwipeRefreshAction");
        loadRewards();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_list);

        Bundle b = getIntent().getExtras();
        // The caller supplies the category slug used by loadRewards and the name shown as the
        // title.
        slug = b.getString("slug");
        setTitle(b.getString("name"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //create listview
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.getRootView().setBackgroundColor(ContextCompat.getColor(RewardListActivity.this,R.color.ecard_bg));

        // Transparent 30-pixel dividers leave a gap between rows without drawing a line.
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(RewardListActivity.this, android.R.color.transparent)));
        listView.setDividerHeight(30);
        listView.setDrawSelectorOnTop(true);

        adapter = new RewardListAdapter(this, R.layout.layout_reward_row, rewards);

        listView.setAdapter(adapter);

        loadRewards();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
        // Ignores taps while the adapter holds no rows.
        if (adapter.getCount() > 0) {

            Reward r = (Reward) adapter.getItemAtPosition(position);
            Intent i = new Intent(RewardListActivity.this, RewardDetailActivity.class);
            // Uses the "RewardDetail" key that RewardDetailActivity reads in its onCreate.
            i.putExtra("RewardDetail", r);
            startActivity(i);

            // The event name carries the reward id and title, so each selected reward is logged
            // under its own name.
            FlurryAgent.logEvent("RewardListActivity_SelectRewardListAction_" + r.getRewardId() + " " + r.getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("RewardListActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
