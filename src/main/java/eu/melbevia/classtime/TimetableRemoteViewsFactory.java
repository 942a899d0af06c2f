/*
 * Supplies the rows of a home-screen widget list with today's lessons from the active
 * TimetableEngine, which it obtains from the application's TimetableManager. setup fetches the
 * engine, maps today's weekday to a day number from Monday 1 to Sunday 7, and records when it ran.
 * onCreate and onDataSetChanged always call setup. getCount and getViewAt call updateSetup, which
 * repeats setup only when more than a minute has passed, so the list follows a timetable switch or
 * midnight. Each row is built by populateLessonLayout with a 1-based lesson number, and its hours
 * text is reformatted through the application's hour formatter.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

class TimetableRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    Context mContext;
    TimetableEngine timetableEngine;
    LayoutInflater inflater;
    int day;
    /**
     * This holds the time of the last setup in milliseconds; updateSetup compares it with the
     * current time.
     */
    long lastUpdate;

    TimetableRemoteViewsFactory(Context context) {
        mContext = context;
    }

    @Override
    public void onCreate() {
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setup();
    }

    @Override
    public void onDataSetChanged() {
        setup();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        updateSetup();
        // Here day runs from 1 to 7, one higher than the tab index that TimetableFragment uses for
        // the same weekday.
        return timetableEngine.getLessonsOnDay(day);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        updateSetup();

        //return RemoteViews object for given lesson
        //position 0 is the first lesson
        return populateLessonLayout(day, position + 1);
    }

    void updateSetup() {
        //Rebuild the timetableData every minute
        if ((System.currentTimeMillis() - lastUpdate) > 60 * 1000) {
            setup();
        }
    }

    //TODO maybe create a TimetableEngine fetching method
    void setup() {
        // The engine reference is fetched again on every setup, because TimetableManager assigns a
        // new engine object whenever the timetable is switched or created.
        timetableEngine = ((ClassTimeApplication) mContext.getApplicationContext()).getTimetableManager().getTimetable();

        //TODO clever day detection
        day = 0;
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();

        // Time.weekDay is 0 for Sunday, so Sunday is remapped to 7 to keep Monday to Sunday as 1
        // to 7.
        switch (today.weekDay) {
            //cases must be in sync with Time.MONDAY etc... values
            case Time.SUNDAY:
                day = 7;
                break;
            case Time.MONDAY:
                day = 1;
                break;
            case Time.TUESDAY:
                day = 2;
                break;
            case Time.WEDNESDAY:
                day = 3;
                break;
            case Time.THURSDAY:
                day = 4;
                break;
            case Time.FRIDAY:
                day = 5;
                break;
            case Time.SATURDAY:
                day = 6;
                break;
        }

        lastUpdate = System.currentTimeMillis();
    }


    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // The list position doubles as the id; because hasStableIds returns false, the host does
        // not rely on these ids across data changes.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    //Day is the day on which this lesson is, lesson is the number of said lesson
    RemoteViews populateLessonLayout(int day, int lesson) {
        RemoteViews item = new RemoteViews(mContext.getPackageName(), R.layout.timetable_appwidget_tablerow_template);
        // An empty fill-in intent makes each row clickable through the collection's pending intent
        // template without adding any extras.
        item.setOnClickFillInIntent(R.id.lessonLayout, new Intent());

        // Set the data
        item.setTextViewText(R.id.lessonNumberTextView, mContext.getString(R.string.LessonNumbering) + " " + Integer.toString(lesson));

        //string format from startTime, endTime
        item.setTextViewText(R.id.hoursTextView, hoursStringParser(timetableEngine.getHoursStringForLesson(day, lesson)));

        item.setTextViewText(R.id.subjectTextView, timetableEngine.getLesson(day, lesson));
        item.setTextViewText(R.id.roomTextView, timetableEngine.getRoom(day, lesson));

        //get type
        String type = timetableEngine.getType(day, lesson);
        item.setTextViewText(R.id.typeTextView, type);

        //get teacher
        String teacher = timetableEngine.getTeacher(day, lesson);
        item.setTextViewText(R.id.teacherTextView, teacher);

        //set color, or white
        String colorHexString = timetableEngine.getColor(day, lesson);
        // Only a seven-character value such as "#3F51B5" is parsed; "#FFFFFF", an empty string or
        // any other length gets the light card background instead.
        if (colorHexString.length() == 7 && !colorHexString.equals("#FFFFFF")) {
            item.setInt(R.id.lessonLayout, "setBackgroundColor", Color.parseColor(colorHexString));
        } else {
            item.setInt(R.id.lessonLayout, "setBackgroundColor", mContext.getResources().getColor(R.color.cardview_light_background));
        }

        //hide type teacher layout if necessary
        if (type.length() != 0 || teacher.length() != 0) {
            // The type and teacher row stays visible if either field has text, and collapses only
            // when both are empty.
            item.setViewVisibility(R.id.typeTeacherLayout, View.VISIBLE);
        } else {
            item.setViewVisibility(R.id.typeTeacherLayout, View.GONE);
        }


        //show break if break time is > 0
        if (lesson > 1) {
            //calculate break
            int breakTime = timetableEngine.getLessonStartTime(day, lesson) - timetableEngine.getLessonEndTime(day, lesson - 1);
            //If the break is even positive, show it
            if (breakTime > 0) {
                item.setViewVisibility(R.id.breakLayout, View.VISIBLE);

                item.setTextViewText(R.id.breakTextView, niceTime(breakTime));
            } else {
                item.setViewVisibility(R.id.breakLayout, View.GONE);
            }
        } else {
            // The first lesson has no earlier lesson, so no break is shown above it.
            item.setViewVisibility(R.id.breakLayout, View.GONE);
        }

        return item;
    }

    String niceTime(int minutes) {
        if (minutes < 60) {
            return minutes + " " + mContext.getString(R.string.minutes);
        } else {
            // For example, 135 gives 2 hours and 15 minutes, shown with both units; 120 gives 2
            // with only the hour abbreviation, because mins is 0.
            int hours = minutes / 60;
            int mins = minutes - (hours * 60);
            if (mins > 0) {
                return hours + " " + mContext.getString(R.string.hoursAbbreviation) + " " + mins + " " + mContext.getString(R.string.minutes);
            } else {
                return hours + " " + mContext.getString(R.string.hoursAbbreviation);
            }
        }
    }

    String hoursStringPartParser(String hourPart) { //parses String like "12:30"
        String parsedPart = hourPart;

        // Callers must pass a part that contains a colon. Only the hour goes through
        // hourFormatter, and the minutes are copied as they are, so "14:40" becomes the formatted
        // 14 followed by ":40".
        String hours = hourPart.split(":")[0];
        String minutes = hourPart.split(":")[1];

        try {
            //parse hours as an integer
            int hoursInt = Integer.parseInt(hours);

            //parse this integer with existing hour formatter
            parsedPart = ((ClassTimeApplication) mContext.getApplicationContext()).hourFormatter(hoursInt) + ":" + minutes;
        } catch (NumberFormatException e) {
            // If the hour is not a number, the unformatted part is returned.
            e.printStackTrace();
        }

        return parsedPart;
    }

    String hoursStringParser(String hoursString) { //parses the string like "12:30 - 14:40"
        String parsedString = hoursString;

        // Both markers must appear after the first character; otherwise the text is returned
        // unchanged. For example, "12:30 - 14:40" splits into "12:30" and "14:40", and each half
        // is formatted.
        if (hoursString.indexOf(":") > 0 && hoursString.indexOf(" - ") > 0) { //don't try parsing if the hoursString is invalid
            String startTime = hoursString.split(" - ")[0];
            String endTime = hoursString.split(" - ")[1];

            parsedString = hoursStringPartParser(startTime) + " - " + hoursStringPartParser(endTime);
        }

        return parsedString;
    }
}
