/*
 * Shows the reward categories in a list for a logged-in user and opens RewardListActivity for the
 * tapped category. onCreate builds the list with a fixed header; a logged-out user also gets a
 * footer, no pull-to-refresh and no fetch. Otherwise onCreate calls loadRewards, which onRefresh
 * also calls. loadRewards refills the rewards list in place, so the adapter built once on that
 * same list sees the change after notifyDataSetChanged. showProgress and dismissProgress bracket
 * every fetch.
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

import app.adapter.SettingsTextAdapter;
import app.ecard.ErrorDialogFragment;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.Reward;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.RewardCollection;
import com.zalratra.android.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class RewardsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private SettingsTextAdapter adapter;
    /**
     * Backing list handed to the adapter in onCreate. It must be changed in place with clear and
     * addAll, never reassigned, or the adapter keeps showing the old list.
     */
    private List<Reward> rewards = new ArrayList<>(); // items
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Ends both loading indicators, because a fetch may have been started from onCreate with the
     * dialog or from a swipe with the spinner. The null checks cover a call made before either
     * exists.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
           progressDialog.dismiss();
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void loadRewards() {
        RewardCollection.fetchRewardCategories(null, new ResultCallback() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, ErrorInfo errorInfo) {
                // On error the rewards already listed are left as they were, and only the
                // "Message" entry of the error is shown.
                if (errorInfo != null) {
                    String body = errorInfo.messages.get("Message");
                    ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(body);

                    if (dialogFragment != null) {
                        dialogFragment.show(getSupportFragmentManager(), "RewardsActivity");
                    }
                    dismissProgress();
                    return;
                }

                rewards.clear();
                // The result is cast unchecked to List<Reward>, which the class-level suppression
                // allows. Clearing first means each refresh replaces the items instead of
                // appending to them.
                rewards.addAll((List<Reward>) result);
                adapter.notifyDataSetChanged();
                dismissProgress();
            }
        });
    }

    // swipe refresh action
    @Override
    public void onRefresh() {
        FlurryAgent.logEvent("RewardsActivity_SwipeRefreshAction");
        loadRewards();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list_view);
        setTitle("Rewards");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get instance
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);

        // pull to refresh
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.getRootView().setBackgroundColor(ContextCompat.getColor(this,R.color.ecard_bg));

        // add header to list
        View reward_header_view = getLayoutInflater().inflate(R.layout.layout_reward_header, null);
        // Passing false makes the header row unselectable. Header and footer are added before
        // setAdapter, which older platform versions require.
        listView.addHeaderView(reward_header_view, null, false);

        // set the spaces between items
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(this,android.R.color.transparent)));
        // 30 pixels of transparent divider make the gap between rows.
        listView.setDividerHeight(30);
        listView.setDrawSelectorOnTop(true);

        // check if the user has logged in
        UserAccount userAccount = UserAccount.getInstance();
        // For a logged-out user the list shows only the header and footer, since no fetch follows.
        if (!userAccount.loggedIn) {
            // user not logged in
            swipeRefreshLayout.setEnabled(false);

            // add footer if not logged in
            View reward_footer_view = getLayoutInflater().inflate(R.layout.layout_reward_footer, null);
            listView.addFooterView(reward_footer_view, null, false);
        }

        // set up adapter
        adapter = new SettingsTextAdapter(this, R.layout.fragment_settings_list_cell_disclosure, rewards);

        // set adapter
        listView.setAdapter(adapter);

        // fetch rewards
        if (userAccount.loggedIn) {
            loadRewards();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it does not outlive the activity window while a fetch is still
        // running.
        dismissProgress();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Keeps taps from indexing into rewards while the list is empty.
        if (rewards.size() > 0) {
            // Uses id rather than position as the index, because position also counts the header
            // row. This relies on the adapter's id matching the item's index in rewards.
            Reward reward = rewards.get((int) id);

            // start reward list activity
            Intent intent = new Intent(this, RewardListActivity.class);
            intent.putExtra("name", reward.getName());
            intent.putExtra("slug", reward.getSlug());
            this.startActivity(intent);

            // Log analytics
            FlurryAgent.logEvent("RewardsActivity_SelectRewardCategoryAction_" + reward.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action-bar up arrow closes this screen and returns true as handled. Other items
            // go to the superclass.
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        // The dialog is created on the first fetch and reused by every later one.
        progressDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("RewardsActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
