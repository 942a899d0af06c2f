/*
 * Rebuilds the light summary home-screen widget whenever its broadcast arrives, reading the
 * current timetable status as JSON from the application's timetable manager. onReceive picks a
 * layout by the "lessonsProgress" value ("in", "none", "before" or "after"), fills the texts and
 * shows or hides the left, progress, percentage and next views. It then pushes the result to every
 * instance of SummaryAppWidgetLightProvider. niceTime turns a minute count into the
 * hours-and-minutes text used by the "in" and "before" cases. A JSON error skips the push, so the
 * widget keeps its previous content.
 */
package eu.melbevia.classtime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryAppWidgetLightAlarmManagerBroadcastReceiver extends BroadcastReceiver {
    public SummaryAppWidgetLightAlarmManagerBroadcastReceiver(){}

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Each matched branch below sets the visibility of all four optional views itself, so what
        // is shown depends only on the current status.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.summary_appwidget_light_remoteviews);
        Intent intentMain = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intentMain);
        // Tapping anywhere on the main layout opens MainActivity through a back stack; request
        // code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every tick.
        PendingIntent pendingMain = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.mainLayout,pendingMain);

        try {
            // getString on "lessonsProgress" throws JSONException when the key is missing, which
            // jumps past updateAppWidget; the other keys mostly use opt* with defaults.
            final JSONObject status = new JSONObject(((ClassTimeApplication)context.getApplicationContext()).getTimetableManager().getTimetable().getStatusJson());
            if (status.getString("lessonsProgress").equals("in")) {
                if (status.optString("lessonOrBreak").equals("lesson")) {
                    // A missing lesson name shows the literal "NOT SET".
                    views.setTextViewText(R.id.lessonTextView, status.optString("lessonName", "NOT SET"));
                } else {
                    views.setTextViewText(R.id.lessonTextView, context.getString(R.string.Break));
                }
                // Left:
                String left = niceTime(Integer.parseInt(status.optString("nextInMinutes", "0")), context) + " " + context.getString(R.string.leftToEnd);
                // Next:
                String next;
                // Integer arithmetic truncates: progress 30 of max 45 gives 3000 / 45 = 66, shown
                // as "66% — ".
                int percentage = status.optInt("lessonProgress", 0) * 100 / status.optInt("lessonProgressMax", 1);
                String percentageText = percentage + "% \u2014 ";
                // The flag is compared as text, so only the exact string "false", or a missing
                // key, means more lessons follow.
                if (status.optString("thisIsLastLesson", "false").equals("false")) {
                    next = context.getString(R.string.NextLesson) + " " + status.optString("nextLessonName", "NOT SET");
                    String nextRoom = status.optString("nextLessonRoom", "NOT SET");
                    // The room suffix is added only for a non-empty string; a missing key yields
                    // "NOT SET", which is appended.
                    if (!nextRoom.isEmpty()) {
                        next += " " + context.getString(R.string.InRoom) + " " + nextRoom;
                    }
                } else {
                    next = context.getString(R.string.NextLesson) + " " + context.getString(R.string.LessonsFinished);
                }
                views.setViewVisibility(R.id.leftTextView, View.VISIBLE);
                views.setViewVisibility(R.id.progressBar, View.VISIBLE);
                views.setViewVisibility(R.id.percentageTextView, View.VISIBLE);
                views.setViewVisibility(R.id.nextTextView, View.VISIBLE);
                views.setTextViewText(R.id.leftTextView, left);
                // The bar gets the raw progress and max, while the percentage text shows the
                // truncated ratio.
                views.setProgressBar(R.id.progressBar, status.optInt("lessonProgressMax", 0), status.optInt("lessonProgress", 0), false);
                views.setTextViewText(R.id.percentageTextView, percentageText);
                views.setTextViewText(R.id.nextTextView, next);
            } else if (status.getString("lessonsProgress").equals("none")) {
                // Only Saturday and Sunday count as weekend; any other lesson-free day shows the
                // no-lessons text.
                Time now = new Time(Time.getCurrentTimezone());
                now.setToNow();
                if (now.weekDay == Time.SATURDAY || now.weekDay == Time.SUNDAY) {
                    views.setTextViewText(R.id.lessonTextView, context.getString(R.string.Weekend));
                } else {
                    views.setTextViewText(R.id.lessonTextView, context.getString(R.string.NoLessonsToday));
                }
                views.setViewVisibility(R.id.leftTextView, View.GONE);
                views.setViewVisibility(R.id.progressBar, View.GONE);
                views.setViewVisibility(R.id.percentageTextView, View.GONE);
                views.setViewVisibility(R.id.nextTextView, View.GONE);
            } else if (status.getString("lessonsProgress").equals("before")) {
                // Same minute formatting as the "in" case, here counting down to the first lesson.
                String left = niceTime(Integer.parseInt(status.optString("nextInMinutes", "0")), context) + " " + context.getString(R.string.ToFirst);
                String next = context.getString(R.string.FirstLesson) + " " + status.optString("nextLessonName", "NOT SET");
                String nextRoom = status.optString("nextLessonRoom", "NOT SET");
                if (!nextRoom.isEmpty()) {
                    next += " " + context.getString(R.string.InRoom) + " " + nextRoom;
                }
                views.setTextViewText(R.id.lessonTextView, context.getString(R.string.BeforeLessons));
                views.setViewVisibility(R.id.leftTextView, View.VISIBLE);
                views.setTextViewText(R.id.leftTextView, left);
                views.setViewVisibility(R.id.progressBar, View.GONE);
                views.setViewVisibility(R.id.percentageTextView, View.GONE);
                views.setViewVisibility(R.id.nextTextView, View.VISIBLE);
                views.setTextViewText(R.id.nextTextView, next);
            } else if (status.getString("lessonsProgress").equals("after")) {
                Time now = new Time();
                now.setToNow();
                // lessonsFinishedAgo is in seconds and required, so a missing key skips the
                // update; 150 gives minutesAgo 2 and the minutes text, while 45 gives 0 minutes
                // and falls to the seconds text "45".
                long secondsAgo = status.getLong("lessonsFinishedAgo");
                long minutesAgo = secondsAgo / 60;
                if (minutesAgo > 0) {
                    views.setTextViewText(R.id.leftTextView, minutesAgo + " " + context.getString(R.string.MinutesAgo));
                } else {
                    views.setTextViewText(R.id.leftTextView, secondsAgo % 60 + " " + context.getString(R.string.SecondsAgo));
                }
                views.setViewVisibility(R.id.leftTextView, View.VISIBLE);
                views.setTextViewText(R.id.lessonTextView, context.getString(R.string.LessonsFinished));
                views.setViewVisibility(R.id.progressBar, View.GONE);
                views.setViewVisibility(R.id.percentageTextView, View.GONE);
                views.setViewVisibility(R.id.nextTextView, View.GONE);
            }
            // Updates every light widget instance at once rather than specific ids; this also runs
            // for an unrecognised lessonsProgress value, which changed only the click intent.
            ComponentName thisWidget = new ComponentName(context, SummaryAppWidgetLightProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(thisWidget, views);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below 60 returns plain minutes; otherwise splits into whole hours and the remainder,
     * dropping a zero remainder: 45 gives "45 minutes", 120 gives "2 h", 135 gives "2 h 15
     * minutes", using the localized unit strings.
     */
    String niceTime(int timeInMinutes, Context context) {
        if (timeInMinutes < 60) {
            return timeInMinutes + " " + context.getString(R.string.minutes);
        }
        else {
            int hours = timeInMinutes / 60;
            int minutes = timeInMinutes - hours * 60;
            if (minutes > 0) {
                return hours + " " + context.getString(R.string.hoursAbbreviation) + " " + minutes + " " + context.getString(R.string.minutes);
            }
            return hours + " " + context.getString(R.string.hoursAbbreviation);
        }
    }
}
