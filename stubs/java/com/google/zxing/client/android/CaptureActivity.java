// Stand-in for the ZXing barcode scanner's com.google.zxing.client.android.CaptureActivity (the camera scanner).
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * No camera here: the scanner closes at once with RESULT_CANCELED. A run plays the camera's
 * part by handing the caller the result intent itself (extras "result", "isImarker").
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
