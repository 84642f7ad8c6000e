package ba.app.belikebill;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start (README): Robolectric is the app's host here, and this does the host's part. It binds the
 * Play billing stand-in for the intent that MainActivity binds, starts MainActivity through its
 * lifecycle, runs the main looper until the background tasks are done, and prints the app's log.
 * The test command leaves it out; the tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private static PausedExecutorService background;

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        startMain(new InAppBillingService(RuntimeEnvironment.getApplication()));
    }

    /** Binds billing to the given service, or refuses the bind where there is none, then starts MainActivity. */
    static ActivityController<MainActivity> startMain(InAppBillingService billing) {
        if (billing == null) {
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING_BIND);
        } else {
            Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
        }
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runTasks();
        return controller;
    }

    /** Runs the main looper and the AsyncTasks' background work until neither has any left. */
    static void runTasks() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }
}
