/*
 * Lets the user pick a date, reads the device calendar's event instances for the Monday-to-Sunday
 * week holding it, and lists them by weekday with a checkbox each. onCreate first obtains
 * READ_CALENDAR, then setupEverything loads the current week and reloads on each date change
 * through importCalendar, which fills eventsByWeekday and calls populateEvents to rebuild the
 * list. Toggling a checkbox changes the shared event and redraws the list, renumbering lessons.
 * The import menu action calls saveToTimetable, which creates a new timetable, writes each checked
 * event as a numbered lesson for its day, selects that timetable and closes the activity.
 */
package eu.melbevia.classtime;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nispok.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarImportActivity extends AppCompatActivity {
    /**
     * One calendar instance as listed; checked starts true and is flipped by its checkbox,
     * deciding whether the event gets a lesson number and is imported.
     */
    private class CalendarEvent {
        String title;
        long startTime;
        long endTime;
        String location;
        boolean checked;
    }

    // Projection array.
    final String[] INSTANCES_PROJECTION = new String[] {
            CalendarContract.Events.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.ALL_DAY
    };

    // The indices for the projection array above.
    final int PROJECTION_TITLE_INDEX = 0;
    final int PROJECTION_DTSTART_INDEX = 1;
    final int PROJECTION_DTEND_INDEX = 2;
    final int PROJECTION_EVENT_LOCATION_INDEX = 3;
    final int PROJECTION_ALL_DAY_INDEX = 4;

    /**
     * Seven lists, index 0 Monday through 6 Sunday, each in BEGIN order. They are rebuilt each
     * time a date is picked.
     */
    ArrayList<ArrayList<CalendarEvent>> eventsByWeekday;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_READ_CALENDAR = 1;

    /**
     * Loads the week containing the given date; month is zero-based, as CalendarView and Calendar
     * report it.
     */
    void importCalendar(int year, int month, int dayOfMonth) {
        CalendarView calendarView = findViewById(R.id.calendarView);

        Calendar beginTime = Calendar.getInstance();
        beginTime.set(year, month, dayOfMonth);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so this maps Monday to 0 and Sunday to 6;
        // for example, Wednesday (4) becomes 2.
        int day = beginTime.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY)
            day = 6;
        else
            day -= 2; //because Monday is first weekday
        // Setting only the date above kept the current time of day, so the time is reset to
        // midnight before stepping back day days to Monday; for a Wednesday that is two days back.
        beginTime.set(year, month, dayOfMonth, 0, 0, 0);
        beginTime.set(Calendar.MILLISECOND, 0);
        beginTime.add(Calendar.DAY_OF_MONTH, -day);
        long startMillis = beginTime.getTimeInMillis();
        // Formats in the default locale as day number and full month name for the week label.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM");
        String startText = sdf.format(beginTime.getTime());
        // The end is 23:59:59.999 on the Sunday, 6 - day days ahead; for a Wednesday that is 6 - 2
        // = 4 days.
        beginTime.set(year, month, dayOfMonth, 23, 59, 59);
        beginTime.set(Calendar.MILLISECOND, 999);
        beginTime.add(Calendar.DAY_OF_MONTH, 6 -day);
        long endMillis = beginTime.getTimeInMillis();
        sdf = new SimpleDateFormat("d MMMM");
        String endText = sdf.format(beginTime.getTime());

        TextView selectedWeekTextView = findViewById(R.id.selectedWeekTextView);
        selectedWeekTextView.setText(startText + " - " + endText);

        Cursor cur = null;
        ContentResolver cr = getContentResolver();
        Uri.Builder builder;

        // The Instances URI takes the begin and end millis as path segments and returns each
        // occurrence in that range, with repeating events expanded.
        builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        // Submit the query
        cur =  cr.query(builder.build(), INSTANCES_PROJECTION, null, null, CalendarContract.Instances.BEGIN + " ASC");
        eventsByWeekday = new ArrayList<>(7);
        for (int i=0; i<7; i++)
            eventsByWeekday.add(new ArrayList<CalendarEvent>(1));
        // Rows arrive sorted by BEGIN, so each weekday list ends up in start order.
        while (cur.moveToNext()) {
            // ALL_DAY is "0" for timed events; all-day events are skipped because they have no
            // hours to turn into a lesson.
            if (cur.getString(PROJECTION_ALL_DAY_INDEX).equals("0") == false)
                continue;
            CalendarEvent event = new CalendarEvent();
            event.title = cur.getString(PROJECTION_TITLE_INDEX);
            try {
                // A value that cannot be parsed falls back to 0 instead of aborting the whole
                // load.
                event.startTime = Long.parseLong(cur.getString(PROJECTION_DTSTART_INDEX));
            } catch (NumberFormatException nfe) {
                event.startTime = 0;
            }
            try {
                event.endTime = Long.parseLong(cur.getString(PROJECTION_DTEND_INDEX));
            } catch (NumberFormatException nfe) {
                event.endTime = 0;
            }
            event.location = cur.getString(PROJECTION_EVENT_LOCATION_INDEX);
            event.checked = true;
            // beginTime is reused here only to find the event's weekday in the default time zone,
            // with the same Monday-first mapping as above.
            beginTime.setTimeInMillis(event.startTime);
            day = beginTime.get(Calendar.DAY_OF_WEEK);
            if (day == Calendar.SUNDAY)
                day = 6;
            else
                day -= 2; //because Monday is first weekday
            eventsByWeekday.get(day).add(event);
        }
        cur.close();
        populateEvents();
    }

    /**
     * Rebuilds the whole list from eventsByWeekday; it runs after each load and after each
     * checkbox change.
     */
    void populateEvents() {
        LinearLayout eventsLayout = findViewById(R.id.eventsLayout);
        eventsLayout.removeAllViews();
        String[] days = {getString(R.string.Monday), getString(R.string.Tuesday), getString(R.string.Wednesday), getString(R.string.Thursday), getString(R.string.Friday), getString(R.string.Saturday), getString(R.string.Sunday)};
        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
            TextView dayTextView = new TextView(this);
            dayTextView.setText(days[dayIndex]);
            eventsLayout.addView(dayTextView);
            ArrayList<CalendarEvent> dayEvents = eventsByWeekday.get(dayIndex);
            // A day without events gets the empty-day template, so each of the seven headings
            // still has a row under it.
            if (dayEvents.isEmpty()) {
                LinearLayout emptyTemplateLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.calendar_import_emptyday_template, null);
                eventsLayout.addView(emptyTemplateLayout);
                continue;
            }
            // Numbers count checked events only, matching what saveToTimetable writes; for
            // example, three events with the second unchecked show 1, not importing, 2.
            int lessonNumber = 1;
            for (final CalendarEvent e : dayEvents) {
                LinearLayout eventTemplate = (LinearLayout) getLayoutInflater().inflate(R.layout.calendar_import_event_template, null);
                TextView subjectTextView = eventTemplate.findViewById(R.id.subjectTextView);
                TextView hoursTextView = eventTemplate.findViewById(R.id.hoursTextView);
                TextView roomTextView = eventTemplate.findViewById(R.id.roomTextView);
                subjectTextView.setText(e.title);
                TextView lessonNumberTextView = eventTemplate.findViewById(R.id.lessonNumberTextView);
                if (e.checked) {
                    lessonNumberTextView.setText(getString(R.string.LessonNumbering) + " " + Integer.toString(lessonNumber));
                    lessonNumber++;
                } else lessonNumberTextView.setText(getString(R.string.NotImporting));
                // Time formats in the default time zone with strftime codes, giving values such as
                // 08:05 - 08:50.
                Time time = new Time();
                time.set(e.startTime);
                String hoursText = time.format("%H:%M");
                time.set(e.endTime);
                hoursText += " - " + time.format("%H:%M");
                hoursTextView.setText(hoursText);
                roomTextView.setText(e.location);
                CheckBox checkBox = eventTemplate.findViewById(R.id.checkBox);
                // The box is set before the listener is attached, so this change cannot trigger a
                // redraw; a checked event keeps the state the template is inflated with.
                if (e.checked == false)
                    checkBox.setChecked(false);
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The change goes to the shared event object, so the redraw renumbers the
                        // lessons and a later save sees it.
                        e.checked = isChecked;
                        populateEvents();
                    }
                });
                eventsLayout.addView(eventTemplate);
            }
        }
    }

    /**
     * Needs eventsByWeekday to have been filled by importCalendar first.
     */
    void saveToTimetable() {
        EditText saveToEditText = findViewById(R.id.saveToEditText);
        TimetableManager timetableManager = ((ClassTimeApplication) getApplication()).getTimetableManager();
        String timetableName = saveToEditText.getText().toString();
        // Names may not be empty, as on a rename in the settings
        if (timetableName.equals("")) timetableName = " ";
        timetableManager.createNewTimetable(timetableName);
        TimetableEngine timetableEngine = timetableManager.getTimetable();
        // The new timetable, the last in the list, stays selected on the next start
        getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE).edit()
                .putString(getString(R.string.PreferenceSelectedTimetableName), Integer.toString(timetableManager.getTimetablesArray().length() - 1))
                .apply();
        int lessonsCreated = 0;
        // dayIndex is raised before use, so lists 0 to 6 are written as days 1 (Monday) to 7
        // (Sunday).
        for (int dayIndex = 0; dayIndex < 7; ) {
            ArrayList<CalendarEvent> dayEvents = eventsByWeekday.get(dayIndex);
            dayIndex++;
            // Unchecked events are skipped without using up a number, so lessons run 1, 2, 3 with
            // no gaps.
            int lessonNumber = 1;
            for (CalendarEvent event : dayEvents) {
                if (event.checked == false) continue;
                timetableEngine.setLesson(dayIndex, lessonNumber, event.title);
                Time time = new Time();
                time.set(event.endTime);
                // Times are stored as minutes since midnight; for example, 9:45 gives 585.
                timetableEngine.setLessonEndTime(dayIndex, lessonNumber, time.hour * 60 + time.minute);
                time.set(event.startTime);
                timetableEngine.setLessonStartTime(dayIndex, lessonNumber, time.hour * 60 + time.minute);
                timetableEngine.setRoom(dayIndex, lessonNumber, event.location);
                lessonsCreated++;
                lessonNumber++;
            }
        }
        // Reports how many lessons were written and the name of the timetable they went into.
        Snackbar.with(getApplicationContext())
                .text(getString(R.string.ImportedEventsInto, lessonsCreated, timetableEngine.getName()))
                .show(this);

        // Google Analytics
        Tracker tracker = ((ClassTimeApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Calendar import")
                .setAction("Calendar events imported")
                .setLabel(Integer.toString(lessonsCreated))
                .build());

        // The activity closes right after the import.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_import);

        // Loading only starts once the permission is held; otherwise setupEverything waits for the
        // request result.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALENDAR},
                    PERMISSION_REQUEST_READ_CALENDAR);
        } else setupEverything();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupEverything();
                } else {
                    // Without the permission nothing can be listed, so a dialog that cannot be
                    // cancelled leads only to closing the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.CannotImportCalendarPermissionDenied));
                    final CalendarImportActivity thisActivity = this;
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            thisActivity.finish();
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return;
            }
        }
    }

    /**
     * The listener reloads on every date change; the direct call below shows the current week
     * before any pick.
     */
    void setupEverything() {
        CalendarView calendarView = findViewById(R.id.calendarView);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                importCalendar(year, month, dayOfMonth);
            }
        });
        GregorianCalendar gc = new GregorianCalendar();
        importCalendar(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calendar_import, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_import) {
            saveToTimetable();
        }
        // The menu is rebuilt after any item click.
        invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records a screen view each time the activity starts.
        Tracker tracker = ((ClassTimeApplication) getApplication()).getTracker();
        tracker.setScreenName("Calendar Import Activity");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
