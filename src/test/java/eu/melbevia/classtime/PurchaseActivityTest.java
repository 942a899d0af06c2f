/*
 * Exercises PurchaseActivity against a real BackgroundService instance that Robolectric hands back
 * as the binder for bindService. The activity's binding therefore reaches this service and the
 * billingProcessor field that a test may replace. The tests cover buying with no store, choosing a
 * notification colour, the scroll-to-widget action, and restoring purchases. Purchase state is
 * read back through Purchases, and settings through the preferences file named by
 * PreferencesFileKey.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private ClassTimeApplication app;
    private SharedPreferences prefs;
    private BackgroundService service;
    private PurchaseActivity activity;

    @Before
    public void setUp() {
        // The running flag is static, so it is cleared before each test so that no earlier service
        // counts as running.
        BackgroundService.running = false;
        TestSupport.setNow("2026-12-14 08:20:00");
        app = TestSupport.app();
        prefs = app.getSharedPreferences(app.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        // The service is only created, not started. Its onBind binder is registered so that
        // binding to BackgroundService returns it.
        service = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
    }

    /**
     * The buy button gets its click listener only after the asynchronous binding has finished. The
     * loop polls the main looper for up to 100 rounds of 100 ms, about 10 seconds, and the
     * assertion fails if the listener never appears.
     */
    private void open(String action) {
        activity = Robolectric.buildActivity(PurchaseActivity.class, new Intent(app, PurchaseActivity.class).setAction(action)).setup().get();
        View buy = activity.findViewById(R.id.buttonBuyTimetableWidget);
        for (int i = 0; i < 100 && !buy.hasOnClickListeners(); i++) {
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(buy.hasOnClickListeners());
    }

    @Test
    public void buyingWithoutTheStoreLeavesTheItemUnpaid() {
        open(null);
        activity.findViewById(R.id.buttonBuyTimetableWidget).performClick();
        // Idling for two seconds lets any delayed callback from the click run. With no billing
        // processor the button stays visible, no dialog opens and nothing is recorded as bought.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBuyTimetableWidget).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new Purchases(app).isTimetableWidgetPurchased());
    }

    @Test
    public void pickedNotificationColourAndLessonColourChoiceAreStoredAndPreviewed() {
        open(null);
        activity.findViewById(R.id.imageViewNotificationBackgroundColor).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first child holds rows of circles. Clicking the first circle of the first
        // row picks the first entry of MaterialColorsBig.
        ViewGroup circles = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        ((ViewGroup) circles.getChildAt(0)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        String color = app.getResources().getStringArray(R.array.MaterialColorsBig)[0];
        assertEquals(color, prefs.getString(app.getString(R.string.PreferenceNotificationBackgroundColor), ""));
        View preview = ((ViewGroup) activity.findViewById(R.id.notification_layout)).getChildAt(0);
        // The preview's background must be the parsed form of the same string that was stored, and
        // the pick must close the dialog.
        assertEquals(Color.parseColor(color), ((ColorDrawable) preview.getBackground()).getColor());
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.useLessonColorCheckbox).performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.PreferenceUseLessonColorForNotification), false));
    }

    @Test
    public void timetableWidgetActionScrollsToTheWidgetSection() {
        open("ACTION_VIEW_TIMETABLE_WIDGET");
        int top = activity.findViewById(R.id.timetableWidgetLinearLayout).getTop();
        // Requiring top > 0 keeps a scroll position of 0 from matching trivially.
        assertTrue(top > 0);
        assertEquals(top, activity.findViewById(R.id.scrollView).getScrollY());
    }

    @Test
    public void restoringPurchasesRecordsWhatTheStoreReportsOwned() {
        // The stub reports only "timetable_widget" as owned.
        service.billingProcessor = new BillingProcessor() {
            @Override
            public boolean isPurchased(String productId) {
                return productId.equals("timetable_widget");
            }
        };
        open(null);
        // On opening, the screen already shows the item as bought, but Purchases still says false.
        // Only the restore action writes what the store reports.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBuyTimetableWidget).getVisibility());
        assertEquals("\uD83C\uDF89 You have bought this \uD83C\uDF89", ((TextView) activity.findViewById(R.id.textViewTimetableWidgetInfo)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new Purchases(app).isTimetableWidgetPurchased());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_purchases));
        assertTrue(new Purchases(app).isTimetableWidgetPurchased());
        // Notification colours were not reported as owned, so they stay unpurchased.
        assertFalse(new Purchases(app).isNotificationColorsPurchased());
    }
}
