/*
 * Drives SettingsActivity's preference screen and checks that each change reaches the active
 * TimetableEngine, the TimetableManager's list and the stored preferences. Values go in either by
 * setting an EditTextPreference directly or by opening a preference dialog, changing its pickers
 * or text and pressing the positive button. Reloading through a new TimetableManager shows what
 * was persisted. The clock is fixed at Monday 08:20 UTC, which the time-correction and next-week
 * checks depend on.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;
    private TimetableManager manager;

    @Before
    public void setUp() {
        TestSupport.setNow("2026-12-14 08:20:00");
        manager = TestSupport.app().getTimetableManager();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String key(int id) {
        return activity.getString(id);
    }

    private Preference pref(int id) {
        return activity.findPreference(key(id));
    }

    /**
     * Setting the text bypasses the dialog. The value is still stored, and the assertions show the
     * activity reacting to that stored change.
     */
    private void setText(int id, String text) {
        ((EditTextPreference) pref(id)).setText(text);
    }

    /**
     * Clicking with the screen opens the preference's dialog or runs its click handler. Idling
     * then lets the dialog appear.
     */
    private void click(int id) {
        pref(id).performClick(activity.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    private void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return activity.getSharedPreferences(key(R.string.PreferencesFileKey), 0);
    }

    private TimetableEngine engine() {
        return manager.getTimetable();
    }

    @Test
    public void editedValuesReachTheActiveTimetableAndItsStore() {
        setText(R.string.PreferenceSelectedTimetableNameIgnore, "Autumn");
        assertEquals("Autumn", engine().getName());
        assertEquals("[\"Autumn\"]", manager.getTimetablesArray().toString());
        assertEquals("Autumn", pref(R.string.PreferenceSelectedTimetableName).getSummary());
        setText(R.string.PreferenceSelectedTimetableNameIgnore, "");
        // An empty name is stored as a single space.
        assertEquals(" ", engine().getName());

        NumberPickerPreference length = (NumberPickerPreference) pref(R.string.PreferenceLessonLength);
        click(R.string.PreferenceLessonLength);
        // The number picker value only counts once OK is pressed, after which the summary reads
        // "50 min".
        length.numberPicker.setValue(50);
        clickOk((AlertDialog) length.getDialog());
        assertEquals("50 min", length.getSummary());
        setText(R.string.PreferenceBreakLengths, "5,20");
        setText(R.string.PreferenceDayStartTime, "9:30");
        // 9:30 becomes 9 × 60 + 30 = 570 minutes.
        assertEquals(570, engine().getDayStartTime());
        EditTextPreference dayStart = (EditTextPreference) pref(R.string.PreferenceDayStartTime);
        click(R.string.PreferenceDayStartTime);
        // Text that cannot be parsed as a time falls back to "8:00", that is 480 minutes, in both
        // the summary and the stored value.
        dayStart.getEditText().setText("half past nine");
        clickOk((AlertDialog) dayStart.getDialog());
        assertEquals("8:00", dayStart.getSummary());
        assertEquals("8:00", prefs().getString(key(R.string.PreferenceDayStartTime), ""));

        // A fresh manager reads only persisted data. It gets 50 min lessons, and break lengths
        // "5,20" give 20 minutes after lesson 2.
        TimetableEngine reloaded = new TimetableManager(TestSupport.app()).getTimetable();
        assertEquals(" ", reloaded.getName());
        assertEquals(50, reloaded.getLessonLength());
        assertEquals(20, reloaded.getBreakLengthAfterLesson(2));
        assertEquals(480, reloaded.getDayStartTime());
    }

    @Test
    public void createsSelectsSchedulesAndDeletesTimetables() {
        click(R.string.PreferenceCreateNewTimetable);
        assertEquals("Timetable 2", engine().getName());
        // The selected timetable is stored as its list index in string form, so the second
        // timetable is "1".
        assertEquals("1", prefs().getString(key(R.string.PreferenceSelectedTimetableName), ""));
        assertEquals("Timetable 2", pref(R.string.PreferenceSelectedTimetableNameIgnore).getSummary());

        ((ListPreference) pref(R.string.PreferenceSelectedTimetableName)).setValueIndex(0);
        assertEquals("Timetable", engine().getName());

        ListPreference nextWeek = (ListPreference) pref(R.string.PreferenceNextWeekTimetable);
        nextWeek.setValueIndex(0);
        // Index 0 of the next-week list stores "-1", meaning no switch.
        assertEquals("-1", prefs().getString(key(R.string.PreferenceNextWeekTimetable), ""));
        // Earlier service starts are cleared so that getNextStartedService below returns the one
        // caused by index 1.
        shadowOf(TestSupport.app()).clearStartedServices();

        nextWeek.setValueIndex(1);
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        // The loop adds at least one day before testing, so from Monday 14 December it yields
        // Monday 21 December at 00:00, the next Monday and not today.
        do {
            monday.add(Calendar.DAY_OF_MONTH, 1);
        } while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        assertEquals(monday.getTimeInMillis(), prefs().getLong(key(R.string.PreferenceNextWeekTimetableReferenceTime), 0));
        Intent service = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        // Choosing a next-week timetable starts BackgroundService with an Action extra of 1.
        assertEquals(1, service.getIntExtra("Action", 0));

        click(R.string.PreferenceDeleteThisTimetable);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[\"Timetable 2\"]", manager.getTimetablesArray().toString());
        assertEquals("Timetable 2", engine().getName());
        // Deleting the active timetable leaves the other one active and resets the next-week
        // choice to "-1".
        assertEquals("-1", prefs().getString(key(R.string.PreferenceNextWeekTimetable), ""));

        click(R.string.PreferenceDeleteThisTimetable);
        // The only remaining timetable cannot be deleted. A dialog says so, and OK just dismisses
        // it.
        assertEquals("You need to have at least one timetable.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, manager.getTimetablesArray().length());
    }

    @Test
    public void timeCorrectionDialogStoresSecondsAndReloadsTheEngine() {
        TimeCorrectionPreference correction = (TimeCorrectionPreference) pref(R.string.PreferenceTimeCorrection);
        assertEquals("No correction", correction.getSummary());

        // With the clock at 08:20:00, picking 08:21:30 gives +90 s, and the label updates before
        // OK.
        setCorrection(correction, 8, 21, 30);
        assertEquals("+90s", correction.correctionTextView.getText().toString());
        clickOk((AlertDialog) correction.getDialog());
        assertEquals(90, prefs().getInt(key(R.string.PreferenceTimeCorrection), 0));
        assertEquals("+90s", correction.getSummary());
        assertEquals(90, engine().timeCorrection);

        // Picking 08:18:30 gives -90 s.
        setCorrection(correction, 8, 18, 30);
        clickOk((AlertDialog) correction.getDialog());
        assertEquals("-90s", correction.getSummary());
        assertEquals(-90, engine().timeCorrection);

        // Writing the lesson length straight to preferences still reaches the engine, so the
        // engine reloads on any stored change and not only through the dialogs.
        prefs().edit().putInt(key(R.string.PreferenceLessonLength), 55).apply();
        assertEquals(55, engine().getLessonLength());
    }

    private void setCorrection(TimeCorrectionPreference correction, int hour, int minute, int second) {
        correction.performClick(activity.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        correction.hourNumberPicker.setValue(hour);
        correction.minuteNumberPicker.setValue(minute);
        correction.secondNumberPicker.setValue(second);
        // Idling 100 ms lets the dialog recompute its correction label from the new picker values.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
