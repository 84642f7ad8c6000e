/*
 * Checks MainActivity's ad-removal purchase path under Robolectric against an in-process
 * InAppBillingService. It covers no billing at all, a declined purchase, a paid one, an SKU
 * already owned at start, and the ad coming back when the network reconnects. Each test launches
 * through Launch with a chosen service, then reads the AD_FREE preference, the ad view's
 * visibility and the remove-ads menu item. The purchase result from PurchaseScreen is routed back
 * into the activity by hand, and Launch.runTasks drains queued work after each step.
 */
package ba.app.belikebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {

    /** The billing stand-in set to paid: this code lies among the tests alone. */
    private static class PaidBillingService extends InAppBillingService {
        /**
         * With alreadyOwned, the SKU is listed by getPurchases before any buy, so the app sees it
         * as owned at launch.
         */
        PaidBillingService(boolean alreadyOwned) {
            super(RuntimeEnvironment.getApplication());
            if (alreadyOwned) {
                ownedSkus.add("id_ad_removal");
            }
        }

        /**
         * Returning true makes getBuyIntent record the SKU as owned and build a RESULT_OK answer
         * carrying INAPP_PURCHASE_DATA.
         */
        @Override
        protected boolean pays(String sku) {
            return true;
        }
    }

    private MainActivity activity;
    private View adView;

    /**
     * Each test calls this first, since the fields below are read by every helper.
     */
    private void start(InAppBillingService billing) {
        activity = Launch.startMain(billing).get();
        adView = activity.findViewById(R.id.content_main_ad_view);
    }

    /**
     * AD_FREE defaults to false, so a missing key reads as not ad-free.
     */
    private boolean adFree() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("AD_FREE", false);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Fires the menu item as a tap would, then drains the looper and background work so the
     * activity's reaction is in place.
     */
    private void selectRemoveAds() {
        menu().performIdentifierAction(R.id.action_remove_ads, 0);
        Launch.runTasks();
    }

    /** Buys ad removal from the menu, then hands the purchase screen's answer back, as the host does. */
    private void buyAdRemoval() {
        selectRemoveAds();
        // The activity's startIntentSenderForResult call is captured here, and the test expects
        // request code 1001 on it.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        // The PendingIntent from getBuyIntent targets PurchaseScreen, so it lands among the
        // application's started activities. Creating that screen makes it set its result and
        // finish at once.
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PurchaseScreen.class, screenIntent).create().get();
        // Robolectric does not deliver the screen's result by itself, so its code and answer
        // intent are passed to onActivityResult here.
        shadowOf(activity).callOnActivityResult(request.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Launch.runTasks();
    }

    @Test
    public void removeAdsWithoutBillingOnlyToasts() {
        // A null service makes Launch declare the billing bind action unbindable, so no billing
        // connects.
        start(null);
        selectRemoveAds();
        assertEquals(activity.getString(R.string.play_services_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(adFree());
    }

    @Test
    public void unpaidPurchaseChangesNothing() {
        // The base service's pays returns false, so the answer is RESULT_CANCELED with
        // RESPONSE_CODE 1.
        start(new InAppBillingService(RuntimeEnvironment.getApplication()));
        buyAdRemoval();
        assertFalse(adFree());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertTrue(menu().findItem(R.id.action_remove_ads).isVisible());
    }

    @Test
    public void paidPurchaseRemovesAdsAndThanks() {
        start(new PaidBillingService(false));
        buyAdRemoval();
        assertTrue(adFree());
        assertEquals(View.GONE, adView.getVisibility());
        assertFalse(menu().findItem(R.id.action_remove_ads).isVisible());

        CoordinatorLayout coordinator = (CoordinatorLayout) activity.findViewById(R.id.activity_main_coordinator_layout);
        // The snackbar just shown is expected to be the coordinator's last child.
        View snackbar = coordinator.getChildAt(coordinator.getChildCount() - 1);
        assertTrue(snackbar instanceof Snackbar.SnackbarLayout);
        assertEquals(activity.getString(R.string.thanks_for_supporting_us),
                ((TextView) snackbar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.green_500), ((ColorDrawable) snackbar.getBackground()).getColor());
    }

    @Test
    public void nonPayingUserSeesTheAdAgainWhenTheNetworkComesBack() {
        start(new InAppBillingService(RuntimeEnvironment.getApplication()));
        assertFalse(adFree());
        assertEquals(View.VISIBLE, adView.getVisibility());

        // The ad is hidden by hand, so only the connectivity broadcast below can make it visible
        // again.
        adView.setVisibility(View.GONE);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        Launch.runTasks();
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void ownedAdRemovalHidesTheAdAtStart() {
        // The owned SKU reaches the app through getPurchases during startup, before any menu
        // action.
        start(new PaidBillingService(true));
        assertTrue(adFree());
        assertEquals(View.GONE, adView.getVisibility());
        assertFalse(menu().findItem(R.id.action_remove_ads).isVisible());
    }
}
