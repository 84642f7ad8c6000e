/*
 * Stand-in for the Play Store's purchase screen: no store can be had here. It returns at once the
 * answer that InAppBillingService worked out for the SKU.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {

    static final String RESULT_CODE = "RESULT_CODE";
    static final String ANSWER = "ANSWER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(getIntent().getIntExtra(RESULT_CODE, RESULT_CANCELED), (Intent) getIntent().getParcelableExtra(ANSWER));
        finish();
    }
}
