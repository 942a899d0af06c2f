/*
 * Feeds Wear data-layer messages into DataLayerListenerService and checks what it stores,
 * broadcasts locally and starts, then drives the watch screens that react. send wraps a path and
 * payload in a MessageEvent and idles the looper. A receiver registered in setUp records every
 * local ACTION_SEND broadcast, so lastMessage can read its extras. setUp's Monday timetable and
 * the 07:30 clock are the base for the dashboard, timetable and notification screens. That
 * timetable is Mathematics at 8:00-8:45 and Physics at 8:55-9:40 in room 101.
 */
package eu.melbevia.classtime;

import static eu.melbevia.classtime.WatchFaceTest.prefs;
import static eu.melbevia.classtime.WatchFaceTest.s;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.wearable.MessageEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Filled by the receiver in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private DataLayerListenerService service;
    private TimetableManager manager;

    @Before
    public void setUp() {
        TestSupport.setNow("2026-12-14 07:30:00");
        manager = TestSupport.app().getTimetableManager();
        manager.getTimetable().setLesson(1, 1, "Mathematics");
        manager.getTimetable().setLesson(1, 2, "Physics");
        manager.getTimetable().setRoom(1, 2, "101");
        // One service instance receives every message in a test.
        service = Robolectric.buildService(DataLayerListenerService.class).create().get();
        LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Intent.ACTION_SEND));
    }

    @Test
    public void messagesFromThePhoneAreStoredAndAnnounced() throws Exception {
        // The payload is stored verbatim under the timetable data key and announced as "Timetable
        // Updated".
        send("/timetable-data", "{\"TimetableName\":\"Exams\"}");
        assertEquals("{\"TimetableName\":\"Exams\"}", prefs().getString(s(R.string.TimetableDataPreferencesKey), null));
        assertEquals("Timetable Updated", lastMessage().getStringExtra("message"));

        int[] settings = {R.string.PreferenceShowSaturdayAndSunday, R.string.PreferenceTimeCorrection, R.string.Preference24HourTime,
                R.string.PreferenceWearKeepScreenOn, R.string.PreferenceWearTimetableFontSize,
                R.string.PreferenceWearNotificationEnabled, R.string.PreferenceWearNotificationStartMinutesBeforeLessons};
        // The values pair by index with the setting keys, and getAll returns them with the same
        // Boolean and Integer types.
        Object[] values = {true, 30, false, true, 16, false, 20};
        JSONObject json = json(settings, values);
        // With one key left out, the message is not applied, so the first setting is still absent.
        json.remove(s(R.string.PreferenceWearNotificationStartMinutesBeforeLessons));
        send("/preferences", json.toString());
        assertFalse(prefs().contains(s(R.string.PreferenceShowSaturdayAndSunday)));
        send("/preferences", json(settings, values).toString());
        for (int i = 0; i < settings.length; i++) {
            assertEquals(values[i], prefs().getAll().get(s(settings[i])));
        }
        // The stored 24-hour flag is false, so hour 13 formats as 1.
        assertEquals(1, TestSupport.app().hourFormatter(13));

        int[] face = {R.string.WatchfaceScreenMarginPreference, R.string.WatchfaceUpperTextMarginPreference, R.string.WatchfaceLowerTextMarginPreference,
                R.string.WatchfaceTimeFontSizePreference, R.string.WatchfaceMainFontSizePreference, R.string.WatchfaceOtherFontSizePreference,
                R.string.WatchfaceProgressCircleWidthPreference, R.string.WatchfaceBackgroundColorPreference,
                R.string.WatchfaceProgressCircleBackgroundColorPreference, R.string.WatchfaceProgressCircleColorPreference,
                R.string.WatchfaceTextColorPreference, R.string.WatchfaceRoundProgressBarPreference};
        // Twelve values pair with the twelve watch face keys.
        Object[] faceValues = {20, 40, 45, 1, 2, 3, 9, "#111111", "#222222", "#333333", "#444444", false};
        send("/watchface-preferences", json(face, faceValues).toString());
        for (int i = 0; i < face.length; i++) {
            assertEquals(faceValues[i], prefs().getAll().get(s(face[i])));
        }
        assertEquals("Watchface Updated", lastMessage().getStringExtra("message"));

        send("/changed-day-tab", "3");
        assertEquals("Day Tab Changed", lastMessage().getStringExtra("message"));
        // The day travels as a string extra, not a number.
        assertEquals("3", lastMessage().getStringExtra("day"));

        send("/anything-else", "");
        // An unknown path is echoed back as the broadcast message.
        assertEquals("/anything-else", lastMessage().getStringExtra("message"));

        send("/start/wear-notification", "");
        // The service is started, not bound, so it shows up as the next started service.
        assertEquals(BackgroundService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());

        send("/start/MainActivity", "");
        Intent started = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(TimetableActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void changeTimetableSwitchesToTheNextAndTheOpenDashboardShowsIt() {
        // Creates "Timetable 2" holding Biology, then switches back so the first timetable is
        // active.
        manager.createNewTimetable("Timetable");
        manager.getTimetable().setLesson(1, 1, "Biology");
        manager.switchTimetableTo("Timetable");
        TestSupport.setNow("2026-12-14 08:20:00");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView lesson = main.findViewById(R.id.currentLessonTextView);
        // At 08:20 the dashboard shows the running Maths lesson.
        assertEquals("Mathematics", lesson.getText().toString());

        // The message moves to the next timetable and stores its index as the string "1".
        send("/changeTimetable", "");
        assertEquals("Timetable 2", manager.getTimetable().getName());
        assertEquals("1", prefs().getString(s(R.string.PreferenceSelectedTimetableName), null));
        assertEquals("Timetable Changed", lastMessage().getStringExtra("message"));
        // Within 200 ms the open dashboard shows the new timetable's lesson.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Biology", lesson.getText().toString());

        // Moving past the last timetable wraps to index 0.
        send("/changeTimetable", "");
        assertEquals("Timetable", manager.getTimetable().getName());
        assertEquals("0", prefs().getString(s(R.string.PreferenceSelectedTimetableName), null));
    }

    @Test
    public void timetableScreenShowsDaysFollowsThePhoneAndKeepsScreenOn() {
        // The stored JSON and keep-screen-on flag are written before the activity reads them.
        prefs().edit().putString(s(R.string.TimetableDataPreferencesKey), manager.getTimetable().toJSON())
                .putBoolean(s(R.string.PreferenceWearKeepScreenOn), true).apply();
        Intent intent = new Intent(TestSupport.app(), TimetableActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TimetableActivity activity = Robolectric.buildActivity(TimetableActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Paging to the last day and back must leave the number of local receivers unchanged.
        int receivers = TestSupport.localReceivers();
        pager.setCurrentItem(4);
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(receivers, TestSupport.localReceivers());
        // Five pages, because the weekend flag is not set.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(TestSupport.texts(pager).contains("Mathematics"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        send("/changed-day-tab", "3");
        // The day from the message becomes the pager's current item.
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void notificationScreenCountsDownAndRedrawsFromStoredTimetable() {
        Activity activity = Robolectric.buildActivity(NotificationActivity.class,
                new Intent().putExtra(Intent.EXTRA_TITLE, "Mathematics")).setup().get();
        // At 07:30, the first lesson at 08:00 is 30:00 away.
        assertEquals("to first", text(activity, R.id.contentTextView));
        assertEquals("30:00", text(activity, R.id.titleTextView));
        assertEquals("First:", text(activity, R.id.nextTextView));
        assertEquals("Mathematics", text(activity, R.id.nextLessonTextView));
        manager.getTimetable().setRoom(1, 1, "A1");
        // The 400 ms idle lets the screen redraw from the edited timetable.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("in A1", text(activity, R.id.nextLessonRoomTextView));
        manager.getTimetable().setRoom(1, 1, "");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.nextLessonRoomTextView).getVisibility());

        TestSupport.setNow("2026-12-14 08:20:00");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // At 08:20 Maths has 25 min left of 45. 1200 of 2700 seconds is 44.4%, shown as 44.
        assertEquals("25:00 left", text(activity, R.id.contentTextView));
        assertEquals("44%", text(activity, R.id.percentageTextView));
        assertEquals("Mathematics", text(activity, R.id.titleTextView));
        assertEquals("Next", text(activity, R.id.nextTextView));
        assertEquals("Physics", text(activity, R.id.nextLessonTextView));
        assertEquals("in 101", text(activity, R.id.nextLessonRoomTextView));

        manager.getTimetable().setLesson(1, 1, "Chemistry");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("Chemistry", text(activity, R.id.titleTextView));

        // At 09:00 Physics is running, and the next lesson, History, has no room, so the room view
        // is hidden.
        manager.getTimetable().setLesson(1, 3, "History");
        TestSupport.setNow("2026-12-14 09:00:00");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("History", text(activity, R.id.nextLessonTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.nextLessonRoomTextView).getVisibility());

        // At 12:00 History has ended at 10:35, so the finished state hides the countdown, progress
        // and next-lesson views.
        TestSupport.setNow("2026-12-14 12:00:00");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("Lessons finished", text(activity, R.id.titleTextView));
        for (int id : new int[]{R.id.contentTextView, R.id.progressBar, R.id.percentageTextView, R.id.nextTextView, R.id.nextLessonTextView}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void changeTimetableScreenShowsTheReceivedTimetableName() {
        ActivityController<ChangeTimetableActivity> screen = Robolectric.buildActivity(ChangeTimetableActivity.class).setup();
        Activity activity = screen.get();
        // "Timetable" is shown before any data message arrives.
        assertEquals("Timetable", text(activity, R.id.timetableNameTextView));
        send("/timetable-data", "{\"TimetableName\":\"Exams\"}");
        assertEquals("Exams", text(activity, R.id.timetableNameTextView));
        // performClick returns true only when a click listener is attached.
        assertTrue(activity.findViewById(R.id.changeTimetableImageButton).performClick());
        // After destroy, new timetable data no longer reaches the view, so it keeps "Exams".
        screen.destroy();
        send("/timetable-data", "{\"TimetableName\":\"Holidays\"}");
        assertEquals("Exams", text(activity, R.id.timetableNameTextView));
    }

    private void send(String path, String data) {
        // The event reports request id 0 and source "phone", and exposes only the path and
        // payload.
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() {
                return 0;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                // The payload is encoded with the platform default charset.
                return data.getBytes();
            }

            public String getSourceNodeId() {
                return "phone";
            }
        });
        ShadowLooper.idleMainLooper();
    }

    private Intent lastMessage() {
        // Throws if no broadcast has arrived yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Keys are resolved through s. A JSONException from put becomes a test failure.
     */
    private static JSONObject json(int[] keys, Object[] values) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                json.put(s(keys[i]), values[i]);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return json;
    }

    private static String text(Activity activity, int id) {
        // Assumes the view with that id is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
