/*
 * Drives the dashboard summary inside MainActivity as the fixed clock moves through a Monday and
 * later days. It also covers switching timetables through the floating button's list and through
 * the incremental menu action. Each test fills the TimetableManager before start(), then moves
 * time with at() and reads the text views and the progress bar. Switches are checked in the
 * manager, in the stored selected index and in a snackbar.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentTest {
    private MainActivity activity;
    private TimetableManager manager;

    @Before
    public void setUp() {
        // 06:00 is before the first lesson, which starts at 08:00 given the asserted "2 h" left.
        TestSupport.setNow("2026-12-14 06:00:00");
        manager = TestSupport.app().getTimetableManager();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The clock can only move forward, so the times in a test must increase. Idling 100 ms lets
     * the periodic screen refresh run at the new time.
     */
    private void at(String time) {
        TestSupport.setNow(time);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String snackbar() {
        return String.join("|", TestSupport.texts(activity.getWindow().getDecorView()));
    }

    @Test
    public void showsTheStateOfTheActiveTimetableThroughTheDay() {
        TimetableEngine t = manager.getTimetable();
        t.setLesson(1, 1, "Maths");
        // Lesson 1 has type, teacher and room, while lesson 2 has only a room. This lets the
        // "Next" line check the room alone.
        t.setType(1, 1, "Lecture");
        t.setTeacher(1, 1, "Smith");
        t.setRoom(1, 1, "101");
        t.setLesson(1, 2, "Physics");
        t.setRoom(1, 2, "12");
        start();

        assertEquals("Before lessons", text(R.id.currentLessonTextView));
        assertEquals("2 h", text(R.id.timeLeftTextView));
        assertEquals("to the first lesson", text(R.id.leftToEndTextView));
        assertEquals("First: Maths in 101", text(R.id.nextFirstTextView) + " " + text(R.id.nextLessonTextView)
                + " " + text(R.id.roomInTextTextView) + " " + text(R.id.nextLessonRoomTextView));
        // From 06:45, 1 h 15 min remain until 08:00.
        at("2026-12-14 06:45:00");
        assertEquals("1 h 15 min", text(R.id.timeLeftTextView));

        // At 08:20:20, 24:40 remain of the lesson that ends at 08:45.
        at("2026-12-14 08:20:20");
        assertEquals("Maths Lecture with Smith in 101 24:40", text(R.id.currentLessonTextView) + " " + text(R.id.currentTypeTextView)
                + " " + text(R.id.currentTeacherTextView) + " " + text(R.id.currentLocationTextView) + " " + text(R.id.timeLeftTextView));
        assertEquals("Next: Physics in 12", text(R.id.nextFirstTextView) + " " + text(R.id.nextLessonTextView)
                + " " + text(R.id.roomInTextTextView) + " " + text(R.id.nextLessonRoomTextView));
        NumberProgressBar bar = activity.findViewById(R.id.progressBar);
        // The bar counts seconds: a 45-minute lesson is 2700, and 20 min 20 s after 08:00 is 1220.
        assertEquals(2700, bar.getMax());
        assertEquals(1220, bar.getProgress());

        // The break after lesson 1 runs 08:45 to 08:55, so its maximum is 600 s and 5:00 remain at
        // 08:50.
        at("2026-12-14 08:50:00");
        assertEquals("Break 5:00", text(R.id.currentLessonTextView) + " " + text(R.id.timeLeftTextView));
        assertEquals(600, bar.getMax());

        at("2026-12-14 12:00:00");
        assertEquals("Lessons finished", text(R.id.noLessonsTextView));
        // Only Monday has lessons, so Tuesday 15 December shows none, and Saturday 19 December
        // counts as weekend.
        at("2026-12-15 08:20:00");
        assertEquals("No lessons today", text(R.id.noLessonsTextView));
        at("2026-12-19 08:20:00");
        assertEquals("Weekend", text(R.id.noLessonsTextView));
    }

    @Test
    public void floatingButtonListsTimetablesAndSwitchesToThePickedOne() {
        manager.createNewTimetable("Second");
        // The test switches back to "Timetable" so that picking list item 1 is a real change.
        manager.switchTimetableTo("Timetable");
        start();

        activity.findViewById(R.id.floating_action_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();

        assertEquals("Second", manager.getTimetable().getName());
        // Picking changes the manager and stores the index "1".
        assertEquals("1", prefs().getString(activity.getString(R.string.PreferenceSelectedTimetableName), ""));
        assertTrue(snackbar().contains("Switched timetable to Second"));
    }

    @Test
    public void menuItemInIncrementalModeMovesToTheNextTimetableAndWraps() {
        manager.createNewTimetable("Second");
        // Incremental mode skips the list and moves straight to the next timetable in order.
        prefs().edit().putBoolean(TestSupport.app().getString(R.string.PreferenceTimetableSwitchButtonIncrementalMode), true).apply();
        start();

        shadowOf(activity).clickMenuItem(R.id.action_change_timetable);
        ShadowLooper.idleMainLooper();
        // The first press wraps to "Timetable" with index "0", so "Second" was the active and last
        // entry before it.
        assertEquals("Timetable", manager.getTimetable().getName());
        assertEquals("0", prefs().getString(activity.getString(R.string.PreferenceSelectedTimetableName), ""));

        shadowOf(activity).clickMenuItem(R.id.action_change_timetable);
        ShadowLooper.idleMainLooper();
        assertEquals("Second", manager.getTimetable().getName());
        assertTrue(snackbar().contains("Switched timetable to Second"));
    }

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("eu.melbevia.classtime_preferences", Context.MODE_PRIVATE);
    }
}
