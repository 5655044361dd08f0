/*
 * Opens a PDF from a URL passed in the starting intent and keeps a copy in the app's cache
 * directory, named after the last path segment of the URL. openPdf first asks for the remote size
 * with a HEAD request. A cached file of exactly that length is shown directly; otherwise the cache
 * file is deleted and downloadPdf fetches the bytes, with an optional Authorization header, writes
 * them to that file and shows it. A failed size request also falls back to a fresh download.
 * displayPdf passes the file to an external viewer on old platform versions and to the embedded
 * PDFView otherwise.
 */
package com.zalratra.android.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.utility.DeviceUtils;
import com.zalratra.android.utility.ContentLengthRequest;
import com.zalratra.android.utility.MhcByteRequest;
import com.zalratra.android.utility.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PDFViewerActivity extends AppCompatActivity {

    private String url;
    private String title;
    /**
     * Comes from the "auth" extra and is sent unchanged as the Authorization header when not null.
     */
    private String authToken;
    private ProgressDialog progressDialog;
    private PDFView pdfView;
    /**
     * The last segment of url, so ".../docs/plan.pdf" gives "plan.pdf"; it names the cache file
     * that both openPdf and downloadPdf use.
     */
    private String fileName;

    private void downloadPdf(final String url) {
        // Both the success and the error listener dismiss this dialog.
        progressDialog.show();

        Map<String, String> headers = new HashMap<>();
        if(authToken !=null) {
            headers.put("Authorization", authToken);
        }

        // A GET with no body; the success listener is attached afterwards with setListener.
        MhcByteRequest mRequest = new MhcByteRequest(Request.Method.GET, url, null, headers, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e("PDFViewerActivity", "response error");
                Log.e("PDFViewerActivity", "response " + error.getMessage());
                Toast.makeText(PDFViewerActivity.this, "Unable to load the PDF. Please try again.", Toast.LENGTH_LONG).show();
            }
        });

        mRequest.setListener(new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                progressDialog.dismiss();
                Log.v("PDFViewerActivity", "response success");
                Log.v("PDFViewerActivity", "response " + response);
                FileOutputStream fos = null;
                try {
                    // Copies the response through a 1024-byte buffer until read returns -1; an
                    // empty response leaves an empty file.
                    InputStream is = new ByteArrayInputStream(response);
                    File file = new File(getCacheDir().toString(), fileName);
                    Log.d("PDFViewerActivity", "filepath: " + file.getPath());

                    fos = new FileOutputStream(file);

                    byte[] b = new byte[1024];
                    int byteRead;
                    while ((byteRead = is.read(b)) > 0) {
                        fos.write(b, 0, byteRead);
                    }
                    // Closed here so the file is complete before displayPdf reads it; the close in
                    // finally covers the path where writing throws.
                    fos.close();

                    displayPdf(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(PDFViewerActivity.this, "Unable to load the PDF. Please try again.", Toast.LENGTH_LONG).show();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

            }
        });

        RequestManager.addToRequestQueue(mRequest);
    }

    // A HEAD request; only the Content-Length header is returned
    private void fetchContentLength(String url, Context context, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        // The listener receives the Content-Length header value as a String.
        RequestManager.addToRequestQueue(new ContentLengthRequest(url, listener, errorListener));
    }

    private void openPdf(final String url) {

        // This is the same path the download writes to: the cache directory plus fileName.
        final File cacheFile = new File(getCacheDir() + "/"+fileName);

        fetchContentLength(url, this, new Response.Listener<String>() {
            @Override
            public void onResponse(String length) {

                // Without a numeric Content-Length the cached copy cannot be checked, so it is
                // fetched again.
                Long contentLength;
                try {
                    // A value such as "20480" parses to 20480; a null or non-numeric header throws
                    // NumberFormatException and sends control to the download.
                    contentLength = Long.parseLong(length);
                } catch (NumberFormatException e) {
                    cacheFile.delete();
                    downloadPdf(url);
                    return;
                }
                Log.d("PDFViewerActivity", getCacheDir() + "/" + fileName);

                if(cacheFile.isFile()) {
                    //if cached file size is the same with the remote file, then we load the file from cache
                    if (cacheFile.length() == contentLength) {
                        displayPdf(cacheFile);
                    }
                    /**if not we delete the corrupted cached file and download a new file, the download progress will be shown while the user is downloading**/
                    else {
                        cacheFile.delete();
                        downloadPdf(url);
                    }
                }
                else {
                    downloadPdf(url);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PDFViewerActivity", "response error");
                // The error is only logged; the download then runs as if there were no cached
                // copy.
                String errorMessage = new ErrorInfo("PDFViewerActivity", error).messages.get("Message");
                Log.e("PDFViewerActivity", "response error message: " + errorMessage);
                // If no file exists, delete simply returns false.
                cacheFile.delete();
                downloadPdf(url);
            }
        });
    }

    private void displayPdf(File file) {
        Log.d("PDFViewerActivity", file.toString());
        // At API 10 and below, the file is passed through a file Uri to any installed app that
        // handles application/pdf; if none exists, a toast is shown.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "PDF viewer application is not found. Please install from Play Store and try again.", Toast.LENGTH_LONG).show();
            }
        }
        else if(!DeviceUtils.isUnsupportedDevice()){
            pdfView.useBestQuality(true);
            // Opens at the first page, with the library's default scroll handle for moving through
            // pages.
            pdfView.fromUri(Uri.fromFile(file))
                    .defaultPage(0)
                    .scrollHandle(new com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle(this))
                    .load();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfviewer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // pdfView is looked up only above API 10, which matches the branch in displayPdf that uses
        // it.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            pdfView = (PDFView)findViewById(R.id.pdfView);
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        url = bundle.getString("url");
        title = bundle.getString("title");
        authToken = bundle.getString("auth");
        // Takes the text after the last '/'; a URL with no '/' gives -1 + 1 = 0, so the whole URL
        // becomes the name.
        fileName = url.substring(url.lastIndexOf('/')+1, url.length());

        setTitle(title);

        // Built before openPdf runs, because downloadPdf shows this dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Loading..");

        openPdf(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
