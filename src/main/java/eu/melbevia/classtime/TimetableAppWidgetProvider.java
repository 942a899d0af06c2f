/*
 * Drives the timetable widget's refresh schedule and opens the main screen when a list item is
 * tapped. Each onUpdate triggers one refresh through a 10 ms one-shot alarm and starts a repeating
 * one-minute alarm, both firing TimetableAppWidgetAlarmManagerBroadcastReceiver. onDisabled
 * cancels the repeating alarm.
 */
package eu.melbevia.classtime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class TimetableAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The "click" action comes from the list's pending intent template; NEW_TASK is needed to
        // start an activity from a receiver context. All broadcasts then go to super, which
        // dispatches onUpdate, onEnabled and onDisabled.
        if (intent.getAction().equals("click")) {
            Intent mainActivity = new Intent(context, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivity);
        }
        super.onReceive(context, intent);
    }

    private void updateNow(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 keeps this alarm apart from the minute alarm that nextUpdate sets with
        // request code 0, so that one does not replace it; onDisabled cancels the minute alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, TimetableAppWidgetAlarmManagerBroadcastReceiver.class), 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10, alarmIntent); // Next update in 10ms
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateNow(context);
        nextUpdate(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    private void nextUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TimetableAppWidgetAlarmManagerBroadcastReceiver.class), 0);
        // ELAPSED_REALTIME does not wake the device. The alarm first fires one minute from now and
        // then every 60000 ms, and each call replaces the alarm for the same PendingIntent instead
        // of adding another.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000*60,
                1000*60,
                alarmIntent);
    }

    @Override
    public void onDisabled(Context context) {
        // Request code 0 and an equal intent match the PendingIntent from nextUpdate, so cancel
        // removes that alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TimetableAppWidgetAlarmManagerBroadcastReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        super.onDisabled(context);
    }
}
