/*
 * Rebuilds the summary home-screen widget each time a broadcast arrives and pushes it to every
 * instance of SummaryAppWidgetProvider. The current timetable's status JSON is read from the
 * application's TimetableManager, and its "lessonsProgress" value ("in", "before", "after" or
 * "none") chooses the texts and which of the four detail rows are visible. Tapping the widget
 * opens MainActivity through a task stack. If the status cannot be parsed or has no
 * "lessonsProgress", nothing is pushed; any other value pushes the layout with only the click
 * intent set.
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

public class SummaryAppWidgetAlarmManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The RemoteViews starts from the layout defaults on every broadcast, so each branch below
        // sets the visibility of all four rows itself.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.summary_appwidget_remoteviews);

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(mainActivityIntent);
        // FLAG_UPDATE_CURRENT lets repeated broadcasts reuse the same pending intent under request
        // code 0.
        PendingIntent mainActivityPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.mainLayout, mainActivityPendingIntent);
        
        TimetableEngine timetableEngine = ((ClassTimeApplication) context.getApplicationContext()).getTimetableManager().getTimetable();
        String statusJsonString = timetableEngine.getStatusJson();
        try {
            JSONObject statusJson = new JSONObject(statusJsonString);

            // getString throws when "lessonsProgress" is missing, which ends the update in the
            // catch block below.
            if (statusJson.getString("lessonsProgress").equals("in")) {
                if (statusJson.optString("lessonOrBreak").equals("lesson")) {
                    remoteViews.setTextViewText(R.id.lessonTextView, statusJson.optString("lessonName", "NOT SET"));
                }
                else {
                    remoteViews.setTextViewText(R.id.lessonTextView, context.getString(R.string.Break));
                }
                // nextInMinutes is read as a string and parsed, with a missing value treated as 0.
                // The percentage uses integer division: progress 30 of 45 gives 3000 / 45 = 66,
                // shown as "66% — ", and a missing max defaults to 1.
                String leftTextViewText = niceTime(Integer.parseInt(statusJson.optString("nextInMinutes", "0")), context) + " " + context.getString(R.string.leftToEnd);
                String percentageTextViewText = statusJson.optInt("lessonProgress", 0) * 100 / statusJson.optInt("lessonProgressMax", 1) + "% — ";
                String nextTextViewText;
                // The last-lesson flag is compared as text, so a missing flag counts as not the
                // last lesson. The room is appended only when non-empty, and a missing room shows
                // "NOT SET".
                if (statusJson.optString("thisIsLastLesson", "false").equals("false")) {
                    nextTextViewText = context.getString(R.string.NextLesson) + " " + statusJson.optString("nextLessonName", "NOT SET");
                    String nextInRoomText = statusJson.optString("nextLessonRoom", "NOT SET");
                    if (!nextInRoomText.isEmpty()) {
                        nextTextViewText += " " + context.getString(R.string.InRoom) + " " + nextInRoomText; 
                    }
                }
                else {
                    nextTextViewText = context.getString(R.string.NextLesson) + " " + context.getString(R.string.LessonsFinished);
                }
                remoteViews.setViewVisibility(R.id.leftTextView, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.percentageTextView, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.nextTextView, View.VISIBLE);
                remoteViews.setTextViewText(R.id.leftTextView, leftTextViewText);
                // The bar uses the status's max and current progress and is determinate.
                remoteViews.setProgressBar(R.id.progressBar, statusJson.optInt("lessonProgressMax", 0), statusJson.optInt("lessonProgress", 0), false);
                remoteViews.setTextViewText(R.id.percentageTextView, percentageTextViewText);
                remoteViews.setTextViewText(R.id.nextTextView, nextTextViewText);
            }
            else if (statusJson.getString("lessonsProgress").equals("none")) {
                Time now = new Time(Time.getCurrentTimezone());
                now.setToNow();
                // With no lessons, the device's local weekday chooses between the weekend text and
                // the no-lessons text.
                if (now.weekDay == Time.SATURDAY || now.weekDay == Time.SUNDAY) {
                    remoteViews.setTextViewText(R.id.lessonTextView, context.getString(R.string.Weekend));
                }
                else {
                    remoteViews.setTextViewText(R.id.lessonTextView, context.getString(R.string.NoLessonsToday));
                }
                remoteViews.setViewVisibility(R.id.leftTextView, View.GONE);
                remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
                remoteViews.setViewVisibility(R.id.percentageTextView, View.GONE);
                remoteViews.setViewVisibility(R.id.nextTextView, View.GONE);
            }
            else if (statusJson.getString("lessonsProgress").equals("before")) {
                String timeLeftTextViewText = niceTime(Integer.parseInt(statusJson.optString("nextInMinutes", "0")), context) + " " + context.getString(R.string.ToFirst);
                String nextTextViewText = context.getString(R.string.FirstLesson) + " " + statusJson.optString("nextLessonName", "NOT SET");
                String nextInRoomText = statusJson.optString("nextLessonRoom", "NOT SET");
                if (!nextInRoomText.isEmpty()) {
                    nextTextViewText += " " + context.getString(R.string.InRoom) + " " + nextInRoomText;
                }
                remoteViews.setTextViewText(R.id.lessonTextView, context.getString(R.string.BeforeLessons));
                remoteViews.setViewVisibility(R.id.leftTextView, View.VISIBLE);
                remoteViews.setTextViewText(R.id.leftTextView, timeLeftTextViewText);
                remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
                remoteViews.setViewVisibility(R.id.percentageTextView, View.GONE);
                remoteViews.setViewVisibility(R.id.nextTextView, View.VISIBLE);
                remoteViews.setTextViewText(R.id.nextTextView, nextTextViewText);
            }
            else if (statusJson.getString("lessonsProgress").equals("after")) {
                Time now = new Time();
                now.setToNow();
                // lessonsFinishedAgo is in seconds: 150 shows "2" minutes ago, while 45 gives 0
                // minutes and shows "45" seconds ago, since % 60 leaves values from 0 to 59
                // unchanged.
                long finishedAgoSeconds = statusJson.getLong("lessonsFinishedAgo");
                long finishedAgoMinutes = finishedAgoSeconds / 60;
                if (finishedAgoMinutes > 0)
                    remoteViews.setTextViewText(R.id.leftTextView, finishedAgoMinutes + " " + context.getString(R.string.MinutesAgo));
                else
                    remoteViews.setTextViewText(R.id.leftTextView, finishedAgoSeconds % 60 + " " + context.getString(R.string.SecondsAgo));
                remoteViews.setViewVisibility(R.id.leftTextView, View.VISIBLE);
                remoteViews.setTextViewText(R.id.lessonTextView, context.getString(R.string.LessonsFinished));
                remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
                remoteViews.setViewVisibility(R.id.percentageTextView, View.GONE);
                remoteViews.setViewVisibility(R.id.nextTextView, View.GONE);
            }

            ComponentName summaryAppWidgetProvider = new ComponentName(context, SummaryAppWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The same views are applied to every widget of the provider.
            appWidgetManager.updateAppWidget(summaryAppWidgetProvider, remoteViews);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a minute count: under 60 prints only minutes, otherwise hours and the remaining
     * minutes, dropping the minutes when they are zero. For example 135 gives 2 h 15 min and 120
     * gives 2 h, with the units taken from string resources.
     */
    String niceTime(int minutes, Context context) {
        if (minutes < 60) {
            return minutes + " " + context.getString(R.string.minutes);
        }
        else {
            int hours = minutes / 60;
            minutes -= hours * 60;
            if (minutes > 0) return hours + " " + context.getString(R.string.hoursAbbreviation) + " " + minutes + " " + context.getString(R.string.minutes);
            else return hours + " " + context.getString(R.string.hoursAbbreviation);
        }
    }

}
