// Stand-in for the payments SDK's pay station screen: it logs the redirect data it receives and
// takes no payment.
package com.privonor.android.payments.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ActivityPayStation extends Activity {
    private static final String TAG = "ActivityPayStation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate redirect " + getIntent().getData());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent redirect " + intent.getData());
    }
}
