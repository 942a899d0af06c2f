/*
 * Hosts the two tabbed screens, the dashboard and the timetable, and handles the app-wide menu
 * actions. onCreate builds the tabs, runs the what's-new check, starts the background service and
 * imports a timetable file when the activity is launched with a VIEW intent. For that import it
 * may first ask for storage permission, keeping the uri in a field until the answer arrives. It
 * also registers a local broadcast receiver, which onDestroy removes. Timetable switches end by
 * notifying whichever of the two fragment listeners are registered; the dialog and the incremental
 * next-timetable path do this through onDialogTimetableChanged, and broadcasts do it through
 * MessageReceiver. The selected tab, the selected timetable position, the lesson-finish date and
 * the last shown version all live in one shared preferences file named by PreferencesFileKey.
 */
package eu.melbevia.classtime;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nispok.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

/**
 * Implementing the dialog listener makes onDialogTimetableChanged the callback through which
 * ChangeTimetableDialogFragment reports the chosen timetable.
 */
public class MainActivity extends AppCompatActivity implements ChangeTimetableDialogFragment.ChangeTimetableDialogListener {

    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * Matched in onOptionsItemSelected, while onCreateOptionsMenu gives the added item the id
     * menu.size() + 1, so the two agree only when the inflated menu holds seven items.
     */
    private static final int DONATE_MENU_ITEM_ID = 8;
    /**
     * Filled by rollDonateMenuItemTitle during onCreate, before the options menu is built, and
     * used as the title of the added item.
     */
    private String donate_menu_item_title = "";
    /**
     * Kept as a field so the same instance registered in onCreate can be unregistered in
     * onDestroy.
     */
    private MessageReceiver receiver;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Suppresses the deprecation warnings of the action bar tab navigation API used below.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The transition API exists only from Lollipop. It is set before super.onCreate so the
        // window carries it from the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setSharedElementExitTransition(TransitionInflater.from(this).inflateTransition(R.xml.shared_element_transition));
        }

        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tabs are added in a fixed order, dashboard at index 0 and timetable at index 1. onPause
        // saves and onResume restores exactly these indices.
        bar.addTab(bar.newTab()
                .setText(getString(R.string.dashboard))
                .setTabListener(new TabListener<>(this, getString(R.string.dashboard), SummaryFragment.class)));

        bar.addTab(bar.newTab()
                .setText(getString(R.string.time_table))
                .setTabListener(new TabListener<>(this, getString(R.string.time_table), TimetableFragment.class)));

        // Keeps the Wear communication under ClassTimeApplication singleton
        ((ClassTimeApplication)getApplication()).getWearCommunication();

        // Runs on every creation; it decides from the stored version name whether to show the
        // dialog and which launch event to send.
        whatsNew();
        // Called on each creation; if the service is already running, startService just delivers
        // another start command to it.
        startService(new Intent(this, BackgroundService.class));

        // Check if launched to import a timetable
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // ACTION_VIEW with a non-null MIME type marks a launch to open a timetable file. Ordinary
        // launches skip the import.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            Uri uri = intent.getData();
            // Reading the file needs the external storage permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // To pass the passed uri to readTimetableFromFile() after permission is granted
                timetableUriToReadAfterPermissionIsGranted = uri;
                // The answer comes back asynchronously in onRequestPermissionsResult under this
                // request code. That method then reads the uri stored just above.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
            }
            else {
                // Permission already granted
                readTimetableFromFile(uri);
            }
        }

        // For receiving timetable changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        receiver = new MessageReceiver();
        // The receiver is registered with LocalBroadcastManager, so only in-process broadcasts
        // with ACTION_SEND reach MessageReceiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);

        // Rolled once per activity creation, so the donate title can differ between launches but
        // stays fixed while the activity lives.
        rollDonateMenuItemTitle();
    }

    // response to ActivityCompat.requestPermissions()
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request code is handled; any other request code falls out of the switch
        // without effect.
        switch(requestCode) {
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                // If the permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Trying to read a timetable
                    readTimetableFromFile(timetableUriToReadAfterPermissionIsGranted);
                }
                else {
                    // Tell the user why it cannot read the timetable
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.CannotReadTimetablePermissionDenied));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return;
        }
    }

    /**
     * Set in onCreate just before the permission request and read only in the granted branch of
     * onRequestPermissionsResult.
     */
    Uri timetableUriToReadAfterPermissionIsGranted;

    /**
     * Only the first line of the stream is read, so the whole timetable JSON must be on a single
     * line. A null uri does nothing. Any exception from opening, reading or creating the timetable
     * is printed, and the success snackbar is then not shown.
     */
    void readTimetableFromFile(Uri uri) {

        // Read new timetable from a file
        if (uri != null) {
            ContentResolver contentResolver = getContentResolver();
            // Try-with-resources closes the stream even when parsing throws.
            try (InputStream in = contentResolver.openInputStream(uri)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String receivedTimetableJSON = reader.readLine();

                ((ClassTimeApplication) getApplication()).getTimetableManager().createNewTimetableFromJSON(receivedTimetableJSON);
                Snackbar.with(getApplicationContext()).text(getString(R.string.NewTimetableWasOpened)).show(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver never outlives the activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current tab
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
        SharedPreferences.Editor sharedEdit = sharedPreferences.edit();
        sharedEdit.putInt(getString(R.string.CurrentMainTabNumber), getSupportActionBar().getSelectedNavigationIndex());
        sharedEdit.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
        // Falls back to index 0, the dashboard tab, when no tab was saved yet.
        getSupportActionBar().setSelectedNavigationItem(sharedPreferences.getInt(getString(R.string.CurrentMainTabNumber), 0));

        // Runs the framework fragment transactions queued by the tab selection now instead of
        // later.
        getFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The last item is added programmatically so that its title can be chosen at random
        int groupId = 1;
        // Order 120 sorts the added item after any inflated item with a smaller order value.
        int order = 120;
        int size = menu.size();
        // The id is size + 1, for example 8 when the menu inflates seven items; this is the value
        // onOptionsItemSelected compares with DONATE_MENU_ITEM_ID.
        menu.add(groupId, size + 1, order, donate_menu_item_title);
        // getItem(size) returns the new item only while it sorts last, because menu indices follow
        // sort order.
        menu.getItem(size).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // Keeps it in the overflow menu

        return true;
    }

    private void rollDonateMenuItemTitle() {
        // nextInt(12) + 1 yields 1 to 12, and each title covers three values, so each has a
        // one-in-four chance; for example, a roll of 7 gives "Purchases".
        switch (new Random().nextInt(12) + 1) {
            case 1:
            case 2:
            case 3:
                donate_menu_item_title = "Donate";
                break;

            case 4:
            case 5:
            case 6:
                donate_menu_item_title = "Extras";
                break;

            case 7:
            case 8:
            case 9:
                donate_menu_item_title = "Purchases";
                break;

            case 10:
            case 11:
            case 12:
                donate_menu_item_title = "Support me";
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Every case breaks out of the switch, so all items, handled or not, still reach
        // super.onOptionsItemSelected at the end.
        switch (item.getItemId()) {
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.action_about:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;

            case DONATE_MENU_ITEM_ID:
                intent = new Intent(this, PurchaseActivity.class);
                startActivity(intent);
                break;

            case R.id.action_share:
                File userFilesDir = getFilesDir();
                TimetableEngine engine = ((ClassTimeApplication)getApplication()).getTimetableManager().getTimetable();

                String timetableJSON = engine.toJSON();
                // The file goes to share/<timetable name>.timetable under the app's private files
                // directory.
                File file = new File(new File(userFilesDir, "share"), engine.getName() + ".timetable");
                try {
                    // mkdirs creates the share folder on first use. createNewFile leaves an
                    // existing file in place, and the FileWriter below then overwrites its
                    // content.
                    file.getParentFile().mkdirs();
                    file.createNewFile();

                    try (FileWriter out = new FileWriter(file)) {
                        out.write(timetableJSON);
                    }

                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover the share folder.
                    Uri contentUri = FileProvider.getUriForFile(this, "eu.melbevia.classtime.fileprovider", file);

                    intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.TimetableShareSubject) + ": " + engine.getName());
                    // The content uri is sent with a custom MIME type and offered through a
                    // chooser titled with the save action text.
                    intent.setType("eu.melbevia.classtime/timetable");
                    startActivity(Intent.createChooser(intent, getString(R.string.SaveTimetableAction)));

                } catch (IOException e) {
                    e.printStackTrace();
                    Snackbar.with(getApplicationContext()).text(getString(R.string.CouldNotCreateAFile)).show(this);
                }
                break;

            case R.id.action_import_calendar:
                intent = new Intent(this, CalendarImportActivity.class);
                startActivity(intent);
                break;

            case R.id.action_watch_face:
                intent = new Intent(this, WatchFaceConfigurationActivity.class);
                startActivity(intent);
                break;

            case R.id.action_start_on_watch:
                // Checks the watch connection first. Only then is the current timetable JSON sent
                // and the watch app started; otherwise a snackbar reports that no watch is
                // connected.
                if (((ClassTimeApplication)getApplication()).getWearCommunication().verifyConnection()) {
                    Snackbar.with(getApplicationContext()).text(getString(R.string.StartingOnWatch)).show(this);
                    ((ClassTimeApplication)getApplication()).getWearCommunication().sendTimetable(((ClassTimeApplication)getApplication()).getTimetableManager().getTimetable().toJSON());
                    ((ClassTimeApplication)getApplication()).getWearCommunication().startWearMainActivity();
                }
                else {
                    Snackbar.with(getApplicationContext()).text(getString(R.string.AndroidWearNotConnected)).show(this);
                }
                break;

            case R.id.action_finish_lessons:
                // "yyyy:D" gives the year and day of year, so the 45th day of a year ends in
                // ":45". Locale.US keeps the digits ASCII.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:D", Locale.US);
                String todayDateFormatted = simpleDateFormat.format(new Date());

                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
                String enabledDate = sharedPreferences.getString(getString(R.string.PreferenceForceLessonFinishDate), "");
                // Toggles the flag. A stored date equal to today is cleared, while an empty value
                // or an older day is replaced with today. An older day therefore no longer
                // matches, and the next tap sets the flag for today again.
                if (enabledDate.equals(todayDateFormatted)) {
                    // Already activated, so disable
                    sharedPreferences.edit().putString(getString(R.string.PreferenceForceLessonFinishDate), "").apply();
                }
                else {
                    // Activate for today
                    sharedPreferences.edit().putString(getString(R.string.PreferenceForceLessonFinishDate), todayDateFormatted).apply();
                }

                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Triggered when the FloatingActionButton in MainActivity is tapped
     */
    public void onFloatingActionButtonClicked() {
        // Delegates to changeTimetableAction, which picks between the next-timetable and dialog
        // modes.
        changeTimetableAction();
    }

    /**
     * Changes the timetable to the next in the list
     */
    private void changeTimetableToNext() {
        // The manager's list of timetable names; the name of the current timetable is looked up in
        // it below.
        JSONArray array = ((ClassTimeApplication) getApplication()).getTimetableManager().getTimetablesArray();
        String timetableName = ((ClassTimeApplication) getApplication()).getTimetableManager().getTimetable().getName();

        // If the current name is not found, this stays 0, so the switch goes to index 1.
        int itemToBeSelected = 0;
        CharSequence[] timetables = new CharSequence[array.length()];

        for (int i = 0; i < array.length(); i++) {
            timetables[i] = array.optString(i);
            if (timetables[i].toString().equals(timetableName)) {
                itemToBeSelected = i;
            }
        }

        // Get the timetable after the selected one
        if (itemToBeSelected == array.length() - 1) {
            itemToBeSelected = 0;
        }
        else {
            itemToBeSelected++;
        }

        // Reuses the dialog callback, so incremental switching updates listeners, the watch and
        // preferences exactly as a dialog choice does.
        onDialogTimetableChanged(timetables[itemToBeSelected].toString(), itemToBeSelected);
    }

    /**
     * Switches to the next timetable in incremental mode, otherwise lets the user choose one in a dialog
     */
    public void changeTimetableAction() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
        // The preference defaults to false, so the chooser dialog is shown until incremental mode
        // is switched on.
        if (sharedPreferences.getBoolean(getString(R.string.PreferenceTimetableSwitchButtonIncrementalMode), false)) {
            changeTimetableToNext();
        }
        else {
            ChangeTimetableDialogFragment dialog = new ChangeTimetableDialogFragment();
            dialog.show(getSupportFragmentManager(), "changeTimetableDialog");
        }
    }

    @Override
    public void onDialogTimetableChanged(String timetableName, int position) {
        // Switch to the selected timetable
        ((ClassTimeApplication)getApplication()).getTimetableManager().switchTimetableTo(timetableName);

        // Either fragment may not have registered yet, so each listener is notified only when set.
        if (onTimetableChangedListenerSummaryFragment != null) {
            onTimetableChangedListenerSummaryFragment.onTimetableChanged(timetableName);
        }

        if (onTimetableChangedListenerTimetableFragment != null) {
            onTimetableChangedListenerTimetableFragment.onTimetableChanged(timetableName);
        }

        // Send the newly selected timetable to Android Wear
        ((ClassTimeApplication)getApplication()).getWearCommunication().sendTimetable(((ClassTimeApplication)getApplication()).getTimetableManager().getTimetable().toJSON());

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
        SharedPreferences.Editor sharedEdit = sharedPreferences.edit();
        // The list position, not the name, is stored, as a decimal string.
        sharedEdit.putString(getString(R.string.PreferenceSelectedTimetableName), Integer.toString(position));
        sharedEdit.apply();

        Snackbar.with(getApplicationContext()).text(getString(R.string.SwitchedTimetableTo) + " " + timetableName).show(this);
    }

    // Listener for timetable change events to update the view
    public interface OnTimetableChangedListener {
        /**
         * Receives the name of the timetable that is now current.
         */
        void onTimetableChanged(String newTimetableName);
    }

    /**
     * Single slot: each call to addListenerSummaryFragment replaces the previous listener rather
     * than adding one.
     */
    OnTimetableChangedListener onTimetableChangedListenerSummaryFragment = null;
    public void addListenerSummaryFragment(OnTimetableChangedListener listener){
        this.onTimetableChangedListenerSummaryFragment = listener;
    }

    /**
     * Single slot, replaced on each call to addListenerTimetableFragment.
     */
    OnTimetableChangedListener onTimetableChangedListenerTimetableFragment = null;
    public void addListenerTimetableFragment(OnTimetableChangedListener listener){
        this.onTimetableChangedListenerTimetableFragment = listener;
    }

    // Notifies the listeners when a "Timetable Changed" message is broadcast
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "message" extra equal to "Timetable Changed" is acted on; other ACTION_SEND
            // local broadcasts are ignored.
            String message = intent.getStringExtra("message");
            if (message.equals("Timetable Changed")) {
                // The name comes from the manager's current timetable, not from the broadcast
                // intent.
                String timetableName = ((ClassTimeApplication)getApplication()).getTimetableManager().getTimetable().getName();

                if (onTimetableChangedListenerSummaryFragment != null) {
                    onTimetableChangedListenerSummaryFragment.onTimetableChanged(timetableName);
                }

                if (onTimetableChangedListenerTimetableFragment != null) {
                    onTimetableChangedListenerTimetableFragment.onTimetableChanged(timetableName);
                }
            }
        }
    }

    /**
     * Shows a "What's new" dialog if the app has been updated since last time
     * Also sends the "Launch" event to Google Analytics
     */
    public void whatsNew() {
        try {
            // The installed version name is compared with the one stored when the dialog was last
            // shown.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersionName = pInfo.versionName;

            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);

            String lastRanVersionName = sharedPreferences.getString(getString(R.string.WhatsNewShownOnVersion), "");
            SharedPreferences.Editor sharedEdit;

            // An empty default means the key was never written, so this is the first launch. It
            // stores the version without showing the dialog, which keeps new users from seeing
            // update notes.
            if (lastRanVersionName.equals("")) {
                // Application never opened
                sendApplicationSettingsToAnalytics();
                ((ClassTimeApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Launch").
                        setAction("First launch").
                        setLabel("First launch")
                        .build());

                sharedEdit = sharedPreferences.edit();
                sharedEdit.putString(getString(R.string.WhatsNewShownOnVersion), currentVersionName);
                sharedEdit.apply();
            }
            else {
                // Application launched before
                if (currentVersionName.equals(lastRanVersionName)) {
                    // Already shown
                    Log.v("MELBEVIA_LOG", "What's new already shown on this version");
                    ((ClassTimeApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Launch").
                            setAction("Normal launch").
                            setLabel("Normal launch")
                            .build());
                }
                else {
                    // Launching the app for the first time since there's an update
                    // Show what's new info
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // fromHtml renders the formatting contained in the WhatsNewHtml string.
                    builder.setTitle(getString(R.string.WhatsNew))
                            .setMessage(Html.fromHtml(getString(R.string.WhatsNewHtml)))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // Storing the current version ensures the dialog shows at most once per
                    // version.
                    sharedEdit = sharedPreferences.edit();
                    sharedEdit.putString(getString(R.string.WhatsNewShownOnVersion), currentVersionName);
                    sharedEdit.apply();

                    sendApplicationSettingsToAnalytics();
                    ((ClassTimeApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Launch").
                            setAction("New version first launch").
                            setLabel("New version first launch")
                            .build());
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends current application's settings to Google Analytics
     */
    public void sendApplicationSettingsToAnalytics() {

        // Each boolean setting is sent as one event with label "true" or "false" and value 1 or 0.
        // The getBoolean defaults are what gets reported for settings the user never changed.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
        Tracker tracker = ((ClassTimeApplication) getApplication()).getTracker();

        tracker.send(new HitBuilders.EventBuilder().setCategory("Application settings").
                setAction("Show room text").
                setLabel(Boolean.toString(sharedPreferences.getBoolean(getString(R.string.PreferenceTimetableShowRoomText), true))).
                setValue(sharedPreferences.getBoolean(getString(R.string.PreferenceTimetableShowRoomText), true) ? 1 : 0)
                .build());

        tracker.send(new HitBuilders.EventBuilder().setCategory("Application settings").
                setAction("Show Saturday and Sunday").
                setLabel(Boolean.toString(sharedPreferences.getBoolean(getString(R.string.PreferenceShowSaturdayAndSunday), false))).
                setValue(sharedPreferences.getBoolean(getString(R.string.PreferenceShowSaturdayAndSunday), false) ? 1 : 0)
                .build());

        tracker.send(new HitBuilders.EventBuilder().setCategory("Application settings").
                setAction("Use cube animation").
                setLabel(Boolean.toString(sharedPreferences.getBoolean(getString(R.string.DaysCubeTransformPreference), false))).
                setValue(sharedPreferences.getBoolean(getString(R.string.DaysCubeTransformPreference), false) ? 1 : 0)
                .build());

        tracker.send(new HitBuilders.EventBuilder().setCategory("Application settings").
                setAction("Use 24 hour time").
                setLabel(Boolean.toString(sharedPreferences.getBoolean(getString(R.string.Preference24HourTime), true))).
                setValue(sharedPreferences.getBoolean(getString(R.string.Preference24HourTime), true) ? 1 : 0)
                .build());

        tracker.send(new HitBuilders.EventBuilder().setCategory("Application settings").
                setAction("Timetable switch button incremental mode").
                setLabel(Boolean.toString(sharedPreferences.getBoolean(getString(R.string.PreferenceTimetableSwitchButtonIncrementalMode), false))).
                setValue(sharedPreferences.getBoolean(getString(R.string.PreferenceTimetableSwitchButtonIncrementalMode), false) ? 1 : 0)
                .build());

        // Time correction is an int, sent as both the label text and the event value, with 0 when
        // unset.
        tracker.send(new HitBuilders.EventBuilder().setCategory("Application settings").
                setAction("Time correction").
                setLabel(Integer.toString(sharedPreferences.getInt(getString(R.string.PreferenceTimeCorrection), 0))).
                setValue(sharedPreferences.getInt(getString(R.string.PreferenceTimeCorrection), 0))
                .build());
    }
}
