package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        TestSupport.setNow("2026-12-14 08:20:00");
    }

    @Test
    public void startsWithBothTabsAndShowsTheLessonInProgress() {
        TestSupport.app().getTimetableManager().getTimetable().setLesson(1, 1, "Mathematics");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(2, activity.getSupportActionBar().getNavigationItemCount());
        assertEquals("Dashboard", activity.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Timetable", activity.getSupportActionBar().getTabAt(1).getText());
        assertEquals("Mathematics", ((TextView) activity.findViewById(R.id.currentLessonTextView)).getText().toString());
        assertEquals("25:00", ((TextView) activity.findViewById(R.id.timeLeftTextView)).getText().toString());
    }
}
