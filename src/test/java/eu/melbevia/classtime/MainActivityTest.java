/*
 * Drives MainActivity under Robolectric, with the clock fixed at a Monday morning in UTC. The
 * tests cover the tabs, the lesson in progress, first-start defaults, the what's-new dialog,
 * importing a shared timetable file with and without storage permission, sharing, and the
 * options-menu actions. The helpers start the activity, idle the main looper so posted work has
 * run, and read back the visible texts. Results are checked in the application's TimetableManager
 * and in the default preferences file, both of which the activity changes as a side effect.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        // At 08:20 the first lesson is running, so there is a current lesson to show. setNow
        // refuses to move the clock backwards, so later calls in a test must use later times.
        TestSupport.setNow("2026-12-14 08:20:00");
    }

    @Test
    public void startsWithBothTabsAndShowsTheLessonInProgress() {
        // The slot is filled before the activity is built, so the dashboard reads it on its first
        // draw.
        TestSupport.app().getTimetableManager().getTimetable().setLesson(1, 1, "Mathematics");

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The count taken after the first setup is the baseline. If recreate() left the old
        // instance's receivers registered, the count afterwards would be higher.
        int receivers = TestSupport.localReceivers();
        MainActivity activity = screen.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(receivers, TestSupport.localReceivers());

        assertEquals(2, activity.getSupportActionBar().getNavigationItemCount());
        assertEquals("Dashboard", activity.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Timetable", activity.getSupportActionBar().getTabAt(1).getText());
        assertEquals("Mathematics", ((TextView) activity.findViewById(R.id.currentLessonTextView)).getText().toString());
        // 25:00 left at 08:20 means the lesson ends at 08:45.
        assertEquals("25:00", ((TextView) activity.findViewById(R.id.timeLeftTextView)).getText().toString());
    }

    /**
     * The same array is granted up front in one test and passed as the permissions argument to
     * onRequestPermissionsResult in another.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * setup() takes the activity through create, start and resume. Idling the looper afterwards
     * lets posted work, such as dialogs, snackbars or an import, finish before any assertion. A
     * null intent is a plain launch.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("eu.melbevia.classtime_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Joining with "|" lets contains() search the text of every visible view at once. Hidden views
     * are left out by TestSupport.texts.
     */
    private static String shown(View root) {
        return String.join("|", TestSupport.texts(root));
    }

    private static String shown(MainActivity activity) {
        return shown(activity.getWindow().getDecorView());
    }

    /**
     * The RoboMenuItem carries only the id, so this exercises the activity's dispatch by item id.
     * The screen is read after idling so that any snackbar the action posts is included.
     */
    private static String select(MainActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
        return shown(activity);
    }

    @Test
    public void firstStartCreatesDefaultTimetableAndWhatsNewShowsOncePerVersion() {
        start(null);
        TimetableManager manager = TestSupport.app().getTimetableManager();
        // With nothing stored, the first start creates exactly one timetable with the default name
        // and shows no what's-new dialog.
        assertEquals("[\"Timetable\"]", manager.getTimetablesArray().toString());
        assertEquals("Timetable", manager.getTimetable().getName());
        assertNull(ShadowDialog.getLatestDialog());

        // A stored version different from the app's own makes the next start show the dialog.
        prefs().edit().putString(TestSupport.app().getString(R.string.WhatsNewShownOnVersion), "0.9").apply();
        start(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shown(dialog.getWindow().getDecorView()).contains("What's new"));

        // The third start must not show a new dialog, so the dialog shown on the second start must
        // have recorded the current version.
        start(null);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * Puts Physics in the current timetable and writes that timetable's JSON, with a trailing
     * newline, to a cache file. It returns an ACTION_VIEW intent for the file with the app's own
     * MIME type. The JSON carries the name "Timetable", which already exists, so the import has to
     * pick another name.
     */
    private static Intent importIntent() throws IOException {
        TimetableEngine other = TestSupport.app().getTimetableManager().getTimetable();
        other.setLesson(1, 1, "Physics");
        File file = new File(TestSupport.app().getCacheDir(), "shared.timetable");
        try (FileWriter out = new FileWriter(file)) {
            out.write(other.toJSON() + "\n");
        }
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "eu.melbevia.classtime/timetable");
    }

    /**
     * After an import there are two entries, and the imported copy is the active one and holds the
     * lesson written by importIntent.
     */
    private static void assertImported() {
        TimetableManager manager = TestSupport.app().getTimetableManager();
        // The file's name is made unique beside the new entry, which first took "Timetable 2"
        assertEquals("[\"Timetable\",\"Timetable 3\"]", manager.getTimetablesArray().toString());
        assertEquals("Timetable 3", manager.getTimetable().getName());
        assertEquals("Physics", manager.getTimetable().getLesson(1, 1));
    }

    @Test
    public void opensSharedTimetableFileAsNewTimetableWithUniqueName() throws IOException {
        // With the permission already granted, the import runs during start and ends with a
        // confirmation on screen.
        shadowOf(TestSupport.app()).grantPermissions(STORAGE);
        MainActivity activity = start(importIntent());
        assertImported();
        assertTrue(shown(activity).contains("A new timetable was opened."));
    }

    @Test
    public void importWaitsForStoragePermissionAndExplainsDenial() throws IOException {
        MainActivity activity = start(importIntent());
        // Without the grant, the activity requests read access and holds the import back, so only
        // the default timetable exists.
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, TestSupport.app().getTimetableManager().getTimetablesArray().length());

        // Request code 1 must match the code the activity used. A denial explains itself in a
        // dialog and imports nothing.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("The timetable cannot be read without the storage permission."));
        assertEquals(1, TestSupport.app().getTimetableManager().getTimetablesArray().length());

        // A later grant finishes the import, so the intent must still be pending after the denial.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertImported();
    }

    @Test
    public void shareWritesTheTimetableFileAndOffersItThroughAChooser() throws IOException {
        MainActivity activity = start(null);
        select(activity, R.id.action_share);

        // The chooser wraps an ACTION_SEND intent. The stream is a FileProvider content URI for
        // files/share/<name>.timetable, and the file's first line must equal the current toJSON().
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("eu.melbevia.classtime/timetable", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://eu.melbevia.classtime.fileprovider/share/Timetable.timetable", uri.toString());
        File file = new File(activity.getFilesDir(), "share/Timetable.timetable");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            assertEquals(TestSupport.app().getTimetableManager().getTimetable().toJSON(), in.readLine());
        }
    }

    @Test
    public void finishLessonsTogglesTodaysMarker() {
        MainActivity activity = start(null);
        String key = activity.getString(R.string.PreferenceForceLessonFinishDate);
        select(activity, R.id.action_finish_lessons);
        // The first selection stores today's date as year and day of year, for example "2026:348"
        // for 14 December 2026. The second selection clears it to an empty string, not null.
        assertEquals(new SimpleDateFormat("yyyy:D", Locale.US).format(new Date()), prefs().getString(key, null));
        select(activity, R.id.action_finish_lessons);
        assertEquals("", prefs().getString(key, null));
    }

    @Test
    public void startOnWatchWithoutWatchSaysNoneIsConnected() {
        // The test environment has no paired watch, so the action can only report that none is
        // connected.
        assertTrue(select(start(null), R.id.action_start_on_watch).contains("No watch is connected"));
    }

    @Test
    public void aboutDonateAndTestingScreensOpen() {
        MainActivity activity = start(null);
        select(activity, R.id.action_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(shown(aboutActivity.getWindow().getDecorView()).contains("ClassTime\nA class timetable"));

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The options menu has 8 items, and the last one, at index 7, opens PurchaseActivity.
        assertEquals(8, menu.size());
        activity.onOptionsItemSelected(menu.getItem(7));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // TestingActivity is built directly rather than through the menu, and only its "Testing"
        // label is checked.
        TestingActivity testing = Robolectric.buildActivity(TestingActivity.class).setup().get();
        assertTrue(TestSupport.texts(testing.getWindow().getDecorView()).contains("Testing"));
    }
}
