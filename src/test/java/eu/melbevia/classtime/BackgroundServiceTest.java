/*
 * Drives the background service, its boot receiver and its periodic starter under Robolectric with
 * a moved clock, and checks the notification and the next tick alarm. Each test fixes the time,
 * seeds day 1 with Mathematics as lesson 1 and Physics in B2 as lesson 2, and then starts the
 * service. The service posts notification 1 and arms exactly one elapsed-realtime alarm back to
 * itself. Later steps send that alarm's saved intent as the next tick, so each check builds on the
 * one before it.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private ClassTimeApplication app;
    private SharedPreferences prefs;
    private ServiceController<BackgroundService> service;

    @Before
    public void setUp() {
        // The flag is static, so it is cleared here to keep an earlier test's value from reaching
        // this one.
        BackgroundService.running = false;
        TestSupport.setNow("2026-12-14 00:00:00");
        app = TestSupport.app();
        prefs = app.getSharedPreferences(app.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        TimetableEngine timetable = app.getTimetableManager().getTimetable();
        // With the default hours these two lessons run 08:00 to 08:45 and 08:55 to 09:40, and the
        // minute counts below rely on that.
        timetable.setLesson(1, 1, "Mathematics");
        timetable.setLesson(1, 2, "Physics");
        timetable.setRoom(1, 2, "B2");
        // Drains the main looper, so whatever the edits posted has run before any service starts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a new service instance and sends it a first start command with no flags and start id
     * 1.
     */
    private void start(String now) {
        TestSupport.setNow(now);
        service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
    }

    @Test
    public void postsLessonNotificationArmsNextTickAndReloadsOnTimetableUpdate() {
        start("2026-12-14 08:20:20");
        // 08:20:20 leaves 24 min 40 s until the 08:45 end, shown as 24 min; the alarm 41 s later
        // lands at 08:21:01, just past the next whole minute.
        assertEquals("Mathematics: 24 min left", notification());
        ScheduledAlarm alarm = alarm(41);
        assertTrue(shadowOf(alarm.operation).isService());
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BackgroundService.class.getName(), tick.getComponent().getClassName());
        assertEquals(1, tick.getIntExtra("Action", 0));

        // No tick is sent here: the running service picks up the timetable change by itself once
        // the looper drains.
        app.getTimetableManager().getTimetable().setLesson(1, 1, "Chemistry");
        ShadowLooper.idleMainLooper();
        assertEquals("Chemistry: 24 min left", notification());
    }

    @Test
    public void aTickAfterTheSystemDestroyedTheServiceSetsUpANewInstance() {
        start("2026-12-14 08:20:20");
        // The destroyed instance is gone, so the tick's intent creates a new one; at 08:21:20 it
        // counts 23 min 40 s, shown as 23 min.
        Intent tick = shadowOf(alarm(41).operation).getSavedIntent();
        service.destroy();
        TestSupport.setNow("2026-12-14 08:21:20");
        Robolectric.buildService(BackgroundService.class, tick).create().startCommand(0, 1);
        assertEquals("Mathematics: 23 min left", notification());
    }

    @Test
    public void beforeLessonsPostsOnlyInsideTheWindowWithHoursAndMinutes() {
        // A 180-minute window: 05:55 is 125 min before the 08:00 start, shown as 2 h 05 min, and
        // 06:00 gives exactly 2 h with no minutes.
        put(R.string.PreferenceWearNotificationStartMinutesBeforeLessons, 180);
        start("2026-12-14 05:55:00");
        assertEquals("Before lessons: 2 h 05 min left", notification());
        tick("2026-12-14 06:00:00");
        assertEquals("Before lessons: 2 h left", notification());
        prefs.edit().remove(app.getString(R.string.PreferenceWearNotificationStartMinutesBeforeLessons)).apply();
        // With the window back at its default, 06:45 (75 min before) falls outside it and 07:15
        // (45 min before) inside, and at 07:15:00 the next tick is one second away.
        tick("2026-12-14 06:45:00");
        assertSilenced();
        tick("2026-12-14 07:15:00");
        assertEquals("Before lessons: 45 min left", notification());
        alarm(1);
    }

    @Test
    public void silencesWhenDisabledAfterLessonsAndOnDaysWithoutLessons() {
        start("2026-12-14 08:20:20");
        prefs.edit().putBoolean(app.getString(R.string.PreferenceWearNotificationEnabled), false).apply();
        // Disabling silences the notification at the next tick but keeps the minute alarm, so
        // re-enabling resumes at 08:22:20 with 22 min left.
        tick("2026-12-14 08:21:20");
        assertSilenced();
        prefs.edit().putBoolean(app.getString(R.string.PreferenceWearNotificationEnabled), true).apply();
        tick("2026-12-14 08:22:20");
        assertEquals("Mathematics: 22 min left", notification());
        // 09:45 is past Physics' 09:40 end, and day 2 has no lessons, so both ticks are silent.
        tick("2026-12-14 09:45:00");
        assertSilenced();
        tick("2026-12-15 08:20:20");
        assertSilenced();
    }

    @Test
    public void nextWeeksTimetableBecomesActiveOnceItsReferenceTimeHasPassed() {
        TimetableManager manager = app.getTimetableManager();
        manager.createNewTimetable("Second");
        manager.getTimetable().setLesson(1, 1, "Biology");
        manager.switchTimetableTo("Timetable");
        // Index 1 is the Second timetable; its reference time is an hour ahead, so the first start
        // must leave Timetable active.
        prefs.edit().putString(app.getString(R.string.PreferenceNextWeekTimetable), "1")
                .putLong(app.getString(R.string.PreferenceNextWeekTimetableReferenceTime), System.currentTimeMillis() + 3600000).apply();
        ShadowLooper.idleMainLooper();
        start("2026-12-14 08:20:20");
        assertEquals("Timetable", manager.getTimetable().getName());
        assertEquals("1", prefs.getString(app.getString(R.string.PreferenceNextWeekTimetable), ""));

        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moving the reference time into the past makes the next tick switch timetables, select
        // index 1, reset the next-week preference to -1 and refresh the open dashboard.
        prefs.edit().putLong(app.getString(R.string.PreferenceNextWeekTimetableReferenceTime), System.currentTimeMillis() - 1000).apply();
        tick("2026-12-14 08:21:20");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Second", manager.getTimetable().getName());
        assertEquals("Biology", ((TextView) dashboard.findViewById(R.id.currentLessonTextView)).getText().toString());
        assertEquals("1", prefs.getString(app.getString(R.string.PreferenceSelectedTimetableName), ""));
        assertEquals("-1", prefs.getString(app.getString(R.string.PreferenceNextWeekTimetable), ""));
        assertEquals("Biology: 23 min left", notification());
    }

    @Test
    public void bootEnqueuesTheUniquePeriodicServiceStarter() throws Exception {
        // The boot broadcast is handled directly; WorkManager tags each request with its worker's
        // class name, which ties the single serviceStarter entry to BackgroundServiceStarter.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("serviceStarter").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(BackgroundServiceStarter.class.getName()));
    }

    /**
     * Traced against the 08:00 start and the 09:40 end: 06:45 is 75 min early and starts only with
     * the 90-minute show window, a force-finish date equal to today blocks the start while an old
     * one does not, 09:50 is 10 min after the end and starts, and 10:00 is 20 min after and needs
     * the 30-minute end window.
     */
    @Test
    public void starterStartsTheServiceOnlyWhenTheNotificationIsDue() throws Exception {
        assertFalse(starterStarts("2026-12-14 06:45:00"));
        put(R.string.PreferencePermanentNotificationShowMinutesBeforeLessons, 90);
        assertTrue(starterStarts("2026-12-14 06:45:00"));
        assertTrue(starterStarts("2026-12-14 08:20:00"));
        prefs.edit().putBoolean(app.getString(R.string.PreferencePermanentNotificationEnabled), false).apply();
        assertFalse(starterStarts("2026-12-14 08:20:00"));
        prefs.edit().putBoolean(app.getString(R.string.PreferencePermanentNotificationEnabled), true)
                .putString(app.getString(R.string.PreferenceForceLessonFinishDate), "2000:1").apply();
        assertTrue(starterStarts("2026-12-14 08:20:00"));
        prefs.edit().putString(app.getString(R.string.PreferenceForceLessonFinishDate),
                new SimpleDateFormat("yyyy:D", Locale.US).format(new Date())).apply();
        assertFalse(starterStarts("2026-12-14 08:20:00"));
        prefs.edit().remove(app.getString(R.string.PreferenceForceLessonFinishDate)).apply();
        assertTrue(starterStarts("2026-12-14 09:50:00"));
        assertFalse(starterStarts("2026-12-14 10:00:00"));
        put(R.string.PreferencePermanentNotificationEndMinutesAfterLessons, 30);
        assertTrue(starterStarts("2026-12-14 10:00:00"));
    }

    private boolean starterStarts(String now) throws Exception {
        TestSupport.setNow(now);
        // Runnable::run as the background executor runs the work on this thread, so the future is
        // already complete when get is called.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, BackgroundServiceStarter.class.getName(), params);
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        // getNextStartedService consumes the recorded start, so each call sees only the start its
        // own run made, or null.
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(BackgroundService.class.getName());
    }

    private void put(int key, int value) {
        prefs.edit().putInt(app.getString(key), value).apply();
    }

    private void tick(String now) {
        TestSupport.setNow(now);
        // Resends the single scheduled alarm's saved intent to the same service instance, with
        // start id 2.
        service.withIntent(shadowOf(alarmManager().getScheduledAlarms().get(0).operation).getSavedIntent()).startCommand(0, 2);
    }

    private String notification() {
        // Null when notification 1 is absent; otherwise its title and text, joined with a colon as
        // the assertions expect.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private org.robolectric.shadows.ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ScheduledAlarm alarm(int inSeconds) {
        // Exactly one alarm must be armed, as an elapsed-realtime wakeup at the current time plus
        // the given seconds.
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        ScheduledAlarm alarm = alarmManager().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + inSeconds * 1000L, alarm.triggerAtTime);
        return alarm;
    }

    private void assertSilenced() {
        // Silence means no notification, while a tick 60 s later stays armed.
        assertNull(notification());
        alarm(60);
    }
}
