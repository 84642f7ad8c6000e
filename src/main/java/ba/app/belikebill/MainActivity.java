/*
 * Lets the user drag a character image around a layout, write a caption in a chosen font, and
 * export the whole layout as a PNG that is then cropped and shared. onCreate wires up the views,
 * the drawer and the font spinner, then binds the in-app billing service. Once the service is
 * connected, background tasks query owned purchases and write the AD_FREE preference. That flag
 * then decides whether the ad loads, whether the remove-ads menu item shows, and whether the
 * credit label is drawn into exports. Export runs ImageExporter, whose result opens the crop
 * screen; onActivityResult then shares the cropped file or deletes it.
 */
package ba.app.belikebill;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ba.app.belikebill.prefs.PrefsActivity;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Preference key holding the spinner index of the font the user last picked. FontLoader reads
     * it to restore the selection, defaulting to 0 (the first font added).
     */
    private static final String LAST_FONT_POSITION = "LAST_FONT_POSITION";
    /**
     * Product id sent in the buy and details requests, and compared against the productId of
     * purchase data and the owned-item list to detect the ad-removal purchase.
     */
    private static final String REMOVE_ADS_SKU = "id_ad_removal";
    /**
     * Boolean preference key that this class only ever sets to true, either in onActivityResult or
     * in GetPurchasedItemsTask. Once set it stays true, so ads and the remove-ads item stay hidden
     * from then on.
     */
    private static final String AD_FREE = "AD_FREE";

    /**
     * Uri of the most recent export. ImageExporter.onPostExecute sets it before starting the crop,
     * and onActivityResult reads it to share or delete the same file.
     */
    private Uri fileUri;

    private ImageView bill;
    private TextView createdBy;
    private EditText message;
    private RelativeLayout mainContent;

    private DrawerLayout mDrawerLayout;
    private ListView drawerList;
    private DrawerListAdapter drawerListAdapter;
    private ActionBarDrawerToggle mDrawerToggle;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Both receivers are created in onCreate but only registered between onResume and onPause, so
     * they fire only while the activity is in the foreground.
     */
    private BroadcastReceiver networkBroadcastReceiver;
    private BroadcastReceiver purchasesReceiver;

    private SharedPreferences preferences;
    private AdView adView;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so callers such as
     * onResume and the remove-ads menu item test it before use.
     */
    private IInAppBillingService inAppBillingService;

    private Spinner fontsSpinner;
    private int lastUsedFontSpinnerPosition = 0;
    private List<FontDescriptor> fontDescriptors;
    private FontsSpinnerAdapter fontsSpinnerAdapter;

    /**
     * Last drag position in the container's own coordinates, overwritten on every
     * ACTION_DRAG_LOCATION and used once at ACTION_DRAG_ENDED to place the image.
     */
    private int x;
    private int y;
    private RelativeLayout.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        networkBroadcastReceiver = new NetworkStateReceiver();
        purchasesReceiver = new PurchasesReceiver();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bill = (ImageView) findViewById(R.id.content_main_bill);
        mainContent = (RelativeLayout) findViewById(R.id.content_main);
        message = (EditText) findViewById(R.id.content_main_message);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        createdBy = (TextView) findViewById(R.id.content_main_created_by);
        fontsSpinner = (Spinner) findViewById(R.id.content_main_fonts_spinner);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_main_coordinator_layout);
        adView = (AdView) findViewById(R.id.content_main_ad_view);

        createdBy.setVisibility(View.INVISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Returning false tells the framework the text field wants no further events for this
        // drag, so the dragged image is never offered to it as a drop.
        message.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                return false;
            }
        });
        mainContent.setOnDragListener(new DragEventListener());
        bill.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the initial press starts a drag; returning false for other actions lets
                // them pass on. The image is hidden so only the shadow shows while dragging, and
                // DragEventListener makes it visible again when the drag ends.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                view.startDrag(null, new MyDragShadowBuilder(view), null, 0);
                view.setVisibility(View.INVISIBLE);
                return true;
            }
        });

        // The tag doubles as the base of the exported file name; spaces are removed on export, so
        // this default gives files named like NormalBill-yyyyMMdd_HHmmss.png.
        bill.setTag("Normal Bill"); //set default

        FloatingActionButton shareFab = (FloatingActionButton) findViewById(R.id.activity_main_share_fab);
        shareFab.setOnClickListener(this);

        // initDrawer must run here because onPostCreate calls syncState on the toggle it creates.
        initDrawer();
        initDrawerAdapter();
        prepareFonts();
        bindInAppBillingService();

    }

    private void bindInAppBillingService() {
        // setPackage makes the bind intent explicit, which bindService requires for service
        // intents on current platform releases.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected name=" + name.toString());
            inAppBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected name=" + name.toString());
            // Wraps the binder in the AIDL proxy before starting the tasks, since both tasks call
            // through this field.
            inAppBillingService = IInAppBillingService.Stub.asInterface(service);
            new GetItemsDetailsTask().execute();
            new GetPurchasedItemsTask().execute();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        this.registerReceiver(networkBroadcastReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each registration here is matched by an unregister in onPause; registering twice without
        // it would leave a receiver leaked.
        this.registerReceiver(purchasesReceiver,
                new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        // The first purchase query comes from onServiceConnected. Later resumes, when the service
        // is already bound, query again to pick up purchases made while the activity was paused.
        if(inAppBillingService != null){
            new GetPurchasedItemsTask().execute();
        }
    }

    @Override
    public void onPause() {
        this.unregisterReceiver(networkBroadcastReceiver);
        this.unregisterReceiver(purchasesReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unbinds only when a connection was made, because the service field is only set in
        // onServiceConnected.
        if (inAppBillingService != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_main_share_fab:
                // The constructor captures the layout bitmap right away on the UI thread; only
                // writing the file runs in the background.
                new ImageExporter(mainContent).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        // 1001 is the request code RemoveAdsTask passes to startIntentSenderForResult, so this
        // branch handles the purchase flow's result.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    // The purchase JSON's productId is compared with the ad-removal id. On a match
                    // the flag is stored, hideAd hides the ad and refreshes the menu, and a
                    // thank-you snackbar is shown. Parse errors are only logged.
                    JSONObject json = new JSONObject(purchaseData);
                    String sku = json.getString("productId");
                    Log.i(TAG, "sku: " + sku);
                    if(sku.equals(REMOVE_ADS_SKU)){
                        preferences.edit().putBoolean(AD_FREE, true).commit();
                        hideAd();
                        showThanks();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The crop wrote its output over the same file it read. On success that file is shared; on
        // cancel or error the uncropped export is deleted so no stray image stays in the gallery
        // folder.
        if(requestCode == Crop.REQUEST_CROP){
            if(resultCode == RESULT_OK){
                shareBill(fileUri);
                Toast.makeText(this, R.string.image_saved_to_gallery, Toast.LENGTH_LONG).show();
            } else {
                File tempFile = new File(fileUri.getPath());
                if(tempFile.exists()){
                    tempFile.delete();
                    Log.i(TAG, "file deleted");
                }
            }
        }

    }

    /**
     * The list order sets the drawer order. Two entries share the same title string, so exports
     * made with either image get the same base file name.
     */
    private void initDrawerAdapter() {
        List<DrawerImage> drawerImages = new ArrayList<>();
        drawerImages.add(new DrawerImage(R.drawable.classic_bill, getString(R.string.classic_bill)));
        drawerImages.add(new DrawerImage(R.drawable.hat_bil, getString(R.string.hat_bill)));
        drawerImages.add(new DrawerImage(R.drawable.bro_bill, getString(R.string.bro_bill)));
        drawerImages.add(new DrawerImage(R.drawable.computer_bill, getString(R.string.computer_bill)));
        drawerImages.add(new DrawerImage(R.drawable.computer_bill_2, getString(R.string.computer_bill)));
        drawerImages.add(new DrawerImage(R.drawable.gym_bill, getString(R.string.gym_bill)));
        drawerImages.add(new DrawerImage(R.drawable.car_bill, getString(R.string.car_bill)));
        drawerImages.add(new DrawerImage(R.drawable.female_bill, getString(R.string.female_bill)));
        drawerImages.add(new DrawerImage(R.drawable.couple_bill, getString(R.string.couple_bill)));
        drawerImages.add(new DrawerImage(R.drawable.party_bill, getString(R.string.party_bill)));

        drawerListAdapter = new DrawerListAdapter(this, drawerImages);
        drawerList.setAdapter(drawerListAdapter);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DrawerImage drawerImage = (DrawerImage) adapterView.getItemAtPosition(position);
                bill.setImageResource(drawerImage.getResId());
                // The tag is updated along with the image so the next export's file name follows
                // the current selection.
                bill.setTag(drawerImage.getTitle());
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    private void initDrawer() {
        // The two zero arguments are the open and close accessibility description resource ids.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                Log.d(TAG, "onDrawerClosed");
                super.onDrawerClosed(view);
                // invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, so
                // the menu reflects the current AD_FREE flag each time the drawer settles.
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                Log.d(TAG, "onDrawerOpened");
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The remove-ads item is hidden and disabled only when the flag is true. Since the flag is
        // never cleared, the item stays hidden once the purchase has been seen.
        MenuItem removeAds = menu.findItem(R.id.action_remove_ads);
        boolean adsFree = preferences.getBoolean(AD_FREE, false);
        if(adsFree){
            removeAds.setVisible(false);
            removeAds.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* Pass the event to ActionBarDrawerToggle, if it returns
        * true, then it has handled the app icon touch event */
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            // getTextSize returns pixels, so the new size is also set in pixels; each tap adds 8
            // px, for example 48 px becomes 56 px.
            case R.id.action_increase_text_size:
                float fontSize = message.getTextSize();
                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize+8);
                break;
            case R.id.action_about:
                startActivity(new Intent(this, PrefsActivity.class));
                break;
            case R.id.action_decrease_text_size:
                float textSize = message.getTextSize();
                // Mirrors the increase step by subtracting 8 px from the current pixel size, for
                // example 56 px becomes 48 px.
                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize-8);
                break;
            case R.id.action_send_feedback:
                Intent email = new Intent(Intent.ACTION_VIEW);
                // The data Uri comes from a string resource and opens a mail app through
                // ACTION_VIEW; the subject string is formatted with a version string.
                email.setData(Uri.parse(getString(R.string.feedback_email_ready)));
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, "1.0.4"));
                startActivity(email);
                break;
            case R.id.action_remove_ads:
                // Without a bound billing service no buy intent can be requested, so the user only
                // gets a toast.
                if(inAppBillingService == null){
                    Toast.makeText(this, R.string.play_services_not_available, Toast.LENGTH_SHORT).show();
                    break;
                }
                new RemoveAdsTask().execute();
                break;
        }

        // Every item, handled or not, still falls through to the superclass, which returns false
        // for ids it does not know.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the file Uri as EXTRA_STREAM with a PNG type so the chooser offers apps that accept
     * shared images.
     */
    private void shareBill(Uri fileUri) {
        Log.d(TAG, "shareBill file fileUri=" + fileUri);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Show the social share intent
        startActivity(Intent.createChooser(share, getString(R.string.share_bill)));
    }

    private void loadAd(){
        Log.d(TAG, "loadAd");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The listener is attached after loadAd is called, but its callbacks run later on the main
        // thread. onAdLoaded checks the flag again because the purchase may have been recorded
        // while the request was running.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d(TAG, "onAdFailedToLoad errorCode=" + errorCode);
                // A failed load removes the ad view from the layout instead of leaving empty
                // space.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "onAdLoaded");
                if(preferences.getBoolean(AD_FREE, false)){
                    adView.setVisibility(View.GONE);
                } else {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if(mDrawerLayout.isDrawerOpen(Gravity.START)){
            toggleDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    private void prepareFonts() {
        // Font files are decoded off the main thread; the spinner gets its adapter only in
        // FontLoader.onPostExecute.
        new FontLoader().execute();
    }

    private void showThanks(){
        Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.thanks_for_supporting_us), Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.green_500));
        snackbar.show();
    }

    private void hideAd() {
        Log.d(TAG, "hideAd");
        // Also invalidates the menu so onPrepareOptionsMenu can hide the remove-ads item right
        // after a purchase.
        adView.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Snapshots the content layout to a bitmap on the UI thread, writes it as a PNG in the
     * background, then starts cropping the saved file. It returns null on any write failure.
     */
    private class ImageExporter extends AsyncTask<Void, Void, Uri> {

        String fileName;
        Bitmap bitmap;
        ProgressDialog progressDialog;

        public ImageExporter(View view) {
            // The credit label is made visible only for users without the ad-free flag, and only
            // for the moment of the capture. It appears in the image but is hidden again on screen
            // right after.
            if(!preferences.getBoolean(AD_FREE, false)){
                createdBy.setVisibility(View.VISIBLE);
            }
            // Hides the text caret so it is not captured; onPostExecute turns it back on whether
            // or not the save worked.
            message.setCursorVisible(false);
            view.setDrawingCacheEnabled(true);
            bitmap = view.getDrawingCache();
            createdBy.setVisibility(View.INVISIBLE);
            // The tag is read here on the UI thread so the background step uses the name chosen at
            // the moment of export.
            fileName = (String) bill.getTag();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Uri doInBackground(Void... voids) {

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Spaces are stripped and a timestamp plus extension appended, for example a tag of
            // Hat Bill becomes HatBill-yyyyMMdd_HHmmss.png.
            fileName = fileName.replace(" ", "");
            fileName += "-"  + timeStamp + ".png";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(storageDir, fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect. A false return is turned
                // into an IOException so it takes the same null-returning path as other write
                // errors.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    throw new IOException("PNG not written: " + file);
                }
                fos.flush();
                // flush and sync push the bytes to disk before the media scan and the crop screen
                // read the file.
                fos.getFD().sync();

                // The media scan broadcast adds the new file to the gallery's index.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(file.getAbsolutePath());
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                return Uri.fromFile(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SyncFailedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null tells onPostExecute the save failed, so it shows a toast and skips the crop.
            return null;
        }

        @Override
        protected void onPostExecute(Uri fileUri) {
            message.setCursorVisible(true);
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if (fileUri == null) {
                Toast.makeText(MainActivity.this, getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                return;
            }
            MainActivity.this.fileUri = fileUri;
            // The same Uri is passed as source and destination, so the crop overwrites the export
            // in place. Its result returns to onActivityResult with Crop.REQUEST_CROP.
            Crop.of(fileUri, fileUri).start(MainActivity.this);
            Toast.makeText(MainActivity.this, getString(R.string.drag_and_resize_handles_to_crop), Toast.LENGTH_LONG).show();
        }
    }

    private class FontLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Attaching the adapter and the setSelection call in onPostExecute fire onItemSelected
         * once. That first callback applies the font but is not saved. For example, with 3 stored,
         * the restore call applies font 3 without writing; a later user pick of 5 stores 5.
         */
        boolean ignoreSelection = true; //onItemSelected callback is pretty intrusive

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "FontLoader doInBackground");
            // Both fields are written here on the background thread and read in onPostExecute on
            // the main thread, which AsyncTask runs after this method returns.
            fontDescriptors = new ArrayList<>();

            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            fontDescriptors.add(new FontDescriptor("Roboto", font));

            font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            fontDescriptors.add(new FontDescriptor("Roboto Light", font));

            font = Typeface.createFromAsset(getAssets(), "fonts/Comic_Sans_MS.ttf");
            fontDescriptors.add(new FontDescriptor("Comic Sans", font));

            font = Typeface.createFromAsset(getAssets(), "fonts/Comic_Sans_MS_Bold.ttf");
            fontDescriptors.add(new FontDescriptor("Comic Sans Bold", font));

            font = Typeface.createFromAsset(getAssets(), "fonts/Arial_Black.ttf");
            fontDescriptors.add(new FontDescriptor("Arial Black", font));

            font = Typeface.createFromAsset(getAssets(), "fonts/Arial_Bold.ttf");
            fontDescriptors.add(new FontDescriptor("Arial Bold", font));

            font = Typeface.createFromAsset(getAssets(), "fonts/Arial_Bold_Italic.ttf");
            fontDescriptors.add(new FontDescriptor("Arial Bold Italic", font));

            font = Typeface.createFromAsset(getAssets(), "fonts/Impact.ttf");
            fontDescriptors.add(new FontDescriptor("Impact", font));

            // The adapter is built in the background with the activity as context, but it is only
            // attached to the spinner on the main thread.
            fontsSpinnerAdapter = new FontsSpinnerAdapter(MainActivity.this, fontDescriptors);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "FontLoader onPostExecute");
            fontsSpinner.setAdapter(fontsSpinnerAdapter);
            fontsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    Log.d(TAG, "onItemSelected position=" + position);
                    // Every selection, including the restoring one, applies the font to the
                    // caption.
                    FontDescriptor fontDescriptor = (FontDescriptor) adapterView.getItemAtPosition(position);
                    message.setTypeface(fontDescriptor.getFont());
                    if(!ignoreSelection) { //don't save changed if received callback is due to programatic change
                        preferences.edit().putInt(LAST_FONT_POSITION, position).commit();
                    }
                    ignoreSelection = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Restores the stored index, or 0 for the first font when nothing has been saved yet.
            fontsSpinner.setSelection(preferences.getInt(LAST_FONT_POSITION, 0));
            Log.i(TAG, "last font position: " + preferences.getInt(LAST_FONT_POSITION, 0));
        }
    }

    /**
     * Draws the drag shadow from the dragged image's own drawable at the view's full size. The
     * drawable sits in a static field that each new builder overwrites.
     */
    private static class MyDragShadowBuilder extends View.DragShadowBuilder {

        private static Drawable shadow;

        public MyDragShadowBuilder(View v) {
            super(v);
            // mutate gives this drawable its own state rather than sharing it with other drawables
            // loaded from the same resource.
            shadow = ((ImageView)v).getDrawable().mutate();
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            int width = getView().getWidth();
            int height = getView().getHeight();
            shadow.setBounds(0, 0, width, height);
            size.set(width, height);
            // The shadow matches the view size and is held at its centre; for a 200x300 view the
            // shadow is 200x300 and the touch point is (100, 150).
            touch.set(width / 2, height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
    }

    /**
     * Attached to the content layout so it receives every drag event. It tracks the pointer
     * position and moves the image there when the drag ends.
     */
    protected class DragEventListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Defines a variable to store the action type for the incoming event
            final int action = event.getAction();

            // Handles each of the expected events
            switch (action) {

                case DragEvent.ACTION_DRAG_STARTED:
                    Log.d(TAG, "DragEvent.ACTION_DRAG_STARTED");
                    // Returning true for ACTION_DRAG_STARTED is what makes the container receive
                    // the location and end events for this drag.
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.d(TAG, "DragEvent.ACTION_DRAG_ENTERED");
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    // Coordinates are relative to the container, the same frame the image's
                    // margins use.
                    x = (int)event.getX();
                    y = (int)event.getY();
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    Log.d(TAG, "DragEvent.ACTION_DRAG_EXITED");
                    return true;

                case DragEvent.ACTION_DROP:
                    Log.d(TAG, "DragEvent.ACTION_DROP");
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    Log.d(TAG, "DragEvent.ACTION_DRAG_ENDED");
                    // ACTION_DRAG_ENDED arrives whether or not a drop happened, so the image
                    // always becomes visible again. The margins centre it on the last recorded
                    // point: for x=500, y=400 and a 200x300 image, leftMargin is 400 and topMargin
                    // is 250.
                    layoutParams = (RelativeLayout.LayoutParams) bill.getLayoutParams();
                    layoutParams.leftMargin = x - bill.getWidth() / 2;
                    layoutParams.topMargin = y - bill.getHeight() / 2;
                    bill.setLayoutParams(layoutParams);
                    bill.setVisibility(View.VISIBLE);
                    Log.d(TAG, "x=" + x + " y=" + y);
                    return true;

                // An unknown action type was received.
                default:
                    Log.e("DragDrop Example","Unknown action type received by OnDragListener.");
                    break;
            }
            return false;
        }
    }

    //Receives updates (if) from Google Play Store App
    private class PurchasesReceiver extends BroadcastReceiver {
        /**
         * Only logs the update; owned purchases are re-read on the next resume instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "purchases changed");
        }
    }

    // Listens for network connectivity changes
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "Network connectivity change");
            // An ad is shown and requested only when the broadcast reports a connected network and
            // the ad-free flag is not set.
            if(intent.getExtras()!=null) {
                NetworkInfo ni= (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
                    if(!preferences.getBoolean(AD_FREE, false)){
                        adView.setVisibility(View.VISIBLE);
                        loadAd();
                    }
                }
            }
            if(intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE))
            {
            }
        }
    }

    /**
     * Asks the billing service which in-app items the user owns, then either records the ad-free
     * flag and hides the ad, or loads an ad.
     */
    private class GetPurchasedItemsTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... voids) {
            List<String> ownedSkus;
            try {
                ownedSkus = queryPurchasedItems();
            } catch (RemoteException e) {
                e.printStackTrace();
                // A remote failure becomes an empty list, which onPostExecute treats as not
                // ad-free and so loads an ad.
                ownedSkus = new ArrayList<>();
            }
            return ownedSkus;
        }

        @Override
        public void onPostExecute(List<String> ownedSkus) {
            Log.d(TAG, "GetPurchasedItemsTask onPostExecute");
            // If the id is missing, an ad is loaded, but a flag stored earlier still hides the ad
            // in onAdLoaded.
            if(ownedSkus.contains(REMOVE_ADS_SKU)){
                preferences.edit().putBoolean(AD_FREE, true).commit();
                hideAd();
            } else {
                Log.d(TAG, "GetPurchasedItemsTask not ad-free");
                loadAd();
            }
        }

        private List<String> queryPurchasedItems() throws RemoteException {
            Log.d(TAG, "GetPurchasedItemsTask queryPurchasedItems");
            // Billing API version 3, item type inapp, and a null continuation token for the first
            // request.
            Bundle ownedItems = inAppBillingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.i(TAG, "responseCode=" + response);

            ArrayList<String> ownedSkus;

            // Only response code 0 is trusted; any other code gives an empty list, so the user is
            // treated as not owning the item.
            if (response == 0) {
                ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                Log.i(TAG, "ownedSkus: " + ownedSkus);
            } else {
                ownedSkus = new ArrayList<>();
            }
            return ownedSkus;
        }
    }

    /**
     * Requests a buy intent for the ad-removal item and launches the purchase screen. The result
     * returns to onActivityResult under request code 1001.
     */
    private class RemoveAdsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                removeAds();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
            return null;
        }

        private void removeAds() throws RemoteException, IntentSender.SendIntentException {
            Log.d(TAG, "removeAds");
            Bundle buyIntentBundle =
                    inAppBillingService.getBuyIntent(3, getPackageName(), REMOVE_ADS_SKU,
                            "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // Request code 1001 must match the check in onActivityResult, or the purchase result
            // is ignored.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        }
    }

    /**
     * Fetches store details for the ad-removal item in the background and logs each returned
     * entry.
     */
    private class GetItemsDetailsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                queryItemsDetails();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        private void queryItemsDetails() throws JSONException{
            Log.d(TAG, "queryItemsDetails");

            ArrayList<String> skuList = new ArrayList<String> ();
            skuList.add(REMOVE_ADS_SKU);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle skuDetails = null;
            try {
                skuDetails = inAppBillingService.getSkuDetails(3,
                        getPackageName(), "inapp", querySkus);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.i(TAG, "responseCode: " + response);
            // Details are read only on response code 0; each entry is a JSON string carrying
            // productId and price fields.
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    Log.i(TAG, "response: " + thisResponse);
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                }
            }
        }
    }
}
