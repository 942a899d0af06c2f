package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Monday 14 December 2026, 08:20:00 UTC. */
    static final long MONDAY_0820 = 1797236400000L;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(MONDAY_0820);
    }

    @Test
    public void startsWithBothTabsAndShowsTheLessonInProgress() {
        ClassTimeApplication app = (ClassTimeApplication) RuntimeEnvironment.getApplication();
        app.getTimetableManager().getTimetable().setLesson(1, 1, "Mathematics");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(2, activity.getSupportActionBar().getNavigationItemCount());
        assertEquals("Dashboard", activity.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Timetable", activity.getSupportActionBar().getTabAt(1).getText());
        assertEquals("Mathematics", ((TextView) activity.findViewById(R.id.currentLessonTextView)).getText().toString());
        assertEquals("25:00", ((TextView) activity.findViewById(R.id.timeLeftTextView)).getText().toString());
    }
}
