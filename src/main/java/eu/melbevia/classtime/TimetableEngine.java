/*
 * Keeps one timetable as a JSON object whose keys are built from string resources, offers getters
 * and setters for day-wide settings and for each lesson slot, and works out the live lesson or
 * break status for the current moment. Lesson start and end times are minutes since midnight. A
 * time that was never stored is derived on first read from the previous lesson's end, the break
 * lengths, the day start and the lesson length, and is then cached in the object. Most setters
 * save the whole object through the manager right away; the bare time setters only change memory.
 * Insert, delete and swap move all fields slot by slot so that lesson numbers stay contiguous from
 * 1 to the day's lesson count.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class TimetableEngine {
    /**
     * Used only to resolve string resources, for store keys and for the preferences file.
     */
    Context mContext;
    /**
     * Receives the whole engine on every save through applyToPersistentStorage.
     */
    TimetableManager mManager;
    /**
     * Holds all timetable data; every getter and setter reads or writes this object.
     */
    JSONObject store;
    /**
     * Offset in seconds added to the clock in getStatusJson; it is 0 when the preference is
     * missing.
     */
    int timeCorrection;

    public TimetableEngine(Context context, String contents, TimetableManager manager) {
        mContext = context;
        mManager = manager;
        try {
            store = new JSONObject(contents);
            // The correction is read only after the contents parsed without an exception.
            SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
            timeCorrection = settings.getInt(mContext.getString(R.string.PreferenceTimeCorrection), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parsed contents get default settings written over them, and the name is set without
     * saving, so building the engine writes nothing to storage.
     */
    public TimetableEngine(Context context, String contents, TimetableManager manager, String name) {
        this(context, contents, manager);
        setupTimetable();
        setName(name, false);
    }

    void setupTimetable() {
        try {
            // Only days 1 to 5 get an explicit count; days 6 and 7 read as 0 through the optInt
            // default.
            for (int i=1; i<=5; i++) {
                store.put(key(R.string.PreferenceLessonsOnDay) + Integer.toString(i), 0);
            }
            store.put(key(R.string.PreferenceBreakLengths), mContext.getString(R.string.DefaultBreakLengths));
            store.put(key(R.string.PreferenceLessonLength), 45);
            // 480 minutes after midnight, that is 8:00.
            store.put(key(R.string.PreferenceDayStartTime), 480);
            store.put(key(R.string.PreferenceTimetableName), "???");
            store.put(key(R.string.PreferenceTimetableIsSetup), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    boolean isSetup() {
        // Returns false when the flag was never written.
        return store.optBoolean(key(R.string.PreferenceTimetableIsSetup), false);
    }

    /**
     * With save true it goes through the saving overload; with false only the in-memory object
     * changes.
     */
    void setName(String v, boolean save) {
        if (save)
            setName(v);
        else {
            try {
                store.put(key(R.string.PreferenceTimetableName), v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    void setName(String v) {
        try {
            store.put(key(R.string.PreferenceTimetableName), v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyToPersistentStorage();
    }

    String getName() {
        return store.optString(key(R.string.PreferenceTimetableName), "READ ERROR");
    }

    /**
     * Keys are resource strings; per-day values append the day number, and per-lesson values
     * append day, "_" and lesson number.
     */
    String key(int resId) {
        return mContext.getString(resId);
    }

    String minutesToTime(int time) {
        Time _time = new Time();
        // Hours wrap modulo 24, so 1500 minutes gives hour 1 and minute 0.
        _time.set(0, time % 60, (time / 60) % 24, 0, 0, 0);
        // %k pads single-digit hours with a space, which trim removes, so 485 becomes "8:05".
        return _time.format("%k:%M").trim();
    }

    // PROPERTIES OF A DAY AND A LESSON
    // Lesson name
    void setLesson(int day, int lesson, String lessonName) {
        // Example with day start 480, length 45 and breaks "10,...": lesson 1 gets 480 to 525, and
        // lesson 2 gets 525 plus 10, so 535 to 580.
        int startTime = getDefaultLessonStartTime(day, lesson);
        // A negative break could put the start before the previous end; this keeps the start at or
        // after it.
        if (lesson > 1)
            if (startTime < getLessonEndTime(day, lesson-1))
                startTime = getLessonEndTime(day, lesson-1);
        int endTime = startTime + getLessonLength();
        // Caps the end at 1439, the last minute of the day.
        if (endTime >= 24*60)
            endTime = 24*60 -1;
        setLesson(day, lesson, lessonName, startTime, endTime);
    }
    void setLesson(int day, int lesson, String lessonName, int startTime, int endTime) {
        try {
            store.put(key(R.string.PreferenceLessonNameForDayLesson)+Integer.toString(day)+"_"+Integer.toString(lesson), lessonName);
            // Both calls clamp against the neighbouring lessons, and the end clamp only applies
            // while the lesson is within the current count, which is raised only afterwards.
            setLessonStartTime(day, lesson, startTime);
            setLessonEndTime(day, lesson, endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Writing past the last lesson grows the day's count to this lesson; setLessonsOnDay saves
        // once, then the next line saves again.
        if (lesson > getLessonsOnDay(day)) setLessonsOnDay(day, lesson);
        applyToPersistentStorage();
    }
    String getLesson(int day, int lesson) {
        // Gives the fixed fallback text when the slot has no name.
        return store.optString(key(R.string.PreferenceLessonNameForDayLesson) + Integer.toString(day) + "_" + Integer.toString(lesson), "READ ERROR");
    }

    /**
     * Lesson n's default depends on lesson n-1's end, which is itself derived if missing, so a
     * first read of a late lesson walks back to lesson 1.
     */
    private int getDefaultLessonStartTime(int day, int lesson) {
        if (lesson > 1) {
            return getLessonEndTime(day, lesson -1)+getBreakLengthAfterLesson(lesson -1);
        } else {
            return getDayStartTime();
        }
    }
    private int getDefaultLessonEndTime(int day, int lesson) {
        return getLessonStartTime(day, lesson) + getLessonLength();
    }

    void setLessonStartTime(int day, int lesson, int time) {
        setLessonStartTime(day, lesson, time, false);
    }
    /**
     * Unless forced, the time is raised to the previous lesson's end; nothing is saved here.
     */
    void setLessonStartTime(int day, int lesson, int time, boolean force) {
        if (!force)
            if ((lesson > 1) && (time < getLessonEndTime(day, lesson-1)))
                time = getLessonEndTime(day, lesson-1);
        try {
            store.put(key(R.string.PreferenceLessonStartTimeForDayLesson)+Integer.toString(day)+"_"+Integer.toString(lesson), time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    void setLessonEndTime(int day, int lesson, int time) {
        setLessonEndTime(day, lesson, time, false);
    }
    void setLessonEndTime(int day, int lesson, int time, boolean force) {
        // Unless forced, the end is lowered to the next lesson's start, but only for lessons
        // before the last one.
        if (!force)
            if ((lesson < getLessonsOnDay(day)) && (time > getLessonStartTime(day, lesson +1)))
                time = getLessonStartTime(day, lesson +1);
        try {
            store.put(key(R.string.PreferenceLessonEndTimeForDayLesson)+Integer.toString(day)+"_"+Integer.toString(lesson), time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    int getLessonStartTime(int day, int lesson) {
        String field = key(R.string.PreferenceLessonStartTimeForDayLesson)+Integer.toString(day)+"_"+Integer.toString(lesson);
        // -1 marks a missing value, so a stored -1 is also recomputed.
        int value = store.optInt(field, -1);
        if (value == -1) {
            try {
                // The derived default is cached in the object but not written to storage until a
                // later save.
                store.put(field, getDefaultLessonStartTime(day, lesson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return getDefaultLessonStartTime(day, lesson);
        } else {
            return value;
        }
    }
    int getLessonEndTime(int day, int lesson) {
        String field = key(R.string.PreferenceLessonEndTimeForDayLesson)+Integer.toString(day)+"_"+Integer.toString(lesson);
        int value = store.optInt(field, -1);
        if (value == -1) {
            try {
                // As with start times, the default (start plus lesson length) is cached only in
                // memory.
                store.put(field, getDefaultLessonEndTime(day, lesson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return getDefaultLessonEndTime(day, lesson);
        } else {
            return value;
        }
    }

    // Subject, room, teacher, color and type
    void setSubject(int day, int lesson, String value) {
        // Writes the same key as the lesson name, so subject and lesson name are one value.
        try {
            store.put(key(R.string.PreferenceLessonNameForDayLesson)+Integer.toString(day)+"_"+Integer.toString(lesson), value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For a slot past the count, setLesson writes the name again, gives the slot default times
        // and grows the count.
        if (lesson > getLessonsOnDay(day)) {
            setLesson(day, lesson, value);
        }
        applyToPersistentStorage();
    }
    void setRoom(int day, int lesson, String value) {
        setProperty(day, lesson, key(R.string.PreferenceRoomForDayLesson), value);
    }
    String getRoom(int day, int lesson) {
        return getProperty(day, lesson, key(R.string.PreferenceRoomForDayLesson));
    }
    void setTeacher(int day, int lesson, String value) {
        setProperty(day, lesson, key(R.string.PreferenceTeacherForDayLesson), value);
    }
    String getTeacher(int day, int lesson) {
        return getProperty(day, lesson, key(R.string.PreferenceTeacherForDayLesson));
    }
    void setColor(int day, int lesson, String value) {
        setProperty(day, lesson, key(R.string.PreferenceColorForDayLesson), value);
    }
    String getColor(int day, int lesson) {
        return getProperty(day, lesson, key(R.string.PreferenceColorForDayLesson));
    }
    void setType(int day, int lesson, String value) {
        setProperty(day, lesson, key(R.string.PreferenceTypeForDayLesson), value);
    }
    String getType(int day, int lesson) {
        return getProperty(day, lesson, key(R.string.PreferenceTypeForDayLesson));
    }

    void setProperty(int day, int lesson, String key, String value) {
        try {
            store.put(key+Integer.toString(day)+"_"+Integer.toString(lesson), value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For a slot past the count, the slot is created with an empty name and default times
        // before saving.
        if (lesson > getLessonsOnDay(day)) {
            setLesson(day, lesson, "");
        }
        applyToPersistentStorage();
    }
    String getProperty(int day, int lesson, String key) {
        // Missing properties read as an empty string.
        return store.optString(key+Integer.toString(day)+"_"+Integer.toString(lesson), "");
    }

    // TIMETABLE PROPERTIES
    // Lessons on day
    void setLessonsOnDay(int day, int amount) {
        // Runs only when shrinking and removes just the name and room of the dropped slots; their
        // times, type, teacher and color stay in the object, so a slot created again there later
        // reads the old times instead of fresh defaults.
        for (int i=amount+1; i <= getLessonsOnDay(day); i++) { // Not checking if exists, I guess it'll be ok
            store.remove(key(R.string.PreferenceLessonNameForDayLesson)+Integer.toString(day)+"_"+Integer.toString(i));
            store.remove(key(R.string.PreferenceRoomForDayLesson)+Integer.toString(day)+"_"+Integer.toString(i));
        }
        // The count is changed only after the loop, so the loop bound above still reads the old
        // count.
        try {
            store.put(key(R.string.PreferenceLessonsOnDay)+Integer.toString(day), amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyToPersistentStorage();
    }
    int getLessonsOnDay(int day) {
        return store.optInt(key(R.string.PreferenceLessonsOnDay) + Integer.toString(day), 0);
    }
    int getMaxLessons() {
        int max = 0;
        // Covers days 1 to 7, with Monday as 1 and Sunday as 7, as in getStatusJson.
        for (int i=1; i<=7; i++) {
            if (getLessonsOnDay(i) > max)
                max = getLessonsOnDay(i);
        }
        return max;
    }
    int getEntireLessonCount() {
        int amount = 0;
        for (int i=1; i<=7; i++)
            amount += getLessonsOnDay(i);
        return amount;
    }
    // Lesson length
    void setLessonLength(int length) {
        try {
            store.put(key(R.string.PreferenceLessonLength), length);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyToPersistentStorage();
    }
    int getLessonLength() {
        // Reads 0 when unset, so derived end times would equal the start.
        return store.optInt(key(R.string.PreferenceLessonLength), 0);
    }
    // Day start time
    void setDayStartTime(int time) {
        try {
            store.put(key(R.string.PreferenceDayStartTime), time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyToPersistentStorage();
    }
    int getDayStartTime() {
        return store.optInt(key(R.string.PreferenceDayStartTime), 0);
    }
    // Break length
    void setBreaksString(String lengths) {
        try {
            store.put(key(R.string.PreferenceBreakLengths), lengths);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        applyToPersistentStorage();
    }
    /**
     * The break string is comma-separated, one entry per lesson gap; lesson must be at least 1.
     */
    int getBreakLengthAfterLesson(int lesson) {
        String breakString = store.optString(key(R.string.PreferenceBreakLengths), "READ ERROR");
        String[] parts = breakString.split(",");
        // Example with "10,15,5": lesson 2 gives 15 and lesson 4 gives 0 because there is no
        // fourth part.
        if (parts.length < lesson) return 0;
        try {
            // An entry that does not parse, including one with spaces around it, counts as a break
            // of 0.
            return Integer.parseInt(parts[lesson-1]); // - 1 OK
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    String getBreakLengths() {
        return store.optString(key(R.string.PreferenceBreakLengths), "READ ERROR");
    }
    String getHoursStringForLesson(int day, int lesson) {
        // Example: stored 535 and 580 give "8:55 - 9:40".
        return minutesToTime(getLessonStartTime(day, lesson))+" - "+minutesToTime(getLessonEndTime(day, lesson));
    }

    // STATUS TO JSON
    String getStatusJson() {
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        // timeCorrection is in seconds, so it is scaled to milliseconds before being added.
        today.set(today.toMillis(false)+timeCorrection * 1000);
        int timeMinutes = today.hour *60 + today.minute;
        int timeSeconds = today.second;
        int nextSeconds = 0;
        int weekday = today.weekDay;
        // Time numbers Sunday as 0; it is moved to 7 so days run 1 to 7 from Monday.
        if (weekday == 0) weekday = 7;
        JSONObject object = new JSONObject();
        try {
            object.put( "time", today.format("%H:%M:%S") );
            if (getLessonsOnDay(weekday) > 0) {
                int currentLesson = 0;
                boolean inLesson = false;
                // Finds the last lesson that has already started and whether the time is still
                // before its end; lessons are taken to start in ascending order, so the first
                // later start ends the search.
                for (int i = 1; i <= getLessonsOnDay(weekday); i++) {
                    int start = getLessonStartTime(weekday, i);
                    int stop = getLessonEndTime(weekday, i);
                    if (timeMinutes >= start) {
                        currentLesson = i;
                        if (timeMinutes < stop) {
                            inLesson = true;
                        } else
                            inLesson = false;
                    } else {
                        break;
                    }
                }
                // Whole minutes to the current lesson's end, or to the next lesson's start during
                // a break or before the first lesson; it stays 0 after the last lesson.
                int time = 0;
                if (inLesson)
                    time = getLessonEndTime(weekday, currentLesson) - timeMinutes;
                else {
                    if (currentLesson < getLessonsOnDay(weekday))
                        time = getLessonStartTime(weekday, currentLesson+1) - timeMinutes;
                }
                // Count down to the next full minute
                if (timeSeconds > 0) {
                    // Splits the rest into whole minutes and seconds: at 9:12:20 (552 minutes, 20
                    // seconds) with the lesson ending at 580, time goes from 28 to 27 and
                    // nextSeconds is 40, that is 27:40 left.
                    time--;
                    nextSeconds = 60 - timeSeconds;
                }
                if (currentLesson > 0) {
                    // Past the end of the last lesson; the gap is given in seconds.
                    if ( (currentLesson == getLessonsOnDay(weekday)) && (!inLesson)) {
                        object.put("lessonsProgress", "after");
                        // The long cast widens the subtraction, so with the last end at 580 and
                        // the clock at 9:45:10 this gives 34860 minus 34800 plus 10, that is 310.
                        object.put("lessonsFinishedAgo", (long) (timeMinutes*60) - getLessonEndTime(weekday, getLessonsOnDay(weekday))*60 + timeSeconds);
                    }
                    else {
                        object.put("lessonsProgress", "in");
                        object.put("currentLesson", currentLesson);
                        object.put("lessonName", getLesson(weekday, currentLesson));
                        object.put("lessonLocation", getRoom(weekday, currentLesson));
                        object.put("lessonType", getType(weekday, currentLesson));
                        object.put("lessonTeacher",getTeacher(weekday, currentLesson));
                        object.put("lessonColor",getColor(weekday, currentLesson));
                        if (currentLesson < getLessonsOnDay(weekday)) {
                            object.put("nextLessonName", getLesson(weekday, currentLesson+1));
                            object.put("nextLessonRoom", getRoom(weekday, currentLesson+1));
                        } else {
                            object.put("thisIsLastLesson", "true");
                        }
                        if (inLesson) {
                            object.put("lessonOrBreak", "lesson");
                        } else {
                            object.put("lessonOrBreak", "break");
                        }
                        if (inLesson) {
                            // Seconds elapsed in the lesson: for 535 to 580 at 9:12:20 it is 2700
                            // minus 1620 minus 40, that is 1040, which is 17:20.
                            object.put("lessonProgress", (getLessonEndTime(weekday, currentLesson) - getLessonStartTime(weekday, currentLesson))*60 - time*60 - nextSeconds);
                            object.put("lessonProgressMax", (getLessonEndTime(weekday, currentLesson) - getLessonStartTime(weekday, currentLesson))*60);
                        } else {
                            // The same measure over the break between this lesson's end and the
                            // next one's start.
                            object.put("lessonProgress", (getLessonStartTime(weekday, currentLesson+1) - getLessonEndTime(weekday, currentLesson))*60 - time*60 - nextSeconds);
                            object.put("lessonProgressMax", (getLessonStartTime(weekday, currentLesson+1) - getLessonEndTime(weekday, currentLesson))*60);
                        }
                        object.put("nextInMinutes", time);
                        object.put("nextInSeconds", nextSeconds);
                    }
                } else {
                    // No lesson has started yet, so the countdown targets lesson 1.
                    object.put("lessonsProgress", "before");
                    object.put("nextLessonName", getLesson(weekday, 1));
                    object.put("nextLessonRoom", getRoom(weekday, 1));
                    object.put("nextInMinutes", time);
                    object.put("nextInSeconds", nextSeconds);
                }
            } else {
                object.put("lessonsProgress", "none");
            }
            // Indented output with four spaces; any JSON error gives "{}".
            return object.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    // TRANSLATION TO FILE
    String toJSON() {
        // Compact form of the whole object, the same data the constructor and loadJSON parse.
        return store.toString();
    }
    void loadJSON(String contents) {
        try {
            // The current name is kept across the load and set again, which also saves the loaded
            // data under it.
            String temp = getName();
            // If parsing throws, store is left unchanged and nothing is saved.
            store = new JSONObject(contents);
            Log.v("MELBEVIA_LOG","Loading: "+contents);
            Log.v("MELBEVIA_LOG","Loaded: "+getName());
            setName(temp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    void applyToPersistentStorage() {
        // Hands this engine and its current name to the manager for saving.
        mManager.saveTimetable(this, getName());
    }

    // LESSON MANIPULATION
    public void swapLessons(int day, int lesson, int with) {
        // All ten values are read before any write, since each write overwrites one of the two
        // slots.
        String original_name = getLesson(day, lesson);
        String swapping_name = getLesson(day, with);
        String original_room = getRoom(day, lesson);
        String swapping_room = getRoom(day, with);
        String original_type = getType(day, lesson);
        String swapping_type = getType(day, with);
        String original_teacher = getTeacher(day, lesson);
        String swapping_teacher = getTeacher(day, with);
        String original_color = getColor(day, lesson);
        String swapping_color = getColor(day, with);
        Log.v("MELBEVIA_LOG", "Swapping "+original_name+" with "+swapping_name);
        // Each slot keeps its own times, so times are not swapped. Every setter saves on its own.
        setLesson(day, lesson, swapping_name, getLessonStartTime(day, lesson), getLessonEndTime(day, lesson));
        setLesson(day, with, original_name, getLessonStartTime(day, with), getLessonEndTime(day, with));
        setRoom(day, lesson, swapping_room);
        setRoom(day, with, original_room);
        setType(day, lesson, swapping_type);
        setType(day, with, original_type);
        setTeacher(day, lesson, swapping_teacher);
        setTeacher(day, with, original_teacher);
        setColor(day, lesson, swapping_color);
        setColor(day, with, original_color);
    }
    /**
     * Copies every field of one slot onto another; the source slot is not cleared.
     */
    private void moveLesson(int day, int lesson, int to) {
        String name = getLesson(day, lesson);
        String room = getRoom(day, lesson);
        int startTime = getLessonStartTime(day, lesson);
        int endTime = getLessonEndTime(day, lesson);
        String type = getType(day, lesson);
        String teacher = getTeacher(day, lesson);
        String color = getColor(day, lesson);
        // setLesson first gives the target derived times and may grow the count; the forced calls
        // below then put back the exact source times without clamping.
        setLesson(day, to, name);
        setRoom(day, to, room);
        setLessonStartTime(day, to, startTime, true);
        setLessonEndTime(day, to, endTime, true);
        setType(day, to, type);
        setTeacher(day, to, teacher);
        setColor(day, to, color);
    }
    public void insertLesson(int day, int lesson) {
        Log.v("MELBEVIA_LOG", "Called: insertLesson("+day+", "+lesson+")");
        // Count before the insertion, used both for the empty new slot at the end and for the
        // shift range.
        int lessons = getLessonsOnDay(day);
        setLesson(day, lessons+1, "NEW SPACE LESSON"); // increments getLessonsOnDay
        // Shifts from the top down so each slot is copied before it is overwritten; for an append
        // (lesson equal to lessons plus 1) the loop does not run.
        for (int i=lessons; i>=lesson; i--) {
            moveLesson(day, i, i+1);
        }
        // Clears the opened slot; setLesson gives it derived times clamped to the next lesson's
        // start.
        setLesson(day, lesson, "");
        setRoom(day, lesson, "");
        setType(day, lesson, "");
        setTeacher(day, lesson, "");
        setColor(day, lesson, "");
        // When inserting between lessons, the new slot fills the gap: with lessons at 480 to 525
        // and 535 to 580, inserting at 2 moves the old lesson 2 to 3 and gives the new lesson 2
        // the span 525 to 535.
        if (lesson != lessons+1) {
            Log.v("MELBEVIA_LOG", "Middle insertion");
            if (lesson > 1) {
                setLessonStartTime(day, lesson, getLessonEndTime(day, lesson-1), true);
            } else {
                setLessonStartTime(day, lesson, getDefaultLessonStartTime(day, lesson));
            }
            // Forced, so the end is exactly the start of the lesson that was shifted up.
            setLessonEndTime(day, lesson, getLessonStartTime(day, lesson+1), true);
        }
        applyToPersistentStorage();
    }
    public void deleteLesson(int day, int lesson) {
        Log.v("MELBEVIA_LOG", "Called: deleteLesson("+day+", "+lesson+")");
        int lessons = getLessonsOnDay(day);
        // Shifts downward from the slot after the deleted one, each moved lesson keeping its own
        // start and end times, so later lessons keep their clock times.
        for (int i=lesson+1; i<=lessons; i++)
            moveLesson(day, i, i - 1);
        // Shrinking drops the name and room of the old last slot, which has already been copied
        // down.
        setLessonsOnDay(day, lessons - 1);
        applyToPersistentStorage();
    }
}
