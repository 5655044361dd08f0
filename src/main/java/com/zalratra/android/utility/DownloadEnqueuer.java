package com.zalratra.android.utility;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zalratra.android.application.MHCClinicLocatorApplication;

/**
 * Hands download requests on to the system DownloadManager, which reports completion with the
 * DownloadManager.ACTION_DOWNLOAD_COMPLETE broadcast.
 */
public class DownloadEnqueuer {

    /**
     * A DownloadManager request for the uri as the backend setting (RequestManager.rewriteUrl)
     * places it; its setters (e.g. setDestinationInExternalPublicDir) are DownloadManager.Request's.
     */
    public static class DownloadRequest extends DownloadManager.Request {

        public DownloadRequest(Uri uri) {
            super(Uri.parse(RequestManager.rewriteUrl(uri.toString())));
        }
    }

    private final String packageName;

    /**
     * The resolver and package name are the caller's; the DownloadManager itself is reached through
     * the application context.
     */
    public DownloadEnqueuer(ContentResolver resolver, String packageName) {
        this.packageName = packageName;
    }

    /**
     * Queues the download and returns its DownloadManager id.
     */
    public long enqueue(DownloadRequest request) {
        DownloadManager downloadManager = (DownloadManager) MHCClinicLocatorApplication.appContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        long id = downloadManager.enqueue(request);
        Log.d("DownloadEnqueuer", packageName + " enqueued download " + id);
        return id;
    }
}
