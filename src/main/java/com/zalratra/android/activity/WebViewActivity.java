/*
 * Shows the page from the url extra in a WebView with JavaScript on, sending an Authorization
 * header on the first load when the auth extra is present. With isPdf set, it forwards url, auth
 * and title to PDFViewerActivity and finishes before loading anything. Its WebViewClient shows a
 * loading dialog and increments RequestManager.pendingRequests when a page starts, and undoes both
 * when it finishes. A receiver registered in onCreate and removed in onDestroy reacts to each
 * completed system download by opening the PDF named by the fileName extra, or by offering a
 * reload.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.utility.FileTypeUtils;
import com.zalratra.android.utility.RequestManager;

import app.ecard.ErrorDialogFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends androidx.appcompat.app.AppCompatActivity {

    private WebView webView;
    private String url;
    private String auth;
    private String title;
    private String fileName;
    private boolean allowRefresh;
    private boolean allowZoom;
    private boolean isPdf;
    private boolean fitContent;
    private ProgressDialog loadingDialog;
    private ProgressDialog downloadDialog;

    /**
     * Handles the download-complete broadcast by looking for <external
     * storage>/Download/<fileName>.pdf; for example, fileName report gives
     * .../Download/report.pdf. If that file exists it is opened in a PDF viewer app; otherwise a
     * dialog offers Retry, which reloads the page through loadPage.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("WebViewActivity", "download complete");

            downloadDialog.dismiss();

            File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName + ".pdf");
            if (file.isFile()) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                Uri pdfUri = Uri.fromFile(file);
                intent2.setDataAndType(pdfUri, "application/pdf");
                try {
                    startActivity(intent2);
                } catch (ActivityNotFoundException e) {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance("PDF viewer application is not found. Please install from Play Store and try again.");
                    if (dialog != null) {
                        dialog.show(getSupportFragmentManager(), "WebViewActivity");
                    }
                }
            } else {
                AlertDialog alert = new AlertDialog.Builder(WebViewActivity.this)
                        .setTitle("Failed")
                        .setMessage("Unsuccessful download. Do you want to try again?")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                loadPage();
                            }
                        })
                        .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create();
                alert.show();

            }

        }
    };

    /**
     * Errors from dismiss are ignored, so a failed dismiss leaves the activity running.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                // Intentionally left blank
            }
        }
    }

    /**
     * The headers map goes only with loads made here; links followed in shouldOverrideUrlLoading
     * are loaded without it.
     */
    private void loadPage() {
        if (auth != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", auth);
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Does nothing before onCreate has built the dialog; errors from show are ignored.
     */
    private void showLoading() {
        if (loadingDialog != null) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
                // Intentionally left blank
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered before the extras are read and before the isPdf early return, so onDestroy
        // always has a receiver to unregister.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        url = extras.getString("url");
        allowRefresh = extras.getBoolean("allowRefresh");
        allowZoom = extras.getBoolean("allowZoom");
        isPdf = extras.getBoolean("isPdf");
        fileName = extras.getString("fileName");
        fitContent = extras.getBoolean("fitContent");
        auth = extras.getString("auth");

        // A recreated activity takes the title and url from its saved state when it holds them,
        // else from the launching extras. All other options always come from the extras.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title", title);
            url = savedInstanceState.getString("url", url);
        }

        setTitle(title);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage("Loading..");

        // Overview mode with a wide viewport zooms out so that the page's full width fits the
        // screen.
        if (fitContent) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }

        if (allowZoom) {
            webView.getSettings().setBuiltInZoomControls(true);
        }

        // This path returns before the WebView client is set or anything is loaded; the finished
        // activity only passes the request on.
        if (isPdf) {
            // Show PDF viewer instead
            Intent intent = new Intent(WebViewActivity.this, PDFViewerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("auth", auth);
            intent.putExtra("title", title);
            startActivity(intent);
            finish();
            return;
        }
        // Each page start increments the shared pendingRequests count and shows the dialog, and
        // each finish decrements the count and hides the dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismiss loading progress dialog when page finishes loading
                dismissLoading();
                RequestManager.pendingRequests--;
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Show loading progress dialog when page loads
                showLoading();
                RequestManager.pendingRequests++;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (FileTypeUtils.isPdfFile(url)) {
                    // Show PDF viewer
                    Intent intent = new Intent(WebViewActivity.this, PDFViewerActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    // Show mail composer
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("WebViewActivity", "no mail application", e);
                    }
                } else {
                    view.loadUrl(url);
                }

                return true;
            }
        });


        loadPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (allowRefresh) {
            getMenuInflater().inflate(R.menu.menu_web_view, menu);
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dismissLoading();

        unregisterReceiver(downloadReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_refresh:
                FlurryAgent.logEvent("WebViewActivity_RefreshAction");
                // With isPdf set, the url is loaded again with its header; otherwise the WebView
                // reloads its current page.
                if (isPdf) {
                    loadPage();
                } else {
                    webView.reload();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("WebViewActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
