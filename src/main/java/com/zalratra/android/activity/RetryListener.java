/*
 * Retry button of the failed-upload dialog: it calls EditEclaimActivity.uploadAttachment again
 * with the same file map the failed upload used.
 */
package com.zalratra.android.activity;

import android.content.DialogInterface;

class RetryListener
    implements DialogInterface.OnClickListener
{
    final UploadCallback callback;

    RetryListener(UploadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        callback.activity.uploadAttachment(callback.map);
    }

}
