/*
 * Keeps an ongoing watch notification up to date with the current lesson or break and the minutes
 * until the next change, driven by alarms. The first start does one-time setup: it loads
 * preferences and the timetable engine, gets the system services, runs the first tick and
 * registers a local receiver. Later starts that carry the tick action just run notificationTick
 * again. Each tick may apply a queued next-week timetable, lets sendNotification set
 * updateInSeconds and the silence flag from the engine's status JSON, and then arms the next alarm
 * from those two fields. The service also holds the billing client that bound activities reach
 * through LocalBinder.
 */
package eu.melbevia.classtime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.BillingProcessor;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service {

    /**
     * Binding returns the running service instance itself, so it only serves callers in the same
     * process.
     */
    private final IBinder binder = new LocalBinder();
    AlarmManager alarmManager;
    NotificationManager notificationManager;
    final int NOTIFICATION_ID = 1;
    private SharedPreferences sharedPreferences;
    /**
     * Minutes value last shown in the notification. sendNotification rebuilds the notification
     * only when the engine's nextInMinutes differs from it, and a timetable update resets it to ""
     * to force a rebuild.
     */
    private String lastMinutes = "";
    private final boolean vibrate = false;
    /**
     * True while there is nothing to show or notifications are disabled. notificationTick then
     * cancels the notification and polls every 60 seconds instead of following updateInSeconds.
     * Only posting a notification sets it back to false.
     */
    private boolean silence = false;
    /**
     * Values of the "Action" extra. A start request without the extra reads as ACTION_NONE.
     */
    private final int ACTION_NONE = 0;
    private final int ACTION_NOTIFICATION_TICK = 1;
    TimetableEngineReadOnly timetableEngine;
    /**
     * Seconds until the next tick, written only by scheduleUpdate and read by notificationTick
     * right after sendNotification returns. It stays 0 until a status has been read.
     */
    private int updateInSeconds;
    /**
     * Static so it holds across starts in the process. onStartCommand uses it to choose between
     * full setup and handling a tick, and onDestroy clears it so that a new instance sets up again.
     */
    public static boolean running;
    private MessageReceiver messageReceiver;
    /**
     * Switched by the WF1 and WF0 messages and read only while building a notification, so a
     * change shows up at the next rebuild.
     */
    boolean maxPriority = true;

    /**
     * The store's billing client; PurchaseActivity reaches it through the binder.
     */
    BillingProcessor billingProcessor;

    public BackgroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        billingProcessor = new BillingProcessor();
    }

    /**
     * Records each item the store reports as owned, so the rest of the app can check it offline.
     */
    void onPurchaseHistoryRestored() {
        // Only sets flags. An item the store does not report as owned keeps whatever state was
        // recorded before.
        Purchases purchases = new Purchases(this);
        if (billingProcessor.isPurchased("timetable_widget")) {
            purchases.setTimetableWidgetPurchased();
        }
        if (billingProcessor.isPurchased("customize_notification_color")) {
            purchases.setNotificationColorsPurchased();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    /**
     * One refresh cycle: apply any due timetable switch, show or silence the notification, then
     * schedule the next tick. The same method runs on the first start, on each alarm and after a
     * timetable update.
     */
    private void notificationTick() {

        applyNextWeekTimetable();

        // Check preferences
        if (sharedPreferences != null && sharedPreferences.getBoolean(getString(R.string.PreferenceWearNotificationEnabled), true)) {
            sendNotification();
        }
        else {
            silence = true;
        }

        // The intent and request code 0 are the same on every tick, so the PendingIntent matches
        // the earlier one and the new alarm replaces the pending one rather than adding a second.
        Intent timerIntent = new Intent(getApplicationContext(), BackgroundService.class);
        timerIntent.putExtra("Action", ACTION_NOTIFICATION_TICK);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, timerIntent, 0);
        if (!silence) {
            // Elapsed realtime does not move with wall-clock changes. For example, updateInSeconds
            // 38 wakes the device about 38000 ms from now, within a 1000 ms window.
            long wakeTime = SystemClock.elapsedRealtime() + updateInSeconds * 1000;
            Log.v("MELBEVIA_LOG", "Service sleeping for " + updateInSeconds + " seconds");
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeTime, 1000, pendingIntent);
        }
        else {
            Log.v("MELBEVIA_LOG", "Service canceling notification and sleeping");
            // The one-minute poll lets the notification come back once the preference is
            // re-enabled or lessons come within range.
            notificationManager.cancel(NOTIFICATION_ID);
            long wakeTime = SystemClock.elapsedRealtime() + 60000;  // How often to check if the preference is enabled
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeTime, pendingIntent);
        }

    }

    /**
     * Once next Monday's reference time has passed, the timetable chosen for next week becomes
     * the selected one and the choice is cleared.
     */
    private void applyNextWeekTimetable() {
        // "-1" or an empty string means no timetable is queued. The Long.MAX_VALUE default means
        // the switch is never due.
        String nextWeekTimetable = sharedPreferences.getString(getString(R.string.PreferenceNextWeekTimetable), "-1");
        long referenceTime = sharedPreferences.getLong(getString(R.string.PreferenceNextWeekTimetableReferenceTime), Long.MAX_VALUE);
        if (!nextWeekTimetable.equals("-1") && !nextWeekTimetable.equals("") && System.currentTimeMillis() >= referenceTime) {
            TimetableManager timetableManager = ((ClassTimeApplication) getApplication()).getTimetableManager();
            // The queued value is a timetable index stored as a string. For example, "2" switches
            // to the name at position 2 of the timetables array.
            timetableManager.switchTimetableTo(timetableManager.getTimetablesArray().optString(Integer.parseInt(nextWeekTimetable)));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The selected timetable is stored as an index string, the same format
            // /changeTimetable writes.
            editor.putString(getString(R.string.PreferenceSelectedTimetableName), nextWeekTimetable);
            editor.putString(getString(R.string.PreferenceNextWeekTimetable), "-1");
            editor.apply();
            // An open dashboard reloads on this message, as after a switch from the watch
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra("message", "Timetable Changed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Because running is static, this check sees starts from earlier requests in the same
        // process.
        if (!running) {

            Log.v("MELBEVIA_LOG", "Service started");

            running = true;

            // Preferences
            sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);

            // Load active timetable data
            loadTimetableEngine();

            // Get notification manager
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Alarm manager
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            //Kick-start it
            notificationTick();

            // Receive state change notifications
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEND);
            messageReceiver = new MessageReceiver();
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, intentFilter);
        }
        else {
            // A start request from the phone carries no extra, so it falls to the default and
            // changes nothing.
            switch (intent.getIntExtra("Action", ACTION_NONE)) {
                case ACTION_NOTIFICATION_TICK:
                    notificationTick();
                    break;
                default:
                    Log.v("MELBEVIA_LOG", "Service not started because it's already running");
            }
        }

        // Asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes the next start run the full setup again.
        running = false;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    }

    private void loadTimetableEngine() {
        // "{}" is used when no timetable data has arrived from the phone yet.
        String timetableDataJSON = sharedPreferences.getString(getString(R.string.TimetableDataPreferencesKey), "{}");
        timetableEngine = new TimetableEngineReadOnly(getApplicationContext(), timetableDataJSON);
    }

    /**
     * Only records the delay. notificationTick turns it into an alarm after sendNotification
     * returns.
     */
    private void scheduleUpdate(int inSeconds) {
        updateInSeconds = inSeconds;
    }

    /**
     * Reads the engine status and either posts a new notification or just refreshes the delay. The
     * none and after states, and the before state while the lessons are further away than the
     * preference allows, set silence and return without posting. A JSONException is printed and
     * leaves silence and updateInSeconds as they were.
     */
    private void sendNotification() {

        try {
            // Get status from the engine
            JSONObject status = new JSONObject(timetableEngine.getStatusJson());

            // For example, if lastMinutes is "12" and the engine still reports "12", only the
            // delay is refreshed; "11" causes a full rebuild.
            if (!lastMinutes.equals(status.optString("nextInMinutes", "NOT SET"))) {

                String title = "";
                String subtitle = "";
                String minutes = "";
                String nextLessonInformation = "";
                boolean includesNextLessonInformation = false;

                // During lessons
                if (status.getString("lessonsProgress").equals("in")) {

                    // Get notification contents
                    if (status.optString("lessonOrBreak").equals("lesson")) {
                        title = status.optString("lessonName", "NOT SET");
                    }
                    else {
                        title = getString(R.string.Break);
                    }
                    minutes = status.optString("nextInMinutes", "NOT SET");
                    lastMinutes = minutes;
                    // The +1 makes the alarm fire just after the boundary. For example,
                    // nextInSeconds 37 schedules the tick in 38 seconds.
                    scheduleUpdate(Integer.parseInt(status.optString("nextInSeconds", "NOT SET")) + 1);
                    includesNextLessonInformation = true;
                    // The subtitle is the same in both cases. On the last lesson, the second page
                    // says lessons are finished instead of naming the next lesson.
                    if (status.optString("thisIsLastLesson", "false").equals("false")) {
                        subtitle = getString(R.string.NotificationTitleNext);
                        nextLessonInformation = status.optString("nextLessonName", "NOT SET");
                        String nextLessonRoom = status.optString("nextLessonRoom", "NOT SET");
                        if (nextLessonRoom.length() > 0) {
                            nextLessonInformation += " " + getString(R.string.InRoom);
                            nextLessonInformation += " " + nextLessonRoom;
                        }
                    }
                    else {
                        subtitle = getString(R.string.NotificationTitleNext);
                        nextLessonInformation = getString(R.string.LessonsFinished);
                    }
                }

                // There are no lessons in the timetable
                else if (status.getString("lessonsProgress").equals("none")) {
                    Log.v("MELBEVIA_LOG", "Service silencing, no lessons today");
                    silence = true;
                    return;
                }

                // Before lessons
                else if (status.getString("lessonsProgress").equals("before")) {
                    // The preference gives how many minutes before the first lesson to start
                    // showing, defaulting to 60. With 60 and nextInMinutes 75, 60 < 75 silences;
                    // at 60 minutes the notification appears.
                    if (sharedPreferences.getInt(getString(R.string.PreferenceWearNotificationStartMinutesBeforeLessons), 60) < Integer.parseInt(status.optString("nextInMinutes", "NOT SET"))) {
                        silence = true;
                        return;
                    }
                    title = getString(R.string.BeforeLessons);
                    minutes = status.optString("nextInMinutes", "NOT SET");
                    lastMinutes = minutes;
                    scheduleUpdate(Integer.parseInt(status.optString("nextInSeconds", "NOT SET")) + 1);
                    includesNextLessonInformation = true;
                    subtitle = getString(R.string.NotificationTitleFirst);
                    nextLessonInformation = status.optString("nextLessonName", "NOT SET");
                    String nextLessonRoom = status.optString("nextLessonRoom", "NOT SET");
                    if (nextLessonRoom.length() > 0) {
                        nextLessonInformation += " " + getString(R.string.InRoom);
                        nextLessonInformation += " " + nextLessonRoom;
                    }
                }

                // After lessons
                else if (status.getString("lessonsProgress").equals("after")) {
                    Log.v("MELBEVIA_LOG", "Service silencing, lessons finished");
                    silence = true;
                    return;
                }

                // Intent for the notification display Activity
                Intent viewIntent = new Intent(this, NotificationActivity.class)
                        .putExtra(Intent.EXTRA_TITLE, title)
                        .putExtra("m", minutes);
                // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so the
                // display activity receives the latest title and minutes.
                PendingIntent viewPendingIntent =
                        PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Build the notification preview
                String notificationPrimaryText;
                // "0" shows the less-than-a-minute text and "1" uses the singular unit. Anything
                // else goes through niceTime, so for example "95" becomes 1 hour and 35 minutes in
                // the localized words.
                switch (minutes) {
                    case "0":
                        notificationPrimaryText = getString(R.string.LessThanAMinute);
                        break;
                    case "1":
                        notificationPrimaryText = (minutes + " " + getString(R.string.minute) + " " + getString(R.string.leftToEnd));
                        break;
                    default:
                        notificationPrimaryText = (niceTime(Integer.parseInt(minutes)) + " " + getString(R.string.leftToEnd));
                        break;
                }

                // Action buttons
                // Timetable
                Intent timetableIntent = new Intent(getApplicationContext(), TimetableActivity.class);
                // Both action PendingIntents use request code 0 but target different activities,
                // so they stay distinct.
                PendingIntent pendingTimetableIntent = PendingIntent.getActivity(this, 0, timetableIntent, 0);
                Notification.Action actionTimetable = new Notification.Action.Builder(R.drawable.ic_action_timetable, getString(R.string.TimetableAction), pendingTimetableIntent).build();
                // Change timetable
                Intent changeTimetableIntent = new Intent(getApplicationContext(), ChangeTimetableActivity.class);
                PendingIntent pendingChangeTimetableIntent = PendingIntent.getActivity(this, 0, changeTimetableIntent, 0);
                Notification.Action actionChangeTimetable = new Notification.Action.Builder(R.drawable.ic_action_view_list, getString(R.string.ChangeTimetable), pendingChangeTimetableIntent).build();

                // Build the notification
                Notification.WearableExtender extender = new Notification.WearableExtender()
                        .setDisplayIntent(viewPendingIntent)
                        .addAction(actionTimetable)
                        .addAction(actionChangeTimetable)
                        .setContentAction(0);

                // Ongoing, so the user cannot swipe it away while it is being refreshed.
                Notification.Builder notificationBuilder =
                        new Notification.Builder(this)
                                .setContentTitle(title)
                                .setContentText(notificationPrimaryText)
                                .setSmallIcon(R.drawable.ic_notification_icon)
                                .setOngoing(true);
                if (maxPriority) {
                    notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                } else {
                    notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                }
                if (includesNextLessonInformation) {
                    Notification secondPageNotification =
                            new Notification.Builder(this)
                                    .setContentTitle(subtitle)
                                    .setContentText(nextLessonInformation)
                                    .build();
                    extender.addPage(secondPageNotification);
                }
                notificationBuilder.extend(extender);

                // Send the notification for display on the watch
                silence = false;
                // The fixed ID replaces the notification already shown rather than stacking a new
                // one.
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

            }
            else {
                // The minutes are unchanged, so the visible notification stays and only the next
                // wake time moves.
                scheduleUpdate(Integer.parseInt(status.optString("nextInSeconds", "NOT SET")) + 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Formats a minute count with localized unit words and US-locale digits. For example, 45 gives
     * 45 minutes, 125 gives 2 hours and 05 minutes (zero-padded), and 120 gives just 2 hours.
     */
    String niceTime(int minutes) {
        if (minutes < 60) {
            return minutes + " " + getString(R.string.minutes);
        } else {
            int hours = minutes/60;
            int _minutes = minutes - hours * 60;
            if (_minutes > 0) {
                return (hours + " " + getString(R.string.hoursAbbreviation) + " " + String.format(Locale.US,"%02d", _minutes) + " " + getString(R.string.minutes));
            }
            else {
                return (hours + " " + getString(R.string.hoursAbbreviation));
            }
        }
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get message type
            String messageStatus = intent.getStringExtra("message");

            // Reloads the engine from the newly stored data. Resetting lastMinutes forces a
            // rebuild even if the minute count is unchanged, and the tick then runs immediately
            // instead of waiting for the alarm.
            if (messageStatus.equals("Timetable Updated")) {
                Log.v("MELBEVIA_LOG", "BackgroundService received timetable update broadcast. Reloading.");
                loadTimetableEngine();
                lastMinutes = "";
                notificationTick();
            }
            else if (messageStatus.equals("WF1")) {
                // Only the flag changes. The notification on screen keeps its priority until the
                // next rebuild.
                maxPriority = false;
            }
            else if (messageStatus.equals("WF0")) {
                maxPriority = true;
            }
        }
    }

}
