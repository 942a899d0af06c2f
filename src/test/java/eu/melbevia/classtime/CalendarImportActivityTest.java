/*
 * Tests the calendar import against a fake Instances provider whose rows come from the static
 * EVENTS table. setUp finds this week's Monday at midnight, places the events around it and
 * registers the provider. The activity then lists this week's timed occurrences by day, and the
 * import writes the checked ones into a new timetable. A second test denies the calendar
 * permission and checks that the screen explains this and closes.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarImportActivityTest {
    /**
     * The column order fixes each event row's layout: title, start, end, location and all-day
     * flag, then the instance begin and end at indexes 5 and 6.
     */
    private static final List<String> COLUMNS = Arrays.asList(CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
            CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.ALL_DAY,
            CalendarContract.Instances.BEGIN, CalendarContract.Instances.END);
    /**
     * Static because Robolectric creates the provider itself, and this is the only way the
     * provider can reach the rows.
     */
    private static final List<String[]> EVENTS = new ArrayList<>();

    /** Answers Instances queries (…/instances/when/begin/end) with the occurrences starting in that range. */
    public static class CalendarProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            // Instances URIs end in when/begin/end, so segments 2 and 3 are the range bounds in
            // milliseconds.
            long begin = Long.parseLong(path.get(2));
            long end = Long.parseLong(path.get(3));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] event : EVENTS) {
                long start = Long.parseLong(event[5]);
                // Filters on the instance begin with both bounds inclusive, and fills only the
                // requested columns, in the requested order.
                if (start >= begin && start <= end) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    for (String column : projection) {
                        row.add(event[COLUMNS.indexOf(column)]);
                    }
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private long monday;

    @Before
    public void setUp() {
        TestSupport.setNow("2026-12-14 08:20:00");
        Calendar calendar = Calendar.getInstance();
        // Steps back to Monday: DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Monday
        // (2) gives (2 + 5) % 7 = 0 days back, Sunday 6 days and Saturday 5.
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        monday = calendar.getTimeInMillis();
        EVENTS.clear();
        // Day -1 and day 7 fall outside the week and the all-day Holiday is left out, so none of
        // these three appears in the list.
        event("Before", -1, 8 * 60, 45, "X", "0");
        event("Holiday", 0, 0, 24 * 60, "", "1");
        event("Maths", 0, 8 * 60, 45, "A1", "0");
        event("Physics", 0, 9 * 60, 45, "B2", "0");
        event("Chemistry", 2, 10 * 60, 50, "C3", "0");
        event("Biology", 3, 11 * 60, 45, "D4", "0");
        // A daily series from last week: the event's own start is its first day, and it has no end
        EVENTS.get(EVENTS.size() - 1)[1] = Long.toString(monday - 6 * 24 * 3600000L + 11 * 3600000L);
        EVENTS.get(EVENTS.size() - 1)[2] = null;
        event("After", 7, 8 * 60, 45, "X", "0");
        // Registered under the calendar authority, so the activity's Instances queries reach this
        // provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    private void event(String title, int day, int startMinute, int minutes, String room, String allDay) {
        // Counts minutes from Monday midnight: Chemistry on day 2 at 10:00 starts 2 × 1440 + 600 =
        // 3480 minutes in and ends 50 minutes later.
        long start = monday + (day * 24 * 60 + startMinute) * 60000L;
        String begin = Long.toString(start), end = Long.toString(start + minutes * 60000L);
        EVENTS.add(new String[] {title, begin, end, room, allDay, begin, end});
    }

    @Test
    public void importsTheCheckedTimedEventsOfTheWeekIntoANewTimetable() {
        // Granting the permission first lets setup load the events instead of asking for it.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        CalendarImportActivity activity = Robolectric.buildActivity(CalendarImportActivity.class).setup().get();
        ViewGroup events = activity.findViewById(R.id.eventsLayout);
        assertEquals(Arrays.asList("Monday", "Lesson 1", "Maths", "08:00 - 08:45", "A1", "",
                "Lesson 2", "Physics", "09:00 - 09:45", "B2", "", "Tuesday", "No events",
                "Wednesday", "Lesson 1", "Chemistry", "10:00 - 10:50", "C3", "",
                "Thursday", "Lesson 1", "Biology", "11:00 - 11:45", "D4", "",
                "Friday", "No events", "Saturday", "No events", "Sunday", "No events"),
                TestSupport.texts(events));

        // Unchecking Maths keeps its row but relabels it Not importing, so Physics becomes Lesson
        // 1.
        events.getChildAt(1).findViewById(R.id.checkBox).performClick();
        assertEquals(Arrays.asList("Monday", "Not importing", "Maths", "08:00 - 08:45", "A1", "",
                "Lesson 1", "Physics"), TestSupport.texts(events).subList(0, 8));

        ((EditText) activity.findViewById(R.id.saveToEditText)).setText("Imported");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        ShadowLooper.idleMainLooper();

        TimetableEngine engine = TestSupport.app().getTimetableManager().getTimetable();
        assertEquals("Imported", engine.getName());
        // Only the checked events are imported: Monday keeps Physics alone as lesson 1, and Sunday
        // stays empty because After is next week.
        assertEquals(1, engine.getLessonsOnDay(1));
        assertEquals("Physics", engine.getLesson(1, 1));
        assertEquals(9 * 60, engine.getLessonStartTime(1, 1));
        // Times are minutes of the day, so 09:45 is 9 × 60 + 45 = 585.
        assertEquals(9 * 60 + 45, engine.getLessonEndTime(1, 1));
        assertEquals("B2", engine.getRoom(1, 1));
        assertEquals(0, engine.getLessonsOnDay(2));
        assertEquals("Chemistry", engine.getLesson(3, 1));
        assertEquals(10 * 60 + 50, engine.getLessonEndTime(3, 1));
        assertEquals("Biology", engine.getLesson(4, 1));
        assertEquals(11 * 60 + 45, engine.getLessonEndTime(4, 1));
        assertEquals(0, engine.getLessonsOnDay(7));
        assertTrue(activity.isFinishing());

        // The next start opens the last import; an empty name becomes " ", as on a rename
        CalendarImportActivity unnamed = Robolectric.buildActivity(CalendarImportActivity.class).setup().get();
        ((EditText) unnamed.findViewById(R.id.saveToEditText)).setText("");
        unnamed.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        // A new manager reads back what was saved, rather than the application's own manager.
        assertEquals(" ", new TimetableManager(TestSupport.app()).getTimetable().getName());
    }

    @Test
    public void deniedPermissionExplainsAndClosesTheScreen() {
        CalendarImportActivity activity = Robolectric.buildActivity(CalendarImportActivity.class).setup().get();
        // Without a grant, the activity asks for READ_CALENDAR only and lists nothing yet.
        assertEquals(Arrays.asList(Manifest.permission.READ_CALENDAR),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.eventsLayout)).getChildCount());

        // Request code 1 with a denial brings up the explanation dialog, and its positive button
        // finishes the activity.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CALENDAR},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertTrue(TestSupport.texts(content).contains("The calendar cannot be imported without the calendar permission."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
