package eu.melbevia.classtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys are resource strings plus a suffix: the day number for per-day values, or "day_lesson" for
 * per-lesson values.
 */
public class TimetableEngineReadOnly {

    /** Read-only access to timetable data stored as JSON **/

    Context mContext;
    JSONObject store = new JSONObject();
    int timeCorrection;

    public TimetableEngineReadOnly(Context context, String jsonString) {
        mContext = context;
        try {
            // If parsing fails, store stays empty and the time correction read is skipped, leaving
            // 0.
            store = new JSONObject(jsonString);
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
            // Seconds to add to device time, applied in getStatusJson.
            timeCorrection = preferences.getInt(mContext.getString(R.string.PreferenceTimeCorrection), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Getters for basic timetable properties

    String getName() {
        return store.optString(key(R.string.PreferenceTimetableName), "READ ERROR");
    }

    //Getters for specific properties of lessons / breaks

    //Shortcut to get names of stored properties
    String key(int id) {
        return mContext.getString(id);
    }

    //Convert time in minutes to a string format of time, using a 24 hour clock @param minutes is minutes since day start
    String minutesToTime(int minutes) {
        Time mTime = new Time();
        // Wraps to 24 hours: 1530 gives 1530%60=30 and 1530/60%24=1, so "1:30".
        mTime.set(0, minutes % 60, minutes / 60 % 24, 0, 0, 0);
        // %k pads single-digit hours with a space, which trim removes: 485 gives "8:05".
        return mTime.format("%k:%M").trim();
    }

    String getLesson(int day, int lesson) {
        return store.optString(key(R.string.PreferenceLessonNameForDayLesson) + Integer.toString(day) + "_" + Integer.toString(lesson), "READ ERROR");
    }

    //Get the start hour of a given lesson (in minutes counting since midnight)
    //If unknown, calculates the data from start hour of day and break/lesson durations
    private int getDefaultLessonStartTime(int day, int lesson) {

        int lessonStartTime;

        // Recursive: a lesson starts at the previous lesson's end plus the break after it. With
        // day start 480, length 45 and breaks "10", lesson 2 starts at 480+45+10=535.
        if (lesson > 1) {
            lessonStartTime = getLessonEndTime(day, lesson - 1) + getBreakLengthAfterLesson(lesson - 1);
        } else {
            //If it's the first lesson of the day, calculate hour based on the timetable's specified day start time
            lessonStartTime = getDayStartTime();
        }

        return lessonStartTime;
    }

    private int getDefaultLessonEndTime(int day, int lesson) {
        return getLessonStartTime(day, lesson) + getLessonLength();
    }

    int getLessonStartTime(int day, int lesson) {
        //Have custom override values for start time
        int customStartTime = store.optInt(key(R.string.PreferenceLessonStartTimeForDayLesson) + Integer.toString(day) + "_" + Integer.toString(lesson), -1);
        // -1 means no override. The computed default is written into the in-memory store only, so
        // later lookups and the recursion for later lessons reuse it.
        if (customStartTime == -1) {
            //No override value
            //Store the calculated default as an override value
            try {
                store.put(key(R.string.PreferenceLessonStartTimeForDayLesson) + Integer.toString(day) + "_" + Integer.toString(lesson), getDefaultLessonStartTime(day, lesson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return getDefaultLessonStartTime(day, lesson);
        } else {
            //Get override value set by user
            return customStartTime;
        }
    }

    int getLessonEndTime(int day, int lesson) {
        //Basically the same method as getLessonStartTime()
        int customEndTime = store.optInt(key(R.string.PreferenceLessonEndTimeForDayLesson) + Integer.toString(day) + "_" + Integer.toString(lesson), -1);
        // The end-time default is start + lesson length, so 480 + 45 = 525.
        if (customEndTime == -1) {
            //No override value
            try {
                store.put(key(R.string.PreferenceLessonEndTimeForDayLesson) + Integer.toString(day) + "_" + Integer.toString(lesson), getDefaultLessonEndTime(day, lesson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return getDefaultLessonEndTime(day, lesson);
        } else {
            //Get override value set by user
            return customEndTime;
        }
    }

    String getRoom(int day, int lesson) {
        return store.optString(key(R.string.PreferenceRoomForDayLesson) + Integer.toString(day) + "_" + Integer.toString(lesson), "");
    }

    String getColor(int day, int lesson) {
        //Returns color hex value (with "#")
        return getProperty(day, lesson, key(R.string.PreferenceColorForDayLesson));
    }

    String getProperty(int day, int lesson, String prefKey) {
        return store.optString(prefKey + Integer.toString(day) + "_" + Integer.toString(lesson), "");
    }

    //Getters for generic timetable data
    int getLessonsOnDay(int day) {
        // Missing data counts as 0 lessons.
        return store.optInt(key(R.string.PreferenceLessonsOnDay) + Integer.toString(day), 0);
    }

    int getLessonLength() {
        return store.optInt(key(R.string.PreferenceLessonLength), 0);
    }

    int getDayStartTime() {
        return store.optInt(key(R.string.PreferenceDayStartTime), 0);
    }

    /**
     * Lesson n uses entry n-1 of the comma-separated list. For "10,15", lesson 2 gives 15 and
     * lesson 3 gives 0. The "READ ERROR" default fails to parse, giving 0.
     */
    int getBreakLengthAfterLesson(int lesson) {
        //Get a stored string with comma delimited break lengths
        String breakLengths = store.optString(key(R.string.PreferenceBreakLengths), "READ ERROR");

        //Split it into an array of strings with each string representing length of a specific break
        String[] breakLengthsArray = breakLengths.split(",");

        //Use the specified lesson number as index to find the length of break right after it - check if there is a break recorded at that index
        if (breakLengthsArray.length >= lesson) {
            //There is recorded info about a break at that index
            try {
                //Try to parse and return it
                return Integer.parseInt(breakLengthsArray[lesson-1]);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            //No info available, treat the break length as 0
            return 0;
        }
    }

    /**
     * Always 24-hour text such as "8:00 - 8:45", which the fragment reformats.
     */
    String getHoursStringForLesson(int day, int lesson) {
        //Returns a human-readable start and end time of a lesson
        //Return the time in a 24 hour notation - this can be parsed into app's desired notation
        return(minutesToTime(getLessonStartTime(day, lesson))+" - "+minutesToTime(getLessonEndTime(day, lesson)));
    }



    //Create a JSON object string describing current timetable state based on current device time.
    String getStatusJson() {
        //Create a time object and set it to current time
        Time timeNow = new Time(Time.getCurrentTimezone());
        // timeCorrection is in seconds, so it is scaled to milliseconds.
        timeNow.setToNow();
        //Adjust for time correction
        timeNow.set(timeNow.toMillis(false) + timeCorrection * 1000);
        //Count current minutes starting from midnight
        int minutesToday = timeNow.hour*60 + timeNow.minute;

        int currentWeekday = timeNow.weekDay;

        // The day keys use 1 for Monday through 7 for Sunday.
        if (currentWeekday == 0) {
            //Convert Sunday from 0 (as used by Time) to 7 (as used by this app)
            currentWeekday = 7;
        }

        int secondsInMinute = timeNow.second;

        // Stays "{}" if any put fails.
        String json = "{}";
        JSONObject infoObject = new JSONObject();
        try {
            infoObject.put("time", timeNow.format("%H:%M:%S"));

            //What kind of lesson is on today?
            //Are there no lessons?
            if (getLessonsOnDay(currentWeekday) > 0) {
                int currentLesson = 0;
                //Which lesson/break number is currently present?
                boolean isNowALesson = false;
                //Start and end time of the lesson being checked
                int theStartTime;
                int theEndTime;
                // Leaves currentLesson at the last lesson that has started. It stays 0 before the
                // first lesson. isNowALesson is true only if that lesson has not ended.
                for (int i = 1; i <= getLessonsOnDay(currentWeekday); i++) {
                    theStartTime = getLessonStartTime(currentWeekday, i);
                    theEndTime = getLessonEndTime(currentWeekday, i);
                    //If it's past the starting time of this lesson
                    if (minutesToday >= theStartTime) {
                        //If it's before the end of lesson,
                        if (minutesToday < theEndTime) {
                            //Yes
                            isNowALesson = true;
                            currentLesson = i;
                        } else {
                            //No
                            isNowALesson = false;
                            currentLesson = i;
                        }
                    } else {
                        //If it's before the starting time, it's too early to check any further
                        break;
                    }
                }

                int minutesFromNextLesson = 0;

                // Minutes until the current lesson ends, or until the next starts during a break.
                // After the last lesson it stays 0.
                if (isNowALesson == true) {
                    minutesFromNextLesson = getLessonEndTime(currentWeekday, currentLesson) - minutesToday;
                } else {
                    //If it's after last lesson at given day, no more lessons until the next day
                    if (currentLesson < getLessonsOnDay(currentWeekday)) {
                        minutesFromNextLesson = getLessonStartTime(currentWeekday, currentLesson + 1) - minutesToday;
                    }
                }

                int secondsFromNextLesson = 0;

                // Borrows a minute for partial seconds: 10 minutes left at second 20 gives 9 min
                // 40 s.
                if (secondsInMinute > 0) {
                    minutesFromNextLesson -= 1;
                    secondsFromNextLesson = 60 - secondsInMinute;
                }

                if (currentLesson > 0) {
                    if ((currentLesson == getLessonsOnDay(currentWeekday)) && (isNowALesson == false)) {
                        //It's after the end of last lesson
                        infoObject.put("lessonsProgress", "after");
                        //Calculate how many seconds ago last lesson ended
                        long secondsToday = minutesToday * 60 + secondsInMinute;
                        long lastLessonEndSeconds = getLessonEndTime(currentWeekday, getLessonsOnDay(currentWeekday)) * 60;
                        long secondsSinceEnd = secondsToday - lastLessonEndSeconds;
                        infoObject.put("lessonsFinishedAgo", secondsSinceEnd);
                    } else {
                        //It's a normal day
                        infoObject.put("lessonsProgress", "in");
                        //Provide which lesson is presently happening:
                        infoObject.put("currentLesson", currentLesson);

                        infoObject.put("lessonName", getLesson(currentWeekday, currentLesson));

                        int nextLesson = currentLesson+1;
                        if (currentLesson < getLessonsOnDay(currentWeekday)) {
                            infoObject.put("nextLessonName", getLesson(currentWeekday, nextLesson));
                            infoObject.put("nextLessonRoom", getRoom(currentWeekday, nextLesson));
                        } else {
                            infoObject.put("thisIsLastLesson", "true");
                        }

                        //Display that a lesson is present
                        if (isNowALesson == true) {
                            infoObject.put("lessonOrBreak", "lesson");
                        } else {
                            infoObject.put("lessonOrBreak", "break");
                        }
                        int progressToDisplay = 0;
                        int secondsMax = 0;
                        if (isNowALesson == true) {
                            // Elapsed seconds: for a 45-minute lesson with 9 min 40 s left,
                            // 2700-540-40=2120 out of 2700.
                            progressToDisplay = (getLessonEndTime(currentWeekday, currentLesson) - getLessonStartTime(currentWeekday, currentLesson))*60 - minutesFromNextLesson*60 - secondsFromNextLesson;
                            secondsMax = (getLessonEndTime(currentWeekday, currentLesson) - getLessonStartTime(currentWeekday, currentLesson))*60;
                        } else {
                            // A break here always has a following lesson, because the break after
                            // the last lesson took the "after" branch.
                            progressToDisplay = (getLessonStartTime(currentWeekday, nextLesson) - getLessonEndTime(currentWeekday, currentLesson)) * 60 - minutesFromNextLesson * 60 - secondsFromNextLesson;
                            secondsMax = (getLessonStartTime(currentWeekday, nextLesson) - getLessonEndTime(currentWeekday, currentLesson)) * 60;
                        }
                        infoObject.put("lessonProgress", progressToDisplay);
                        infoObject.put("lessonProgressMax", secondsMax);
                        infoObject.put("nextInMinutes", minutesFromNextLesson);
                        infoObject.put("nextInSeconds", secondsFromNextLesson);
                    }

                } else {
                    //It's before the first lesson of the day
                    infoObject.put("lessonsProgress", "before");
                    // currentLesson is 0 here, so minutesFromNextLesson was measured to lesson 1's
                    // start.
                    infoObject.put("nextLessonName", getLesson(currentWeekday, 1));
                    infoObject.put("nextLessonRoom", getRoom(currentWeekday, 1));
                    infoObject.put("nextInMinutes", minutesFromNextLesson);
                    infoObject.put("nextInSeconds", secondsFromNextLesson);
                }
            } else {
                //No lessons on this day
                infoObject.put("lessonsProgress", "none");
            }

            // Indented with 4 spaces.
            json = infoObject.toString(4);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Return it
        return json;
    }
}
