/*
 * Renders the watch face and its configuration screen into real bitmaps (native graphics mode) and
 * checks pixels and stored preferences. The configuration preview draws through a shadowed
 * SurfaceView whose canvas wraps the static preview bitmap, so the test reads preview pixels after
 * each change. The service tests create an engine from WatchFaceService, size it and read its
 * frame. They redraw it after invalidation, a clock change, or a local broadcast carrying a
 * "message" extra. The helpers prefs, s and idle are also used by WatchTest.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {
    /**
     * The shadow's holder draws into this bitmap, so a test using that shadow must assign it
     * before the activity is built.
     */
    static Bitmap preview;

    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private Surface surface;

            @Override
            public Surface getSurface() {
                // Created lazily once, so every call returns the same 320 by 320 Surface.
                if (surface == null) {
                    surface = ImageReader.newInstance(320, 320, PixelFormat.RGBA_8888, 1).getSurface();
                }
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                // Each lock gives a new Canvas over the same bitmap, so everything the preview
                // draws accumulates in preview.
                return new Canvas(preview);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void setUp() {
        TestSupport.setNow("2026-12-14 07:30:00");
        // At 07:30 on Monday there is one lesson, starting at 08:00.
        TestSupport.app().getTimetableManager().getTimetable().setLesson(1, 1, "Mathematics");
    }

    @Test
    @Config(shadows = ShadowSurfaceViewWithSurface.class)
    public void configurationPreviewsStoresAndRestoresSettings() {
        // The gray fill makes any pixel the preview paints distinguishable from an untouched one.
        preview = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        preview.eraseColor(Color.GRAY);
        // With the choreographer paused, frame callbacks wait until the main looper is advanced,
        // which idle does in 150 ms steps.
        ShadowChoreographer.setPaused(true);
        WatchFaceConfigurationActivity activity = Robolectric.buildActivity(WatchFaceConfigurationActivity.class).setup().get();
        idle();
        // Black is the default background, now painted at the preview's corner.
        assertEquals(Color.BLACK, preview.getPixel(2, 2));

        activity.findViewById(R.id.imageViewBackgroundColor).performClick();
        idle();
        // The dialog view's first child holds rows of swatches. Clicking the first swatch of the
        // first row picks #F44336.
        ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        idle();
        assertEquals("#F44336", prefs().getString(s(R.string.WatchfaceBackgroundColorPreference), null));
        assertEquals(Color.parseColor("#F44336"), preview.getPixel(2, 2));
        // The text color stays white after the background change.
        assertEquals(Color.WHITE, TestSupport.circleColour(activity.findViewById(R.id.imageViewTextColor)));

        // Each click toggles or steps one setting. Screen margin goes 33 to 34, circle width 5 to
        // 4 and upper margin 60 to 61. The round preview, real test and round progress bar
        // switches turn off.
        for (int id : new int[]{R.id.switchRoundPreview, R.id.switchRealTest, R.id.switchRoundProgressBar,
                R.id.imageButtonScreenMarginPlus, R.id.imageButtonProgressCircleWidthMinus, R.id.imageButtonUpperTextMarginPlus}) {
            activity.findViewById(id).performClick();
        }
        ((SeekBar) activity.findViewById(R.id.seekBarLowerTextMargin)).setProgress(40);
        ((Spinner) activity.findViewById(R.id.spinnerTimeFontSize)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.spinnerMainFontSize)).setSelection(6);
        ((Spinner) activity.findViewById(R.id.spinnerOtherFontSize)).setSelection(3);
        idle();
        // The seek bar stores 40 as the lower margin, and spinner selections are stored as their
        // indices.
        assertSettings(new int[]{34, 4, 61, 40, 0, 6, 3}, "#F44336", false);
        assertEquals(false, prefs().getBoolean(s(R.string.WatchfaceRoundPreviewPreference), true));
        assertEquals(false, prefs().getBoolean(s(R.string.WatchfaceRealOrTestPreference), true));

        // Restore defaults resets the seven numbers, the round progress bar and every color
        // preference.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_defaults));
        idle();
        assertSettings(new int[]{33, 5, 60, 55, 5, 2, 1}, "#000000", true);
        assertEquals("#000000", prefs().getString(s(R.string.WatchfaceProgressCircleBackgroundColorPreference), null));
        assertEquals("#536DFE", prefs().getString(s(R.string.WatchfaceProgressCircleColorPreference), null));
        assertEquals("#FFFFFF", prefs().getString(s(R.string.WatchfaceTextColorPreference), null));
        // No layout pass is left pending once the defaults are applied.
        assertFalse(activity.getWindow().getDecorView().isLayoutRequested());
    }

    @Test
    public void watchFaceDrawsTimeAndLessonStateAndFollowsBroadcasts() {
        int blue = Color.parseColor("#3F51B5"), orange = Color.parseColor("#FF9800");
        prefs().edit().putString(s(R.string.WatchfaceBackgroundColorPreference), "#3F51B5")
                .putString(s(R.string.WatchfaceProgressCircleColorPreference), "#FF9800").apply();
        // A 320 px square frame, drawn once before it is returned.
        CanvasWatchFaceService.Engine engine = startWatchFace(320);
        Bitmap frame = engine.getFrame();
        // All four corners and the edges between them show the background color.
        for (int xy : new int[]{0, 319}) {
            assertEquals(blue, frame.getPixel(xy, 0));
            assertEquals(blue, frame.getPixel(0, xy));
        }
        assertEquals(blue, frame.getPixel(319, 319));
        // Two horizontal bands of near-white text must each contain more than 20 pixels.
        assertTrue(lightPixels(frame, 65, 100) > 20);
        assertTrue(lightPixels(frame, 110, 140) > 20);
        // At 07:30 no lesson is running, so the ring's pixel is not orange.
        assertNotEquals(orange, frame.getPixel(163, 33));

        // At 08:20 Maths is in progress, and the progress arc covers that pixel after a redraw.
        TestSupport.setNow("2026-12-14 08:20:00");
        engine.invalidate();
        assertEquals(orange, frame.getPixel(163, 33));

        prefs().edit().putString(s(R.string.WatchfaceBackgroundColorPreference), "#4CAF50").apply();
        // The broadcast makes the face reread its preferences and redraw with the new background.
        broadcast("Watchface Updated");
        assertEquals(Color.parseColor("#4CAF50"), engine.getFrame().getPixel(0, 0));

        // An empty timetable JSON has no lessons, so the progress ring is no longer drawn.
        prefs().edit().putString(s(R.string.TimetableDataPreferencesKey), "{}").apply();
        broadcast("Timetable Updated");
        assertNotEquals(orange, engine.getFrame().getPixel(163, 33));
    }

    @Test
    public void progressRingWidthScalesOnceOnALargerWatch() {
        // The width of 20 is the value stored for a 320 px face, while this face is 640 px.
        TestSupport.setNow("2026-12-14 08:20:00");
        prefs().edit().putInt(s(R.string.WatchfaceProgressCircleWidthPreference), 20)
                .putString(s(R.string.WatchfaceProgressCircleColorPreference), "#FF9800").apply();
        CanvasWatchFaceService.Engine engine = startWatchFace(640);
        // One pixel near the top edge is on the ring and one further in is not, which bounds how
        // wide the ring was drawn at double size.
        assertEquals(Color.parseColor("#FF9800"), engine.getFrame().getPixel(330, 66));
        assertNotEquals(Color.parseColor("#FF9800"), engine.getFrame().getPixel(330, 100));
    }

    @Test
    public void ambientModeBeforeTheFirstFrameDrawsWithBurnInProtection() {
        prefs().edit().putString(s(R.string.WatchfaceBackgroundColorPreference), "#3F51B5").apply();
        // No surface size is set and no frame is invalidated before ambient mode starts. With
        // burn-in protection the face draws black despite the blue preference.
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        engine.onCreate(null);
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_BURN_IN_PROTECTION, true);
        engine.onPropertiesChanged(properties);
        engine.setAmbientMode(true);
        assertEquals(Color.BLACK, engine.getFrame().getPixel(0, 0));
    }

    /**
     * The order is create, size, visible, then invalidate, so the first frame is drawn at the
     * requested size.
     */
    private static CanvasWatchFaceService.Engine startWatchFace(int size) {
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        engine.onCreate(null);
        engine.setSurfaceSize(size, size);
        engine.setVisible(true);
        engine.invalidate();
        return engine;
    }

    /**
     * Counts pixels whose red, green and blue all exceed 200, from row top inclusive to row bottom
     * exclusive.
     */
    private static int lightPixels(Bitmap frame, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                int c = frame.getPixel(x, y);
                count += Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Sends a local ACTION_SEND broadcast with the "message" extra. Idling the looper delivers it
     * before the caller reads the frame.
     */
    private static void broadcast(String message) {
        LocalBroadcastManager.getInstance(TestSupport.app()).sendBroadcast(new Intent(Intent.ACTION_SEND).putExtra("message", message));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Compares the seven integer settings in key order, then the background and the round-progress
     * flag. The getBoolean default is the opposite of the expected value, so a missing key fails
     * the check.
     */
    private static void assertSettings(int[] values, String background, boolean roundProgress) {
        int[] keys = {R.string.WatchfaceScreenMarginPreference, R.string.WatchfaceProgressCircleWidthPreference,
                R.string.WatchfaceUpperTextMarginPreference, R.string.WatchfaceLowerTextMarginPreference,
                R.string.WatchfaceTimeFontSizePreference, R.string.WatchfaceMainFontSizePreference, R.string.WatchfaceOtherFontSizePreference};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(s(keys[i]), values[i], prefs().getInt(s(keys[i]), -1));
        }
        assertEquals(background, prefs().getString(s(R.string.WatchfaceBackgroundColorPreference), null));
        assertEquals(roundProgress, prefs().getBoolean(s(R.string.WatchfaceRoundProgressBarPreference), !roundProgress));
    }

    static void idle() {
        // Advances the main looper clock by 150 ms, running everything due within that span.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return TestSupport.app().getSharedPreferences(s(R.string.PreferencesFileKey), 0);
    }

    static String s(int id) {
        return TestSupport.app().getString(id);
    }
}
