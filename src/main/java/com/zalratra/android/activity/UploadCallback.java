/*
 * Receives the result of one upload started by EditEclaimActivity.uploadAttachment. onStart shows
 * the progress dialog, and onResult dismisses it before anything else. A failure offers Retry,
 * which resends the stored file map, or Ignore. A success reloads both attachment grids and then
 * runs verifyPendingRecord.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;

import java.util.Map;

class UploadCallback implements ResultCallback
{
    final EditEclaimActivity activity;
    final ProgressDialog dialog;
    /**
     * The file map of this upload, kept so RetryListener can send the same file again.
     */
    final Map map;

    UploadCallback(EditEclaimActivity activity, ProgressDialog dialog, Map map)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.map = map;
    }

    @Override
    public void onStart()
    {
        dialog.show();
    }

    @Override
    public void onResult(Object result, ErrorInfo error)
    {
        dialog.dismiss();

        if (error != null)
        {
            AlertDialog.Builder buildAlertDialog = new AlertDialog.Builder(activity)
                .setTitle("Failed")
                .setMessage("Unable to upload photo. Do you want to retry?")
                .setCancelable(false)
                .setPositiveButton("Retry", new RetryListener(this));

            buildAlertDialog.setNegativeButton("Ignore", new CancelListener(this))
                .create()
                .show();
        }
        else
        {
            activity.loadAttachments();
            activity.verifyPendingRecord();
        }
    }


}
