/*
 * Checks the timetable engine's status output, lesson timing and slot editing, all under a fixed
 * clock set by TestSupport.setNow. The status tests write lessons into the manager's active engine
 * and serialize it to JSON. They then read the status from both a full engine and a read-only
 * engine rebuilt from that JSON, so the two readers must agree on every field. The timing and
 * editing tests call the engine directly and compare the "H:MM - H:MM" strings it formats. setUp
 * pins the clock to Monday 2026-12-14 before the application and manager are fetched.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimetableEngineTest {
    private ClassTimeApplication app;
    private TimetableManager manager;
    private TimetableEngine engine;

    @Before
    public void setUp() {
        // The clock is set before the app and engine are obtained, so anything read while they are
        // created sees Monday midnight as now.
        TestSupport.setNow("2026-12-14 00:00:00");
        app = TestSupport.app();
        manager = app.getTimetableManager();
        engine = manager.getTimetable();
    }

    /** Monday: Maths 8:00-8:45 in 101, Physics 8:55-9:40, Art 9:50-10:35. */
    private void makeMonday() {
        // Only names and one room are given, so every start and end time comes from the engine's
        // defaults.
        engine.setLesson(1, 1, "Maths");
        engine.setRoom(1, 1, "101");
        engine.setLesson(1, 2, "Physics");
        engine.setLesson(1, 3, "Art");
    }

    /**
     * The clock is moved before the engine is serialized, so both readers are built from identical
     * data at the same instant. Element 0 is the full engine and element 1 is the read-only one.
     */
    private JSONObject[] statusAt(String time) throws JSONException {
        TestSupport.setNow(time);
        String json = engine.toJSON();
        return new JSONObject[]{
                new JSONObject(new TimetableEngine(app, json, manager).getStatusJson()),
                new JSONObject(new TimetableEngineReadOnly(app, json).getStatusJson())};
    }

    @Test
    public void statusFollowsTheClockInBothEngines() throws JSONException {
        makeMonday();
        // At 07:30:20 the first lesson starts at 08:00, which is 29 min 40 s away, split into
        // whole minutes and leftover seconds.
        for (JSONObject status : statusAt("2026-12-14 07:30:20")) {
            assertEquals("before", status.getString("lessonsProgress"));
            assertEquals("Maths", status.getString("nextLessonName"));
            assertEquals("101", status.getString("nextLessonRoom"));
            assertEquals(29, status.getInt("nextInMinutes"));
            assertEquals(40, status.getInt("nextInSeconds"));
        }
        // At 08:30, Maths is 30 min into its 45 min, giving 1800 of 2700 seconds. nextInMinutes
        // counts to the lesson's end at 08:45, which is 15 min away. Physics has no room, so that
        // field is an empty string rather than absent.
        for (JSONObject status : statusAt("2026-12-14 08:30:00")) {
            assertEquals("in", status.getString("lessonsProgress"));
            assertEquals("lesson", status.getString("lessonOrBreak"));
            assertEquals("Maths", status.getString("lessonName"));
            assertEquals("Physics", status.getString("nextLessonName"));
            assertEquals("", status.getString("nextLessonRoom"));
            assertEquals(15, status.getInt("nextInMinutes"));
            assertEquals(1800, status.getInt("lessonProgress"));
            assertEquals(2700, status.getInt("lessonProgressMax"));
            assertFalse(status.has("thisIsLastLesson"));
        }
        // The break runs from 08:45 to 08:55. At 08:50:30, 330 of its 600 s have passed and 4 min
        // 30 s remain, and currentLesson still names lesson 1, the one before the break.
        for (JSONObject status : statusAt("2026-12-14 08:50:30")) {
            assertEquals("break", status.getString("lessonOrBreak"));
            assertEquals(1, status.getInt("currentLesson"));
            assertEquals(4, status.getInt("nextInMinutes"));
            assertEquals(30, status.getInt("nextInSeconds"));
            assertEquals(330, status.getInt("lessonProgress"));
            assertEquals(600, status.getInt("lessonProgressMax"));
        }
        // Art is the last of the three lessons and carries the flag as the string "true". At 08:30
        // the flag was absent.
        for (JSONObject status : statusAt("2026-12-14 10:00:00")) {
            assertEquals("Art", status.getString("lessonName"));
            assertEquals("true", status.getString("thisIsLastLesson"));
        }
        // Art ends at 10:35, so at 10:45:10 the lessons finished 610 s ago.
        for (JSONObject status : statusAt("2026-12-14 10:45:10")) {
            assertEquals("after", status.getString("lessonsProgress"));
            assertEquals(610, status.getLong("lessonsFinishedAgo"));
        }
        // Tuesday has no lessons, which gives "none" rather than "after".
        for (JSONObject status : statusAt("2026-12-15 09:00:00")) {
            assertEquals("none", status.getString("lessonsProgress"));
        }
    }

    @Test
    public void timeCorrectionShiftsTheStatus() throws JSONException {
        makeMonday();
        // A correction of 600 seconds moves the clock 10 min forward, so 07:55 reads as 08:05.
        // That falls inside Maths, 40 min before its 08:45 end, and the "time" field shows the
        // corrected value. commit() writes synchronously, so the correction is stored before the
        // status is read.
        app.getSharedPreferences(app.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.PreferenceTimeCorrection), 600).commit();
        for (JSONObject status : statusAt("2026-12-14 07:55:00")) {
            assertEquals("in", status.getString("lessonsProgress"));
            assertEquals(40, status.getInt("nextInMinutes"));
            assertEquals("08:05:00", status.getString("time"));
        }
    }

    @Test
    public void newLessonsTakeTheirTimesFromDayStartLengthAndBreaks() {
        // With lessons of 50 min starting at minute 540 (9:00), lesson 1 runs 9:00-9:50. A 5 min
        // break gives 9:55-10:45, and a 20 min break gives 11:05-11:55.
        engine.setLessonLength(50);
        engine.setBreaksString("5,20, 7");
        engine.setDayStartTime(540);
        engine.setLesson(2, 1, "A");
        engine.setLesson(2, 2, "B");
        engine.setLesson(2, 3, "C");
        engine.setLesson(2, 4, "D");
        assertEquals("9:00 - 9:50", engine.getHoursStringForLesson(2, 1));
        assertEquals("9:55 - 10:45", engine.getHoursStringForLesson(2, 2));
        assertEquals("11:05 - 11:55", engine.getHoursStringForLesson(2, 3));
        // " 7" is not a plain number, so there is no break after lesson 3
        assertEquals("11:55 - 12:45", engine.getHoursStringForLesson(2, 4));
        assertEquals(4, engine.getLessonsOnDay(2));

        // A negative break is not applied, so lesson 2 starts exactly where lesson 1 ends.
        engine.setBreaksString("-30");
        engine.setLesson(3, 1, "E");
        engine.setLesson(3, 2, "F");
        assertEquals(engine.getLessonEndTime(3, 1), engine.getLessonStartTime(3, 2));

        // From 23:30, a 50 min lesson would run past midnight, so its end is capped at 23:59.
        engine.setDayStartTime(23 * 60 + 30);
        engine.setLesson(4, 1, "Late");
        assertEquals(23 * 60 + 59, engine.getLessonEndTime(4, 1));
    }

    @Test
    public void insertDeleteAndSwapKeepTheDayInOrder() {
        makeMonday();
        // Inserting at slot 2 adds an empty lesson in the 8:45-8:55 gap. The later lessons move
        // down one slot but keep their times.
        engine.insertLesson(1, 2);
        assertEquals(4, engine.getLessonsOnDay(1));
        assertEquals("", engine.getLesson(1, 2));
        assertEquals("8:45 - 8:55", engine.getHoursStringForLesson(1, 2));
        assertEquals("Physics", engine.getLesson(1, 3));
        assertEquals("8:55 - 9:40", engine.getHoursStringForLesson(1, 3));
        assertEquals("Art", engine.getLesson(1, 4));

        // Deleting slot 2 moves every later lesson back up one slot.
        engine.deleteLesson(1, 2);
        assertEquals(3, engine.getLessonsOnDay(1));
        assertEquals("Physics", engine.getLesson(1, 2));
        assertEquals("Art", engine.getLesson(1, 3));

        // The swap moves name, room and color between slots 1 and 3, but the end time set on slot
        // 3 stays with slot 3.
        engine.setColor(1, 3, "#FF8A80");
        engine.setLessonEndTime(1, 3, 11 * 60);
        engine.swapLessons(1, 1, 3);
        assertEquals(11 * 60, engine.getLessonEndTime(1, 3));
        assertEquals("Art", engine.getLesson(1, 1));
        assertEquals("#FF8A80", engine.getColor(1, 1));
        assertEquals("Maths", engine.getLesson(1, 3));
        assertEquals("101", engine.getRoom(1, 3));
        assertEquals("", engine.getRoom(1, 1));
    }
}
