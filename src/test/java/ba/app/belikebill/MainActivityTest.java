/*
 * Drives MainActivity's screen features under Robolectric: font choice and its persistence, the
 * picture drawer, text size, dragging the picture, the about and feedback entries, and sharing.
 * Each test gets a fresh activity from the field initialisers, which launch it through Launch with
 * an InAppBillingService that owns nothing. Actions go through toolbar menu items or views, and
 * Launch.runTasks then drains the main looper and the paused AsyncTask executor, so checks run
 * only after background work ends. The share tests read the started crop intent, feed results back
 * with callOnActivityResult, and check the files, toasts and chooser that follow.
 */
package ba.app.belikebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import ba.app.belikebill.prefs.PrefsActivity;

import com.android.vending.billing.InAppBillingService;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new test instance per test method, so every test starts its own MainActivity.
     * These initialisers run in declaration order, so the views are looked up only after setup has
     * finished.
     */
    private ActivityController<MainActivity> controller = Launch.startMain(new InAppBillingService(RuntimeEnvironment.getApplication()));
    private MainActivity activity = controller.get();
    private Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    private DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.activity_main_drawer_layout);
    private ImageView bill = (ImageView) activity.findViewById(R.id.content_main_bill);
    private EditText message = (EditText) activity.findViewById(R.id.content_main_message);

    /**
     * Fires a toolbar menu item as a tap would, then drains queued work so its effects are in
     * place before asserting.
     */
    private void select(int menuItemId) {
        toolbar.getMenu().performIdentifierAction(menuItemId, 0);
        Launch.runTasks();
    }

    private void settleDrawer() {
        // Advances the paused main looper 16 ms at a time, 60 steps or 960 ms in all, calling
        // computeScroll after each step so the drawer's settle animation reaches its end. Open or
        // closed checks on the drawer are reliable only after this.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private void clickDrawerToggle() {
        // Clicks every ImageButton child of the toolbar, expecting the drawer toggle's navigation
        // button to be among them. Any other ImageButton added there would be clicked too.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settleDrawer();
    }

    @Test
    public void mainScreenOpensWithItsViewsAndHidesRemoveAdsWhenAdFree() {
        assertNotNull(toolbar.getNavigationIcon());
        assertNotNull(bill.getDrawable());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_share_fab).getVisibility());
        // The count equals the number of fonts the activity hands its spinner adapter: 8.
        assertEquals(8, ((Spinner) activity.findViewById(R.id.content_main_fonts_spinner)).getCount());
        assertTrue(toolbar.getMenu().findItem(R.id.action_remove_ads).isVisible());

        // commit writes synchronously, so the menu rebuild that invalidateOptionsMenu queues sees
        // AD_FREE true, and runTasks lets that rebuild happen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("AD_FREE", true).commit();
        activity.invalidateOptionsMenu();
        Launch.runTasks();
        assertFalse(toolbar.getMenu().findItem(R.id.action_remove_ads).isVisible());
    }

    @Test
    public void drawerPicksAPictureAndBackClosesIt() {
        clickDrawerToggle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        ListView drawerList = (ListView) activity.findViewById(R.id.drawer_list);
        // Clicks the third entry, index 2. The activity is expected to show its picture, tag the
        // bill view with the entry's title, and start closing the drawer, which settleDrawer lets
        // finish.
        assertTrue(shadowOf(drawerList).performItemClick(2));
        settleDrawer();
        assertEquals("Bro Bill", bill.getTag());
        assertEquals(R.drawable.bro_bill, shadowOf(bill.getDrawable()).getCreatedFromResId());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // With the drawer open again, back must close it rather than finish the activity.
        clickDrawerToggle();
        activity.onBackPressed();
        settleDrawer();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void chosenFontIsSavedAndComesBackOnTheNextStart() {
        Spinner spinner = (Spinner) activity.findViewById(R.id.content_main_fonts_spinner);
        // Position 7, the last of the 8 fonts, is named Impact.
        assertEquals("Impact", ((FontDescriptor) spinner.getItemAtPosition(7)).getName());
        // The message must take the very Typeface object of entry 3, hence assertSame, and the
        // position must be stored.
        spinner.setSelection(3);
        Launch.runTasks();
        assertSame(((FontDescriptor) spinner.getItemAtPosition(3)).getFont(), message.getTypeface());
        // Tears the first activity down, so the next start can rely only on what was saved. Shared
        // preferences persist across both launches within this test.
        controller.pause().stop().destroy();

        // The second launch is expected to restore position 3 from LAST_FONT_POSITION; its 0
        // default would show if nothing had been saved.
        MainActivity next = Launch.startMain(new InAppBillingService(RuntimeEnvironment.getApplication())).get();
        Spinner nextSpinner = (Spinner) next.findViewById(R.id.content_main_fonts_spinner);
        assertEquals(3, nextSpinner.getSelectedItemPosition());
        assertSame(((FontDescriptor) nextSpinner.getSelectedItem()).getFont(),
                ((EditText) next.findViewById(R.id.content_main_message)).getTypeface());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(next).getInt("LAST_FONT_POSITION", 0));
    }

    @Test
    public void textSizeGrowsAndShrinksByEightPixels() {
        // Each action moves the size by 8 px, e.g. 48 to 56 and back to 48. The 0.01 tolerance
        // absorbs float rounding.
        float size = message.getTextSize();
        select(R.id.action_increase_text_size);
        assertEquals(size + 8, message.getTextSize(), 0.01);
        select(R.id.action_decrease_text_size);
        assertEquals(size, message.getTextSize(), 0.01);
    }

    @Test
    public void pressingThePictureDragsItToWhereTheDragEnds() {
        RelativeLayout content = (RelativeLayout) activity.findViewById(R.id.content_main);
        // A touch down at (10,10) starts the drag, and the picture hides while it is carried.
        bill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.INVISIBLE, bill.getVisibility());

        // Sends a whole drag to the content layout, with start, location and end all at (200,300).
        // Its listener is expected to place the picture when the drag ends.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENDED}) {
            content.dispatchDragEvent(DragEvent.obtain(action, 200, 300, 0, 0, 0, null, null, null, null, null, true));
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bill.getLayoutParams();
        // The drop point becomes the picture's centre: each margin is the point minus half the
        // size, using integer division. For example, a 100 by 80 picture dropped at (200,300) gets
        // left 150 and top 260.
        assertEquals(200 - bill.getWidth() / 2, params.leftMargin);
        assertEquals(300 - bill.getHeight() / 2, params.topMargin);
        assertEquals(View.VISIBLE, bill.getVisibility());
    }

    @Test
    public void aboutOpensPrefsActivityWithNameAndVersion() {
        select(R.id.action_about);
        // Robolectric records started activities instead of launching them, so the captured intent
        // is built into a PrefsActivity by hand.
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), about.getComponent().getClassName());
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, about).setup().get();
        // The first preference is expected to carry the app name, with the version string in its
        // summary.
        Preference app = prefs.getPreferenceScreen().getPreference(0);
        assertEquals("Be Like Bill", app.getTitle());
        assertTrue(app.getSummary().toString().contains("1.0.4"));
    }

    @Test
    public void sendFeedbackViewsAMailtoWithTheVersion() {
        select(R.id.action_send_feedback);
        // Feedback is expected to view a mailto URI, with the version string in the subject extra.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.0.4"));
    }

    private File share() {
        // The progress dialog shows at once, while the save runs as background work, so it closes
        // only after runTasks.
        activity.findViewById(R.id.activity_main_share_fab).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Launch.runTasks();
        assertFalse(progress.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.content_main_created_by).getVisibility());

        // A successful save starts cropping with Crop.REQUEST_CROP and shows a toast on how to
        // crop.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.drag_and_resize_handles_to_crop), ShadowToast.getTextOfLatestToast());
        // The crop intent's output extra is a file Uri whose path is the saved PNG, which the
        // callers check and reuse.
        return new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSavesAPngCropsItAndOffersTheChooser() throws IOException {
        File png = share();
        // The name must be NormalBill- plus eight digits, an underscore and six digits, the same
        // stamp pattern that failedSaveStartsNoCropAndSaysSo builds.
        assertTrue(png.getName().matches("NormalBill-\\d{8}_\\d{6}\\.png"));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            in.read(head);
        }
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
        // The first broadcast after saving must ask the media scanner to index exactly this file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(png), scan.getData());

        // A successful crop must lead to a chooser wrapping ACTION_SEND of the same file as
        // image/png, plus a saved-to-gallery toast.
        shadowOf(activity).callOnActivityResult(Crop.REQUEST_CROP, MainActivity.RESULT_OK, new Intent());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSaveStartsNoCropAndSaysSo() {
        // For each second of the next minute, starting now, makes a directory under the exact name
        // the save would use. A save in that window then finds its path taken and cannot write the
        // PNG. Each mkdirs must succeed for this setup to hold.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
        long now = new Date().getTime();
        for (int second = 0; second < 60; second++) {
            assertTrue(new File(pictures, "NormalBill-" + stamp.format(new Date(now + second * 1000L)) + ".png").mkdirs());
        }
        // After the background work, the dialog must be closed, no crop started and the not-saved
        // toast shown.
        activity.findViewById(R.id.activity_main_share_fab).performClick();
        Launch.runTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledCropDeletesTheFile() {
        File png = share();
        assertTrue(png.exists());
        // A cancelled crop with null data must delete the PNG that share saved.
        shadowOf(activity).callOnActivityResult(Crop.REQUEST_CROP, MainActivity.RESULT_CANCELED, null);
        assertFalse(png.exists());
    }
}
