/*
 * Periodic WorkManager job that decides whether the permanent notification should be showing and,
 * if so, starts BackgroundService. doWork reads the notification preferences and the current
 * timetable status JSON from the application's timetable manager. The job reports success whatever
 * the outcome, so it keeps running on schedule.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundServiceStarter extends Worker {

    private Context context;

    public BackgroundServiceStarter(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.context = context;
    }

    @Override
    public Result doWork() {
        if (shouldShowNotification(context)) {
            start(context);
        }
        return Result.success();
    }

    private void start(Context context) {
        Intent startService = new Intent(context, BackgroundService.class);

        // From API 26 on, background code has to start a service through startForegroundService,
        // and that service must then put itself in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startService);
        } else {
            context.startService(startService);
        }
    }

    /**
     * Check if the permanent notification should be displayed right now.
     * @param context context
     * @return should be displayed
     */
    private boolean shouldShowNotification(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.PreferencesFileKey),
                Context.MODE_PRIVATE);
        // Year plus day-of-year, compared with the stored force-finish date, so a stored value
        // only suppresses the notification on that same calendar day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:D", Locale.US);
        try {
            // The notification counts as enabled when the preference has never been set.
            if (sharedPreferences.getBoolean(context.getString(R.string.PreferencePermanentNotificationEnabled), true) == true) {
                ClassTimeApplication app = (ClassTimeApplication) context.getApplicationContext();
                TimetableEngine timetableEngine = app.getTimetableManager().getTimetable();
                JSONObject statusObject = new JSONObject(timetableEngine.getStatusJson());
                String today = sdf.format(new Date());
                // A force-finish date equal to today hides the notification for the rest of the
                // day, whatever the lesson status; the empty default never matches.
                if (sharedPreferences.getString(context.getString(R.string.PreferenceForceLessonFinishDate), "").equals(today)) {
                    return false;
                } else {
                    if (statusObject.getString("lessonsProgress").equals("in")) {
                        return true;
                    } else if (statusObject.getString("lessonsProgress").equals("before")) {
                        // Before lessons, it shows when the next lesson is fewer minutes away than
                        // the threshold (default 60); a missing nextInMinutes counts as 0, so it
                        // shows.
                        if (Integer.parseInt(statusObject.optString("nextInMinutes", "0")) < sharedPreferences.getInt(context.getString(R.string.PreferencePermanentNotificationShowMinutesBeforeLessons), 60)) {
                            return true;
                        }
                    } else if (statusObject.getString("lessonsProgress").equals("after")) {
                        // After lessons, the threshold in minutes (default 15) is multiplied by
                        // 60, so lessonsFinishedAgo is compared as seconds; for example, 15
                        // minutes gives 900.
                        if (statusObject.getLong("lessonsFinishedAgo") < sharedPreferences.getInt(context.getString(R.string.PreferencePermanentNotificationEndMinutesAfterLessons), 15) * 60) {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
        // Any other status, a disabled preference or a JSON error in the status ends here with
        // false.
        return false;
    }
}
