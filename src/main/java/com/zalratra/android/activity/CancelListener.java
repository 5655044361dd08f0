/*
 * Ignore button of the failed-upload dialog built in UploadCallback: it only cancels that dialog,
 * so no upload is retried.
 */
package com.zalratra.android.activity;

import android.content.DialogInterface;

class CancelListener
    implements DialogInterface.OnClickListener
{
    final UploadCallback callback;

    CancelListener(UploadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        dialogInterface.cancel();
    }


}
