/*
 * Downloads a PDF from the url argument into the public Downloads folder and displays it, reusing
 * a copy already there when its size matches the server's Content-Length. View setup first checks
 * storage permission on Android M and later. Then checkDownloadedFile sends a header request: a
 * matching file goes to openPdf, while a missing or mismatched file goes to startDownload.
 * startDownload registers downloadReceiver for the system download-complete broadcast, and the
 * receiver either opens the file or offers a retry that restarts the header check. fileName, url
 * and context are set in onCreateView and shared by all these steps.
 */
package app.ecard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.github.barteksc.pdfviewer.PDFView;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.utility.ContentLengthRequest;
import com.zalratra.android.utility.DeviceUtils;
import com.zalratra.android.utility.RequestManager;

import java.io.File;

public class WebPdfFragment extends androidx.fragment.app.Fragment {
    private PDFView pdfView;
    private String url;
    private String fileName;
    private Context context;

    /**
     * Unregisters itself on the first completion broadcast it receives, so one registration serves
     * one download. It then looks for fileName in the same folder startDownload targeted.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WebPdfFragment.this.context.unregisterReceiver(this);

            Log.d("WebPDFFragment", "download complete");

            // Built the same way as the Downloads folder path in startDownload, so a finished
            // download is expected here.
            File pdf = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);

            if (pdf.isFile()) {
                openPdf(pdf);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(WebPdfFragment.this.context)
                        .setTitle("Failed")
                        .setMessage("Unsuccessful download. Do you want to try again?")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry starts again from the header check rather than downloading
                                // directly, so a partial file is measured and replaced.
                                checkDownloadedFile(WebPdfFragment.this.url);
                            }
                        })
                        .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create();

                dialog.show();
            }
        }
    };

    private void startDownload(String url) {
        // perform download
        this.context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The download goes to the address returned by RequestManager.rewriteUrl, while
        // requestHeaders passes url unchanged to ContentLengthRequest.
        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(RequestManager.rewriteUrl(url)));

        File downloads = new File(Environment.getExternalStorageDirectory()
                + "/" + Environment.DIRECTORY_DOWNLOADS);

        // Creates the Downloads folder if it is missing. mkdir creates only this last level of the
        // path.
        if (!downloads.isDirectory()) {
            downloads.mkdir();
        }

        // Saved under fileName, the same name that the receiver and checkDownloadedFile look for.
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager enq = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);

        //Pass our request to enqueue for download
        enq.enqueue(downloadRequest);
    }

    /**
     * Queues a ContentLengthRequest whose success listener receives the content length as a
     * string.
     */
    private void requestHeaders(String url,
                                Context context,
                                Response.Listener<String> successListener,
                                Response.ErrorListener errorListener) {

        RequestManager.addToRequestQueue(new ContentLengthRequest(url, successListener, errorListener));
    }

    private void checkDownloadedFile(final String url) {

        requestHeaders(url, this.context, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Without a Content-Length the copy on disk cannot be verified, so it is fetched again.
                Long contentLength = response != null ? Long.parseLong(response) : -1L;

                File pdf = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);

                if (pdf.isFile()) {
                    // Compares byte counts. A 2048-byte file against a Content-Length of 2048
                    // opens at once, while a 2000-byte file is deleted and downloaded again.
                    if (pdf.length() == contentLength) {
                        openPdf(pdf);
                    } else {
                        pdf.delete();

                        startDownload(url);
                    }
                } else {
                    startDownload(url);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A header failure is only logged and reported to analytics. No download starts
                // and nothing is shown to the user.
                Log.e("WebPDFFragment", "response error");

                ErrorInfo errorInfo = new ErrorInfo("WebPDFFragment", error);

                Log.e("WebPDFFragment", "response error message: " + errorInfo.messages.get("Message"));

                FlurryAgent.onError("WebPDFFragment_Pdf_Header_ResponseError", "(" + errorInfo.messages.get("StatusCode") + ") " + errorInfo.messages.get("Message"), error);
            }
        });

    }

    /**
     * Stores the url in the arguments bundle so it survives re-creation of the fragment.
     * onCreateView reads it back under the same key.
     */
    public static WebPdfFragment newInstance(String url) {
        WebPdfFragment fragment = new WebPdfFragment();

        Bundle args = new Bundle();
        args.putString("url", url);

        fragment.setArguments(args);

        return fragment;
    }

    private void openPdf(File pdf) {
        // Devices at API 10 or below have no PDFView in use, so the file goes to an external
        // viewer app. Newer devices render it in place.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Gingerbread
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // there's no pdf viewer available to handle the intent
                Toast.makeText(context, "PDF viewer application is not found. Please install from Play Store and try again.", Toast.LENGTH_LONG).show();
            }
        } else {
            // perform open pdf
            if (!DeviceUtils.isPdfViewerDisabled()) {
                pdfView.useBestQuality(true);

                // Opens on the first page and adds a draggable scroll handle.
                pdfView.fromUri(Uri.fromFile(pdf))
                        .defaultPage(0)
                        .scrollHandle(new com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle(this.context))
                        .load();
            }
        }
    }

    private void checkStoragePermission() {
        // Writing into the public Downloads folder needs WRITE_EXTERNAL_STORAGE. When it is
        // already granted, the flow goes straight to the header check.
        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            AlertDialog dialog = new AlertDialog.Builder(this.context)
                    .setCancelable(true)
                    .setTitle("Permission is required")
                    .setMessage("To download a file, it is necessary to allow required permission.")
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Request code 100 is the code matched in onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        }
                    }).create();

            dialog.show();
        } else {
            checkDownloadedFile(url);
        }
    }

    private void showPermissionDeniedDialog() {
        // Shown after a refusal. Nothing is downloaded until the screen is opened again.
        AlertDialog permissionDeniedDialog = new AlertDialog.Builder(this.context)
                .setCancelable(false)
                .setMessage(R.string.permission_access_gallery)
                .setPositiveButton("Okay", null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_pdf, container, false);

        // Only newer devices look up the PDFView. On API 10 and below pdfView stays null, and
        // openPdf never uses it there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // perform pdf viewer
            pdfView = (PDFView) view.findViewById(R.id.pdfView);
        }

        context = getActivity();

        // Requires creation through newInstance, because the url comes only from the arguments
        // bundle.
        url = getArguments().getString("url");

        fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

        // Runtime permission prompts start at Android M. Older versions grant the permission at
        // install time, so they go straight to the header check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermission();
        } else {
            checkDownloadedFile(url);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The receiver is registered again by startDownload when the view is recreated.
        if (context != null) {
            try {
                // Unregistering a receiver that was never registered, or that already removed
                // itself after a download, throws IllegalArgumentException, which is ignored here.
                context.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 100, sent from checkStoragePermission, is handled. Any other code is ignored.
        switch (requestCode) {
            case 100:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the download
                    Log.d("WebPDFFragment", "Permission Granted");

                    // perform download
                    checkDownloadedFile(url);
                } else {
                    // permission denied
                    Log.d("WebPDFFragment", "Permission Denied");
                    showPermissionDeniedDialog();
                }
                break;
        }
    }
}
