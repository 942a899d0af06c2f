/*
 * Exercises the timetable manager's naming, switching, deletion and upgrade of old stored data,
 * plus the app's hour formatting. Each timetable's JSON is kept in the timetable data file under
 * its name. The active timetable's JSON is also copied into the settings file for the read-only
 * readers. The tests inspect both preference files directly after calling the manager.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimetableManagerTest {
    private ClassTimeApplication app;
    private SharedPreferences settings;
    private SharedPreferences timetables;

    @Before
    public void setUp() {
        TestSupport.setNow("2026-12-14 08:20:00");
        app = TestSupport.app();
        settings = app.getSharedPreferences(app.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        timetables = app.getSharedPreferences(app.getString(R.string.TimetableDataFileKey), Context.MODE_PRIVATE);
    }

    @Test
    public void namesStayUniqueThroughCreateAndRename() {
        TimetableManager manager = app.getTimetableManager();
        // "Timetable" already exists, so asking for it twice yields the suffixes 2 and 3. Each
        // newly created timetable becomes the active one.
        manager.createNewTimetable("Timetable");
        manager.createNewTimetable("Timetable");
        assertEquals("[\"Timetable\",\"Timetable 2\",\"Timetable 3\"]", manager.getTimetablesArray().toString());
        assertEquals("Timetable 3", manager.getTimetable().getName());

        // Renaming to its own name keeps "Timetable 3". Renaming to the taken "Timetable 2" gets
        // the next free suffix, which is 4.
        manager.renameTimetable("Timetable 3");
        assertEquals("Timetable 3", manager.getTimetable().getName());
        manager.renameTimetable("Timetable 2");
        assertEquals("Timetable 4", manager.getTimetable().getName());
        manager.renameTimetable("Physics");
        assertEquals("[\"Timetable\",\"Timetable 2\",\"Physics\"]", manager.getTimetablesArray().toString());
        // The data moves to the new name's key, and the key used by the earlier rename is removed.
        assertFalse(timetables.contains("Timetable 4"));
        assertEquals(manager.getTimetable().toJSON(), timetables.getString("Physics", ""));
    }

    @Test
    public void deletingAndSwitchingChangeTheActiveTimetable() {
        TimetableManager manager = app.getTimetableManager();
        manager.getTimetable().setLesson(1, 1, "Maths");
        manager.createNewTimetable("Second");
        TimetableEngine second = manager.getTimetable();

        // An unknown name leaves the active timetable unchanged.
        manager.switchTimetableTo("Missing");
        assertSame(second, manager.getTimetable());

        // Deleting the active timetable falls back to the remaining one, with its data intact.
        manager.deleteTimetable("Second");
        assertEquals("[\"Timetable\"]", manager.getTimetablesArray().toString());
        assertEquals("Timetable", manager.getTimetable().getName());
        assertEquals("Maths", manager.getTimetable().getLesson(1, 1));
        assertFalse(timetables.contains("Second"));
        // The read-only readers get the timetable switched to
        assertEquals(manager.getTimetable().toJSON(), settings.getString(app.getString(R.string.TimetableDataPreferencesKey), ""));
    }

    @Test
    public void oldFormatTimetablesAreUpgradedOnce() {
        String name = app.getString(R.string.PreferenceTimetableName);
        String lesson = app.getString(R.string.PreferenceLessonNameForDayLesson) + "1_1";
        String days = app.getString(R.string.PreferenceLessonsOnDay) + "1";
        // The old format lists names in one comma-separated string. "Empty" has no stored JSON.
        settings.edit().putString("TIMETABLE_NAMES_STRING", "Old A,Old B,Empty").commit();
        timetables.edit()
                .putString("Old A", "{\"" + name + "\":\"Old A\",\"" + days + "\":1,\"" + lesson + "\":\"Maths\"}")
                .putString("Old B", "{\"" + name + "\":\"Old B\"}")
                .commit();

        TimetableManager manager = app.getTimetableManager();

        // Only names that have stored data are carried over, "Timetable" follows them, and the
        // legacy key is removed.
        assertEquals("[\"Old A\",\"Old B\",\"Timetable\"]", manager.getTimetablesArray().toString());
        assertFalse(settings.contains("TIMETABLE_NAMES_STRING"));
        manager.switchTimetableTo("Old A");
        assertEquals("Maths", manager.getTimetable().getLesson(1, 1));
    }

    @Test
    public void hoursFollowThe24HourSetting() {
        // The 24-hour form is the default, so 13 stays 13.
        assertEquals(13, app.hourFormatter(13));
        settings.edit().putBoolean(app.getString(R.string.Preference24HourTime), false).commit();
        app.updateSettings();
        // In 12-hour form, hours 0, 12 and 24 all map to 12, and 13 maps to 1.
        assertEquals(12, app.hourFormatter(0));
        assertEquals(12, app.hourFormatter(12));
        assertEquals(1, app.hourFormatter(13));
        assertEquals(12, app.hourFormatter(24));
    }
}
