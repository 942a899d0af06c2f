/*
 * Robolectric tests that drive the home-screen widgets by setting the clock, firing the alarms the
 * widget providers schedule, and reading the views the widget manager shadow holds for each widget
 * id. Adding a widget schedules its alarms, so the tests create widgets before looking the alarms
 * up. Receivers are called directly with their saved intents rather than through a broadcast. The
 * summary test fills the parallel ids and alarms fields, which show reads.
 */
package eu.melbevia.classtime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.android.vending.billing.BillingProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Registers WidgetHost so that provider-wide updates reach the widget ids these tests read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest {
    /** The widget host part Robolectric lacks: an update by provider reaches that provider's widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Passes the update on to the id-array overload, which the base shadow records, so
         * getViewFor(id) returns the new views for every widget of that provider.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private ClassTimeApplication app;
    private ShadowAppWidgetManager widgets;
    private TimetableEngine timetable;
    /**
     * Parallel with alarms: alarms[i] is the minute alarm whose receiver redraws widget ids[i].
     * Both must be filled before show is called.
     */
    private int[] ids;
    private Intent[] alarms;

    @Before
    public void setUp() {
        // Fixes the clock before the app starts, at 45 minutes before the 8:00 first lesson, which
        // is what the first check expects.
        TestSupport.setNow("2026-12-14 07:15:00");
        app = TestSupport.app();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        timetable = app.getTimetableManager().getTimetable();
        // The arguments act as day then lesson number: the checks list these as Lesson 1 and
        // Lesson 2 on the test's Monday, and the next day shows none.
        timetable.setLesson(1, 1, "Mathematics");
        timetable.setRoom(1, 1, "101");
        timetable.setLesson(1, 2, "Physics");
        timetable.setRoom(1, 2, "B2");
    }

    @Test
    public void summaryWidgetsShowEachLessonState() throws Exception {
        int dark = widgets.createWidget(SummaryAppWidgetProvider.class, R.layout.summary_appwidget_remoteviews);
        int light = widgets.createWidget(SummaryAppWidgetLightProvider.class, R.layout.summary_appwidget_light_remoteviews);
        // The lookup throws if no repeating alarm names this receiver, so it must come after
        // createWidget.
        Intent darkAlarm = minuteAlarm(SummaryAppWidgetAlarmManagerBroadcastReceiver.class);
        Intent lightAlarm = minuteAlarm(SummaryAppWidgetLightAlarmManagerBroadcastReceiver.class);
        ids = new int[] {dark, light};
        alarms = new Intent[] {darkAlarm, lightAlarm};
        show("2026-12-14 07:15:00", View.GONE, "Before lessons", "45 min to the first lesson", "First: Mathematics in 101");
        // 8:20 falls inside lesson 1 (8:00 to 8:45): 20 of 45 minutes gives 44%, and 25 minutes
        // are left. Only this in-lesson state shows the progress bar.
        show("2026-12-14 08:20:00", View.VISIBLE, "Mathematics", "44% — ", "25 min left", "Next: Physics in B2");
        // Lesson 2 ends at 9:40, so 9:45 is 5 minutes after it.
        show("2026-12-14 09:45:00", View.GONE, "Lessons finished", "5 minutes ago");
        show("2026-12-15 08:20:00", View.GONE, "No lessons today");
        show("2026-12-19 08:20:00", View.GONE, "Weekend");
    }

    /**
     * Moves the clock, then redraws each widget through its own alarm. Every visible text must
     * match in order, so the dark and light widgets have to render the same content.
     */
    private void show(String now, int progressBar, String... texts) throws Exception {
        TestSupport.setNow(now);
        for (int i = 0; i < ids.length; i++) {
            fire(alarms[i]);
            View view = widgets.getViewFor(ids[i]);
            assertEquals(asList(texts), TestSupport.texts(view));
            assertEquals(progressBar, view.findViewById(R.id.progressBar).getVisibility());
        }
    }

    @Test
    public void timetableWidgetAsksForPurchaseThenListsTodaysLessons() throws Exception {
        timetable.setColor(1, 1, "#FF0000");
        timetable.setType(1, 2, "Lab");
        timetable.setTeacher(1, 2, "Smith");
        int id = widgets.createWidget(TimetableAppWidgetProvider.class, R.layout.timetable_appwidget_remoteviews);
        Intent alarm = minuteAlarm(TimetableAppWidgetAlarmManagerBroadcastReceiver.class);
        // Before any purchase, the first update renders the widget without its lesson list.
        fire(updateNowAlarm());
        assertNull(widgets.getViewFor(id).findViewById(R.id.listView));
        widgets.getViewFor(id).findViewById(R.id.mainLayout).performClick();
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("ACTION_VIEW_TIMETABLE_WIDGET", purchase.getAction());

        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // Reports only the timetable widget as bought, so the restore below unlocks it. The next
        // minute alarm then draws the list.
        service.billingProcessor = new BillingProcessor() {
            @Override
            public boolean isPurchased(String productId) {
                return productId.equals("timetable_widget");
            }
        };
        service.onPurchaseHistoryRestored();
        fire(alarm);
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.listView));

        Intent listIntent = new Intent(app, TimetableAppWidgetService.class);
        RemoteViewsFactory factory = Robolectric.buildService(TimetableAppWidgetService.class, listIntent).create().get().onGetViewFactory(listIntent);
        factory.onCreate();
        assertEquals(2, factory.getCount());
        View first = factory.getViewAt(0).apply(app, new FrameLayout(app));
        View second = factory.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals(asList("Lesson 1", "8:00 - 8:45", "Mathematics", "101"), TestSupport.texts(first));
        // The extra texts are the lab type and the teacher. "10 min" matches the gap from 8:45 to
        // 8:55.
        assertEquals(asList("Lesson 2", "8:55 - 9:40", "Physics", "B2", "Lab", "Smith", "10 min"), TestSupport.texts(second));
        assertEquals(Color.RED, ((ColorDrawable) first.getBackground()).getColor());
        // A lesson with no colour of its own falls back to the card background colour.
        assertEquals(app.getColor(R.color.cardview_light_background), ((ColorDrawable) second.getBackground()).getColor());

        new TimetableAppWidgetProvider().onReceive(app, new Intent(app, TimetableAppWidgetProvider.class).setAction("click"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent updateNowAlarm() {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matches a one-off alarm at exactly now plus 10 ms. This holds only while the test
            // clock has not moved since the widget was added.
            if (alarm.interval == 0 && alarm.triggerAtTime == SystemClock.elapsedRealtime() + 10) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        throw new AssertionError("no update 10 ms after the widget was added");
    }

    private Intent minuteAlarm(Class<? extends BroadcastReceiver> receiver) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (alarm.interval > 0 && intent.getComponent().getClassName().equals(receiver.getName())) {
                assertTrue(shadowOf(alarm.operation).isBroadcast());
                assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
                // 60000 ms makes this a once-a-minute repeat.
                assertEquals(60000, alarm.interval);
                return intent;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /**
     * Builds the receiver named in the intent through its no-argument constructor, which must be
     * accessible, and calls onReceive on it directly.
     */
    private void fire(Intent alarm) throws Exception {
        ((BroadcastReceiver) Class.forName(alarm.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, alarm);
    }
}
