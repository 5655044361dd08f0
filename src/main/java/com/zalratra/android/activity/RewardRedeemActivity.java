/*
 * Shows the redeemed state of a Reward passed in the "RewardDetail" extra, as RewardDetailActivity
 * sends it after a redeem. onCreate sets up the WebView and calls loadRedeemPage, which fills the
 * RewardRedeem.html asset template from the Reward held in memory. The refresh menu item rebuilds
 * the page from that same object with no network call. The WebViewClient drives the progress
 * dialog and RequestManager.pendingRequests during page loads and sends every tapped link to an
 * outside app.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.Reward;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.RequestManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class RewardRedeemActivity extends AppCompatActivity {

    private Button redeemButton;
    /**
     * Created lazily by showProgress and shared by the page-load callbacks.
     */
    private ProgressDialog progressDialog;
    private WebView webView;
    private Reward reward;
    private String telPrefix = "tel:";
    private String mailtoPrefix = "mailto:";


    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the RewardRedeem.html asset and replaces its %%...%% placeholders. It fills the same
     * header and contact fields as the detail page plus map coordinates and the redeemed
     * description, reference and date. Text values are HTML-encoded and default to "-", or "N/A"
     * for the address. On a read error the stack trace is printed and the page is not changed.
     */
    private void loadRedeemPage() {

        try {
            InputStream inputStream = getAssets().open("RewardRedeem.html");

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

            // Coordinates go in as plain numbers from String.valueOf, without HTML encoding.
            response = response.replace("%%Coordinates-Lat%%", String.valueOf(reward.getLatitude()));
            response = response.replace("%%Coordinates-Long%%",  String.valueOf(reward.getLongitude()));
            // A latitude of exactly 0 turns the start and end markers into an HTML comment around
            // the map section, hiding it. Any other latitude replaces both markers with empty
            // strings so the map is shown.
            response = response.replace("%%Show-Map-Start%%", reward.getLatitude()==0 ? "<!--" : "");
            response = response.replace("%%Show-Map-End%%",   reward.getLatitude()==0 ? "-->" : "");

            response = response.replace("%%Redeem-Description%%", TextUtils.htmlEncode((reward.getRedeemedDescription() != null && !reward.getRedeemedDescription().isEmpty()) ? reward.getRedeemedDescription(): "-"));
            response = response.replace("%%Redeem-Reference%%", TextUtils.htmlEncode((reward.getRedeemedReference() != null && !reward.getRedeemedReference().isEmpty()) ? reward.getRedeemedReference() : "-"));
            // The redeemed date uses a full date-and-time pattern, unlike the day, month and year
            // shown for the end date on the detail page.
            response = response.replace("%%Redeemed-Date%%", TextUtils.htmlEncode(reward.getRedeemedDate() != null ? DateUtils.formatDate(reward.getRedeemedDate(), "yyyy-MM-dd HH:mm:ss") : "-"));

            // A base URL inside the asset folder lets relative paths, such as the placeholder
            // image, load from the assets.
            webView.loadDataWithBaseURL("file:///android_asset/" + "RewardRedeem.html", response, "text/html", "UTF-8", "");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first three dot-separated pieces of the thumbnail URL when there are more than
     * two, so "a.b.c.d" becomes "a.b.c". Otherwise it returns the bundled placeholder path.
     */
    private String headerImagePath() {
        String headerImageUrl = "images/icon-merchant_placeholder.png";

        if (reward.getThumbnailUrl() != null && !reward.getThumbnailUrl().isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(reward.getThumbnailUrl(), ".");
            if (tokenizer.countTokens() > 2) {
                headerImageUrl = tokenizer.nextToken() + "." + tokenizer.nextToken() + "." + tokenizer.nextToken();
            }
        }

        return headerImageUrl;

    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(RewardRedeemActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_redeem);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reward = (Reward) getIntent().getSerializableExtra("RewardDetail");
        // The action bar title is left blank; the reward title appears in the page header instead.
        setTitle("");

        redeemButton = (Button)findViewById(R.id.redeemButton);

        webView = (WebView) findViewById(R.id.webView);

        // JavaScript runs in loaded pages; overview mode with a wide viewport zooms out so the
        // content width fits the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Set before loadRedeemPage at the end of onCreate, so the first load already shows the
        // progress dialog and is counted.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
                // Balances the increment in onPageStarted, so each page load adds and then removes
                // one from the shared counter.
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
                    new AlertDialog.Builder(RewardRedeemActivity.this)
                            .setIcon(R.drawable.ic_info)
                            .setCancelable(false)
                            .setTitle("Call " +reward.getTitle())
                            .setMessage(reward.getPhone())
                            .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FlurryAgent.logEvent("RewardRedeemActivity_CallConfirmAction");
                                    // ACTION_DIAL only fills in the dialer; the user still places
                                    // the call.
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                    startActivity(callIntent);
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FlurryAgent.logEvent("RewardRedeemActivity_CallCancelAction");
                            dialog.cancel();
                        }
                    }).show();
                } else if (url.startsWith(mailtoPrefix)) {

                    Log.d("RewardRedeemActivity", "shouldOverrideUrlLoading: " + url);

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

        loadRedeemPage();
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
        // Dismisses any progress dialog still showing when the activity is destroyed.
        hideProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            FlurryAgent.logEvent("RewardRedeemActivity_RefreshAction");
            // Refresh rebuilds the page from the Reward already held, so it shows no newer server
            // data.
            loadRedeemPage();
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
        // The session opened here is closed in onStop, and a screen event is logged on each start.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("RewardRedeemActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
