/*
 * Stand-in for the Play Store's billing service, the binder behind the intent
 * com.android.vending.billing.InAppBillingService.BIND. Play billing can't be had here. It answers
 * as for a user who has not paid: nothing is owned, and the purchase screen comes back cancelled.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {

    private static final String PRICE = "$0.99";

    private final Context context;
    protected final ArrayList<String> ownedSkus = new ArrayList<>();

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** Whether the user pays for the SKU on the purchase screen: never, here. */
    protected boolean pays(String sku) {
        return false;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type)
                    + ",\"price\":" + JSONObject.quote(PRICE) + "}");
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** The purchase screen's answer is worked out here, from the SKU, and handed to PurchaseScreen. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent answer = new Intent();
        int resultCode;
        if (pays(sku)) {
            ownedSkus.add(sku);
            answer.putExtra("RESPONSE_CODE", 0);
            answer.putExtra("INAPP_PURCHASE_DATA", "{\"packageName\":" + JSONObject.quote(packageName)
                    + ",\"productId\":" + JSONObject.quote(sku)
                    + ",\"developerPayload\":" + JSONObject.quote(developerPayload) + "}");
            resultCode = Activity.RESULT_OK;
        } else {
            answer.putExtra("RESPONSE_CODE", 1);
            resultCode = Activity.RESULT_CANCELED;
        }
        Intent screen = new Intent(context, PurchaseScreen.class)
                .putExtra(PurchaseScreen.RESULT_CODE, resultCode)
                .putExtra(PurchaseScreen.ANSWER, answer);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        return bundle;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}
