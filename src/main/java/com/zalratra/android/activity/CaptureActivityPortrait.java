package com.zalratra.android.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The ZXing scanner screen under its own name, so the manifest can lock it to portrait.
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
