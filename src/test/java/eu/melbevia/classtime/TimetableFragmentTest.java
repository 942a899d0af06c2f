/*
 * Drives MainActivity's timetable tab under Robolectric and checks the day pages it builds.
 * openTimetableTab selects navigation item 1 and drains the main looper. dayPage finds the page
 * fragment whose "day" argument matches, where page index is day minus one. The tests cover the
 * page count, the stored selected page, rows rebuilt after a timetable switch made on the
 * dashboard, and row text in 24- and 12-hour forms. prefs reads the package-named preference file
 * that holds the display flags.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TimetableFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.setNow("2026-12-14 08:20:00");
    }

    private ViewPager openTimetableTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        // Idling runs the fragment work posted by the tab switch before the pager is looked up.
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.viewPager);
    }

    /**
     * Searches only fragments already attached, and fails the test if no page for that day exists.
     */
    private View dayPage(int day) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimetableDayFragment && f.getArguments().getInt("day") == day) {
                return f.getView();
            }
        }
        throw new AssertionError("no page for day " + day);
    }

    private static SharedPreferences prefs() {
        return TestSupport.app().getSharedPreferences("eu.melbevia.classtime_preferences", Context.MODE_PRIVATE);
    }

    private static String key(int id) {
        return TestSupport.app().getString(id);
    }

    @Test
    public void showsFiveDayPagesOrSevenWithWeekendAndStoresTheSelectedPage() {
        ViewPager pager = openTimetableTab();
        // There are five weekday pages by default, and the first is shown.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        // Page 3 is Thursday, and the page index itself is what gets stored.
        assertEquals(3, prefs().getInt(key(R.string.CurrentViewedTimetableDay), -1));

        // The pages survive a visit to the dashboard and follow a switch made there
        ActionBar bar = activity.getSupportActionBar();
        // Leaving and returning to the tab must bring the pages back at the stored index, so
        // Thursday is still shown.
        bar.setSelectedNavigationItem(0);
        bar.setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.texts(activity.findViewById(R.id.viewPager)).contains("Thursday"));
        TimetableManager manager = TestSupport.app().getTimetableManager();
        // Creating "Second" makes it active, and switching back leaves "Timetable" active. That
        // gives the dashboard picker a different timetable to switch to.
        manager.createNewTimetable("Second");
        manager.getTimetable().setLesson(4, 1, "Music");
        manager.switchTimetableTo("Timetable");
        bar.setSelectedNavigationItem(0);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.floating_action_button).performClick();
        ShadowLooper.idleMainLooper();
        // Item 1 in the dashboard's picker dialog is "Second". Back on the tab, Thursday's page
        // must show its Music lesson at the default first slot with an empty room.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        bar.setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Thursday", "Lesson 1", "8:00 - 8:45", "Music", ""), TestSupport.texts(dayPage(4)));

        // openTimetableTab builds a fresh activity, so the weekend flag is read again and Saturday
        // and Sunday are added as pages.
        prefs().edit().putBoolean(key(R.string.PreferenceShowSaturdayAndSunday), true).apply();
        assertEquals(7, openTimetableTab().getAdapter().getCount());
    }

    @Test
    public void dayPageShowsLessonRowsInTheChosenHourFormatAndEmptyDayPlaceholder() {
        TimetableEngine t = TestSupport.app().getTimetableManager().getTimetable();
        t.setLesson(1, 1, "Maths");
        t.setRoom(1, 1, "101");
        t.setColor(1, 1, "#FF0000");
        // Art gets explicit start and end minutes, 780 and 825, instead of the defaults.
        t.setLesson(1, 2, "Art", 13 * 60, 13 * 60 + 45);
        openTimetableTab();

        // Each lesson row gives a label, hours, name and room, in that order. Art's room text is
        // empty.
        assertEquals(Arrays.asList("Monday", "Lesson 1", "8:00 - 8:45", "Maths", "101", "Lesson 2", "13:00 - 13:45", "Art", ""),
                TestSupport.texts(dayPage(1)));
        View row = ((ViewGroup) dayPage(1).findViewById(R.id.timetable)).getChildAt(0);
        // The "#FF0000" color becomes the row's background.
        assertEquals(Color.RED, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Arrays.asList("Tuesday", "No lessons on this day"), TestSupport.texts(dayPage(2)));

        // updateSettings makes the app read the 12-hour flag, so 13:00 appears as 1:00 in the
        // seventh text of the page.
        prefs().edit().putBoolean(key(R.string.Preference24HourTime), false).apply();
        TestSupport.app().updateSettings();
        openTimetableTab();
        assertEquals("1:00 - 1:45", TestSupport.texts(dayPage(1)).get(6));
    }
}
