/*
 * Schedules a repeating one-minute broadcast to SummaryAppWidgetAlarmManagerBroadcastReceiver for
 * the summary widget, the same way the light provider does for its receiver. Both onUpdate and
 * onEnabled go through nextUpdate, and onDisabled removes the alarm once no instance remains.
 */
package eu.melbevia.classtime;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class SummaryAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        nextUpdate(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        nextUpdate(context);
    }

    @SuppressLint("NewApi")
    private void nextUpdate(final Context context) {
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiver = new Intent(context, SummaryAppWidgetAlarmManagerBroadcastReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, alarmReceiver, 0);
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60000, 60000, alarmIntent);
    }

    @Override
    public void onDisabled(Context context) {
        // Rebuilt with the same target class and request code as in nextUpdate so the resulting
        // PendingIntent matches the scheduled one and cancel removes it.
        Intent intent = new Intent(context, SummaryAppWidgetAlarmManagerBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        super.onDisabled(context);
    }
}
