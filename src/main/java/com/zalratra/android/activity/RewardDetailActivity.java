/*
 * Shows one reward in a WebView and lets the member redeem it. onCreate reads the Reward from the
 * "RewardDetail" extra and calls updateView. For a primary key of 0, updateView loads the reward's
 * own URL and hides the button. For any other key it fetches the latest reward state and fills the
 * RewardDetail.html asset template with its fields. The redeem button picks a member record, calls
 * redeemReward and hands the updated Reward to RewardRedeemActivity under the same extra key. The
 * WebViewClient shares the progress dialog with the network calls, keeps
 * RequestManager.pendingRequests in step with page loads and sends every tapped link to an outside
 * app.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.Reward;
import com.zalratra.android.model.RewardCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.RequestManager;

import app.ecard.ErrorDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

public class RewardDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private Button redeemButton;
    /**
     * Created lazily by showProgress and then reused, so the network callbacks and the page-load
     * callbacks all show and hide this same dialog.
     */
    private ProgressDialog progressDialog;
    private WebView webView;
    private UserAccount userData;
    /**
     * Starts as the Reward passed in the intent and is replaced by the fetched copy in
     * checkRedeemStatus; redeemReward updates its redeemed fields in place.
     */
    private Reward reward;
    /**
     * Used both to build the tel: and mailto: link targets in the template and to recognise those
     * links when they are tapped in shouldOverrideUrlLoading.
     */
    private String telPrefix = "tel:";
    private String mailtoPrefix = "mailto:";

    /**
     * Does nothing when no dialog has been created yet, so onDestroy and the callbacks may call it
     * before showProgress ever ran.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Asks the server for the current state of this reward for one member record: the first entry
     * of multipleRecords when that list is not empty, otherwise userData.recordId. On success the
     * fetched Reward replaces the field, the page is rebuilt from it, and a non-null redeemed date
     * relabels the button. On error only the message dialog is shown and the page is left as it
     * was.
     */
    private void checkRedeemStatus() {
        String memberRecordId = userData.recordId;
        if (userData.multipleRecords.size() > 0) {
            memberRecordId = userData.multipleRecords.get(0).get("memberRecordId");
        }
        RewardCollection.fetchReward(null, Long.toString(reward.getPk()), getAppName(), memberRecordId, new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object data, ErrorInfo errorInfo) {
                if (errorInfo != null) {
                    // The dialog text comes from the "Message" entry of the error's messages map;
                    // when newInstance returns null nothing is shown.
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(errorInfo.messages.get("Message"));
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(getSupportFragmentManager(), RewardDetailActivity.class.getSimpleName());
                    }
                    return;
                }
                reward = (Reward) data;

                loadDetailPage();

                if (reward.getRedeemedDate() != null) {
                    redeemButton.setText("View Redeemed Page");
                }
            }
        });
    }

    private void loadRewardUrl() {
        webView.loadUrl(reward.getUrl());
    }

    /**
     * Redeems the reward under the given member record id, with the progress dialog shown from
     * onStart until the result arrives.
     */
    private void redeemReward(String memberRecordId) {

        RewardCollection.redeemReward(null, Long.toString(reward.getPk()), getAppName(), memberRecordId, new ResultCallback() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object data, ErrorInfo errorInfo) {
                hideProgress();
                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(errorInfo.messages.get("Message"));
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(getSupportFragmentManager(), RewardDetailActivity.class.getSimpleName());
                    }
                    return;
                }

                // Only the three redeemed fields are copied from the response, so the title,
                // contact details and other fields already held in reward stay as they were.
                Reward r = (Reward) data;
                reward.setRedeemedDescription(r.getRedeemedDescription());
                reward.setRedeemedReference(r.getRedeemedReference());
                reward.setRedeemedDate(r.getRedeemedDate());

                Intent i = new Intent(RewardDetailActivity.this, RewardRedeemActivity.class);
                // Passed under the same "RewardDetail" key that RewardRedeemActivity reads in its
                // onCreate.
                i.putExtra("RewardDetail", reward);
                startActivity(i);

                if (reward.getRedeemedDate() != null) {
                    redeemButton.setText("View Redeemed Page");
                }
            }
        });
    }

    /**
     * Builds the detail page by reading the RewardDetail.html asset as text and replacing each
     * %%...%% placeholder with an HTML-encoded reward field. Null or empty text fields show "-"
     * and a missing address shows "N/A". The tel: and mailto: link targets become empty strings
     * when there is no phone or email. If the asset cannot be read, the stack trace is printed and
     * the WebView keeps its previous content.
     */
    private void loadDetailPage() {

        try {
            InputStream inputStream = getAssets().open("RewardDetail.html");

            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            String response = new String(buffer);

            response = response.replace("%%Header-Image%%", TextUtils.htmlEncode(headerImagePath()));
            response = response.replace("%%Header-Title%%", TextUtils.htmlEncode((reward.getTitle() != null && !reward.getTitle().isEmpty()) ? reward.getTitle() : "-"));
            response = response.replace("%%Header-Description%%", TextUtils.htmlEncode((reward.getExcerpt() != null && !reward.getExcerpt().isEmpty()) ? reward.getExcerpt() : "-"));
            response = response.replace("%%Call-Phone%%", TextUtils.htmlEncode((reward.getPhone() != null && !reward.getPhone().isEmpty()) ? telPrefix + reward.getPhone() : ""));
            response = response.replace("%%Content-Phone%%", TextUtils.htmlEncode((reward.getPhone() != null && !reward.getPhone().isEmpty()) ? reward.getPhone() : "-"));
            response = response.replace("%%Mail-To%%", TextUtils.htmlEncode((reward.getEmail() != null && !reward.getEmail().isEmpty()) ? mailtoPrefix + reward.getEmail() : ""));
            response = response.replace("%%Content-Address%%", TextUtils.htmlEncode((reward.getAddress() != null && !reward.getAddress().isEmpty()) ? reward.getAddress() : "N/A"));
            response = response.replace("%%Content-Email%%", TextUtils.htmlEncode((reward.getEmail() != null && !reward.getEmail().isEmpty()) ? reward.getEmail() : "-"));

            response = response.replace("%%Content-Website%%", TextUtils.htmlEncode((reward.getWebsite() != null && !reward.getWebsite().isEmpty()) ? reward.getWebsite() : "-"));
            response = response.replace("%%Content-About%%", TextUtils.htmlEncode((reward.getMerchantDescription() != null && !reward.getMerchantDescription().isEmpty()) ? reward.getMerchantDescription() : "-"));
            response = response.replace("%%Content-Terms%%", TextUtils.htmlEncode((reward.getTermsAndConditions() != null && !reward.getTermsAndConditions().isEmpty()) ? reward.getTermsAndConditions() : "-"));
            // The end date is formatted with the pattern dd MMM yyyy: two-digit day, short month
            // name and four-digit year.
            response = response.replace("%%Content-Valid-Date%%", TextUtils.htmlEncode(reward.getEndDate() != null ? DateUtils.formatDate(reward.getEndDate(), "dd MMM yyyy") : "-"));

            // The base URL points into the asset folder, so relative paths in the template, such
            // as the placeholder image path from headerImagePath, resolve against the app's
            // assets.
            webView.loadDataWithBaseURL("file:///android_asset/" + "RewardDetail.html", response, "text/html", "UTF-8", "");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the thumbnail URL cut down to its first three dot-separated pieces when it has more
     * than two; otherwise it returns the bundled placeholder image path. For example "a.b.c.d"
     * gives "a.b.c", and "a.b.c" comes back unchanged. A thumbnail of "a.b", an empty or null
     * thumbnail, or a null reward falls back to the placeholder.
     */
    private String headerImagePath() {
        String headerImageUrl = "images/icon-merchant_placeholder.png";

        if (reward != null) {
            if (reward.getThumbnailUrl() != null && !reward.getThumbnailUrl().isEmpty()) {
                StringTokenizer tokenizer = new StringTokenizer(reward.getThumbnailUrl(), ".");
                if (tokenizer.countTokens() > 2) {
                    headerImageUrl = tokenizer.nextToken() + "." + tokenizer.nextToken() + "." + tokenizer.nextToken();
                }
            }
        }

        return headerImageUrl;

    }

    /**
     * Chooses the page mode from the reward's primary key. A key of 0 means a plain web reward
     * whose URL is loaded directly with the redeem button hidden. Any other value shows the button
     * and fetches the redeem status, whose result then builds the template page. The refresh menu
     * item calls this too.
     */
    private void updateView() {
        if (reward.getPk() == 0) {
            //shows webview only, no redeem button
            redeemButton.setVisibility(View.GONE);
            loadRewardUrl();
        } else {
            redeemButton.setVisibility(View.VISIBLE);
            checkRedeemStatus();
        }
    }

    /**
     * Builds the dialog only on the first call; later calls show the same instance again.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(RewardDetailActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }

    /**
     * Returns the plain label from the application info when the label has no resource id,
     * otherwise the app_name string resource. The result is sent as the app name with fetchReward
     * and redeemReward.
     */
    public String getAppName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        return applicationInfo.labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(R.string.app_name);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // With several member records the user picks a company first. With no extra records, an
        // already redeemed reward just opens the redeemed page, and an unredeemed one is redeemed
        // under userData.recordId.
        if (id == R.id.redeemButton) {
            FlurryAgent.logEvent("RewardDetailActivity_redeemAction");
            if (userData.multipleRecords.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Redeem reward under which company?");
                // Company names are added in the same order as multipleRecords, so the tapped
                // index which selects the matching record's memberRecordId.
                ArrayList<String> companies = new ArrayList<String>();
                for (Map<String, String> item : userData.multipleRecords) {
                    String company = item.get("companyName");
                    companies.add(company);
                }
                builder.setItems(companies.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("RewardDetailActivity", userData.multipleRecords.get(which).toString());
                        redeemReward(userData.multipleRecords.get(which).get("memberRecordId"));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                //this is when you are already redeemed.. just go the your redeemed page.
                if (reward.getRedeemedDate() != null) {
                    Intent i = new Intent(RewardDetailActivity.this, RewardRedeemActivity.class);
                    i.putExtra("RewardDetail", reward);
                    startActivity(i);
                } else {
                    redeemReward(userData.recordId);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userData = UserAccount.getInstance();

        reward = (Reward) getIntent().getSerializableExtra("RewardDetail");
        // When the extra is absent the title falls back to an empty string.
        setTitle(reward != null ? reward.getTitle() : "");

        redeemButton = (Button) findViewById(R.id.redeemButton);
        redeemButton.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webView);

        // JavaScript runs in loaded pages; overview mode with a wide viewport zooms out so the
        // page's content width fits the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The client is set before updateView runs at the end of onCreate, so the first page load
        // already drives the progress dialog and the request counter.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
                // Paired with the increment in onPageStarted, so each page load adds and then
                // removes one from the shared RequestManager.pendingRequests count.
                RequestManager.pendingRequests--;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgress();
                RequestManager.pendingRequests++;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                if (url.startsWith(telPrefix)) {
                    new AlertDialog.Builder(RewardDetailActivity.this)
                            .setIcon(R.drawable.ic_info)
                            .setCancelable(false)
                            .setTitle("Call " + reward.getTitle())
                            .setMessage(reward.getPhone())
                            .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FlurryAgent.logEvent("RewardDetailActivity_CallConfirmAction");
                                    // ACTION_DIAL only fills in the dialer; the user still places
                                    // the call there.
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                    startActivity(callIntent);
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FlurryAgent.logEvent("RewardDetailActivity_CallCancelAction");
                            dialog.cancel();
                        }
                    }).show();
                } else if (url.startsWith(mailtoPrefix)) {

                    Log.d("RewardDetailActivity", "shouldOverrideUrlLoading: " + url);

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("message/rfc822");
                    emailIntent.setData(Uri.parse(url));
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));

                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            url));
                    startActivity(i);
                }
                return true;
            }
        });

        updateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still showing when the activity is torn down.
        hideProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            FlurryAgent.logEvent("RewardDetailActivity_RefreshAction");
            // Refresh repeats updateView, so it either reloads the reward URL or fetches the
            // reward again and rebuilds the page.
            updateView();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened here is closed in onStop, and a screen event is logged each time the
        // activity starts.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("RewardDetailActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
