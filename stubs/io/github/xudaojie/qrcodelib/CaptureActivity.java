// Stand-in for the camera QR code scanner (io.github.xudaojie.qrcodelib); there is no camera here.
// The run gives the code it "scans" with the static hook
//   CaptureActivity.nextScan = "text"   (taken once)
// and the activity returns RESULT_OK with that text under the extra "result", or RESULT_CANCELED
// when none was given.
package io.github.xudaojie.qrcodelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    public static volatile String nextScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String scan = nextScan;
        nextScan = null;
        if (scan != null) setResult(RESULT_OK, new Intent().putExtra("result", scan));
        else setResult(RESULT_CANCELED);
        finish();
    }
}
