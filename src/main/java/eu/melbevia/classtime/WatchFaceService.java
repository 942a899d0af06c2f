/*
 * Draws a watch face that shows the current time and the state of the school day, read from a
 * TimetableEngineReadOnly: the current lesson or break, the next or first lesson and its room, the
 * time left, and a progress bar drawn either as a ring or as a square outline. Settings and the
 * stored timetable both come from one SharedPreferences file. Paints and geometry are built lazily
 * on the first onDraw, because they depend on the screen bounds. In interactive mode a Handler
 * redraws about three times a second, and in ambient mode onTimeTick drives redraws. A local
 * broadcast receiver reloads the timetable or forces a full rebuild, and visibility changes are
 * announced with local broadcasts.
 */
package eu.melbevia.classtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchFaceService extends CanvasWatchFaceService {
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds all drawing state for one watch face surface. onCreate sets up the style, the reusable
     * time object and the broadcast wiring, while initialize, which needs the Rect passed to
     * onDraw, builds everything that depends on screen size.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Redraw period in interactive mode, in milliseconds; the handler aligns each wake-up to a
         * multiple of this value of wall-clock time.
         */
        static final int INTERACTIVE_UPDATE_RATE_MS = 333;
        /**
         * Reused for every frame and set to the current time inside onDraw, instead of allocating
         * a new object on each draw.
         */
        Time nowTime;
        private String time, mainText, underTextOne, underTextTwo, timeLeft, percentageText;
        /**
         * Values prefixed with scaled are in pixels, already multiplied by scale; textStartY is
         * the top text offset and textEndY the baseline of the lowest text line, both in pixels.
         */
        private float textStart, textStartY, textEndY, scaledTimeFontSize, scaledMainFontSize, scaledOtherFontSize, scaledProgressCircleWidth, scale, scaledScreenMargin;
        /**
         * Start and end points of the five straight segments of the square progress bar, plus the
         * current end point of each segment's filled part; linePercentage is reused as the fill
         * fraction of whichever segment is being drawn.
         */
        private float l1x1, l1y1, l1x2, l1y2, l2x1, l2y1, l2x2, l2y2, l3x1, l3y1, l3x2, l3y2, l4x1, l4y1, l4x2, l4y2, l5x1, l5y1, l5x2, l5y2, l1x2progress, l2y2progress, l3x2progress, l4y2progress, l5x2progress, linePercentage;
        /**
         * Unscaled font sizes, as for a 320-pixel-wide screen; readPreferences overwrites each one
         * unless the stored index lies outside 0 to 6.
         */
        private float timeFontSize = 39, mainFontSize = 30, otherFontSize = 21, progressCircleWidth;
        private float percentage;
        private JSONObject json;
        private Paint backgroundPaint, circlePaint, arcPaint, paintTime, paintMain, paintOtherMedium, paintOtherLight;
        /**
         * Display capabilities reported through onPropertiesChanged; applyScreenProtection reads
         * both.
         */
        private boolean lowBitAmbient = false, burnInProtection = false;
        /**
         * False until the first onDraw has built the paints and geometry, and set back to false by
         * a "Watchface Updated" message so that the next frame rebuilds them.
         */
        private boolean initialized = false;
        /**
         * Cleared in ambient mode, so the clock and the in-lesson countdown drop their seconds.
         */
        private boolean showSeconds = true;
        /**
         * Oval bounds for the round progress bar, inset from the screen edges by the scaled screen
         * margin.
         */
        private RectF rectF;
        private RectF progressSquareBackground;
        private int backgroundColor, progressCircleBackgroundColor, progressCircleColor, textColor;
        private boolean roundProgressBar;
        private Typeface robotoThin, robotoMedium, robotoLight;
        private TimetableEngineReadOnly timetableEngine;
        /**
         * Prebuilt broadcasts carrying the message extra WF1 or WF0, sent when the face becomes
         * visible or hidden.
         */
        Intent watchfaceVisibleMessageIntent, watchfaceInvisibleMessageIntent;
        private MessageReceiver messageReceiver;

        // Handler to update the time periodically in interactive mode.
        private final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Each MSG_UPDATE_TIME redraws the face and, while it is visible and interactive,
                // reschedules itself for the next multiple of 333 ms. For example, when
                // currentTimeMillis % 333 is 100, the next message comes 233 ms later. Once
                // shouldTimerBeRunning turns false the chain stops, and only updateTimer can post
                // a new message.
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Reads layout, font and colour settings into fields. It needs scale to be set first,
         * because every margin and size is stored in units of a 320-pixel-wide screen and
         * multiplied by scale here. It only fills fields, so paints built earlier do not change
         * until initialize runs again.
         */
        private void readPreferences(Rect bounds) {
            // Retrieving the stored configured values
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
            // Example: with the default upper margin of 60 on a 400-pixel-wide screen (scale
            // 1.25), text starts 75 pixels from the top.
            textStartY = prefs.getInt(getString(R.string.WatchfaceUpperTextMarginPreference), 60) * scale;
            // The lower margin is measured up from the bottom edge, so textEndY is an absolute y
            // coordinate, used as the baseline of the percentage text.
            textEndY = bounds.bottom - prefs.getInt(getString(R.string.WatchfaceLowerTextMarginPreference), 55) * scale;
            // Kept unscaled here; scaledProgressCircleWidth is derived from it further down.
            progressCircleWidth = prefs.getInt(getString(R.string.WatchfaceProgressCircleWidthPreference), 5);
            scaledScreenMargin = prefs.getInt(getString(R.string.WatchfaceScreenMarginPreference), 33) * scale;

            // The stored value is an index into seven fixed sizes from 17 to 44. An index outside
            // 0 to 6 matches no case and leaves the previous size in place. The main and other
            // text sizes below use the same table with different default indexes.
            switch (prefs.getInt(getString(R.string.WatchfaceTimeFontSizePreference), 5)) {
                case 0:
                    timeFontSize = 17;
                    break;
                case 1:
                    timeFontSize = 21;
                    break;
                case 2:
                    timeFontSize = 26;
                    break;
                case 3:
                    timeFontSize = 30;
                    break;
                case 4:
                    timeFontSize = 35;
                    break;
                case 5:
                    timeFontSize = 39;
                    break;
                case 6:
                    timeFontSize = 44;
                    break;
            }
            scaledTimeFontSize = timeFontSize * scale;

            switch (prefs.getInt(getString(R.string.WatchfaceMainFontSizePreference), 2)) {
                case 0:
                    mainFontSize = 17;
                    break;
                case 1:
                    mainFontSize = 21;
                    break;
                case 2:
                    mainFontSize = 26;
                    break;
                case 3:
                    mainFontSize = 30;
                    break;
                case 4:
                    mainFontSize = 35;
                    break;
                case 5:
                    mainFontSize = 39;
                    break;
                case 6:
                    mainFontSize = 44;
                    break;
            }
            scaledMainFontSize = mainFontSize * scale;

            switch (prefs.getInt(getString(R.string.WatchfaceOtherFontSizePreference), 1)) {
                case 0:
                    otherFontSize = 17;
                    break;
                case 1:
                    otherFontSize = 21;
                    break;
                case 2:
                    otherFontSize = 26;
                    break;
                case 3:
                    otherFontSize = 30;
                    break;
                case 4:
                    otherFontSize = 35;
                    break;
                case 5:
                    otherFontSize = 39;
                    break;
                case 6:
                    otherFontSize = 44;
                    break;
            }
            scaledOtherFontSize = otherFontSize * scale;

            scaledProgressCircleWidth = progressCircleWidth * scale;

            // Colours are stored as strings and parsed with Color.parseColor; by default the
            // background and the ring track are black and the text is white.
            backgroundColor = Color.parseColor(prefs.getString(getString(R.string.WatchfaceBackgroundColorPreference), "#000000"));
            progressCircleBackgroundColor = Color.parseColor(prefs.getString(getString(R.string.WatchfaceProgressCircleBackgroundColorPreference), "#000000"));
            progressCircleColor = Color.parseColor(prefs.getString(getString(R.string.WatchfaceProgressCircleColorPreference), "#536DFE"));
            textColor = Color.parseColor(prefs.getString(getString(R.string.WatchfaceTextColorPreference), "#FFFFFF"));
            // True selects the ring progress bar in onDraw, and false selects the square outline.
            roundProgressBar = prefs.getBoolean(getString(R.string.WatchfaceRoundProgressBarPreference), true);
        }

        /**
         * Replaces the timetable engine with a new one built from the JSON string stored in
         * preferences, or from an empty object when nothing is stored yet. It is called on every
         * full initialization and on each "Timetable Updated" message.
         */
        private void loadTimetable() {
            // Loading timetable from storage
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
            String timetableData = prefs.getString(getString(R.string.TimetableDataPreferencesKey), "{}");
            timetableEngine = new TimetableEngineReadOnly(getApplicationContext(), timetableData);
        }

        /**
         * Builds everything that depends on the screen size, in a fixed order: the timetable, then
         * scale, then the preferences (which need scale), then the paints and geometry (which need
         * the preference values). Paints are created here with their interactive settings, and
         * onDraw applies any ambient adjustments right after this returns.
         */
        private void initialize(Rect bounds) {
            loadTimetable();

            // Layout is designed for a 320-pixel-wide screen, and scale converts those design
            // units into pixels for the actual width: 1.0 at 320 pixels, 1.5 at 480.
            scale = bounds.width() / 320.0f;
            Log.v("CLASSTIME_LOG", "Scale: " + scale);

            readPreferences(bounds);

            // Creating watchface elements
            backgroundPaint = new Paint();
            backgroundPaint.setColor(backgroundColor);

            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setColor(progressCircleBackgroundColor);
            circlePaint.setStrokeWidth(scaledProgressCircleWidth);

            arcPaint = new Paint();
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setColor(progressCircleColor);
            arcPaint.setStrokeWidth(scaledProgressCircleWidth);

            // The stroke is centred on this oval, so half of the stroke width lies outside the
            // margin.
            rectF = new RectF(scaledScreenMargin, scaledScreenMargin, bounds.right * 1f - scaledScreenMargin, bounds.bottom * 1f - scaledScreenMargin);

            paintTime = new Paint();
            paintTime.setAntiAlias(true);
            paintTime.setColor(textColor);
            // Roboto Thin is also kept in a field, because applyScreenProtection switches the
            // other text paints to it under burn-in protection.
            robotoThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
            paintTime.setTypeface(robotoThin);
            paintTime.setTextSize(scaledTimeFontSize);

            paintMain = new Paint();
            paintMain.setAntiAlias(true);
            paintMain.setColor(textColor);
            robotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
            paintMain.setTypeface(robotoMedium);
            paintMain.setTextSize(scaledMainFontSize);

            paintOtherMedium = new Paint();
            paintOtherMedium.setAntiAlias(true);
            paintOtherMedium.setColor(textColor);
            paintOtherMedium.setTypeface(robotoMedium);
            paintOtherMedium.setTextSize(scaledOtherFontSize);

            paintOtherLight = new Paint();
            paintOtherLight.setAntiAlias(true);
            paintOtherLight.setColor(textColor);
            robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            paintOtherLight.setTypeface(robotoLight);
            paintOtherLight.setTextSize(scaledOtherFontSize);


            // Creating the rectangle and lines for square progress
            progressSquareBackground = new RectF();
            // Uses the same inset as rectF, so the square outline follows the same margin the ring
            // would.
            progressSquareBackground.set(bounds.left + scaledScreenMargin, bounds.top + scaledScreenMargin, bounds.right - scaledScreenMargin, bounds.bottom - scaledScreenMargin);
            // The five segments trace the square clockwise from the top centre: the right half of
            // the top edge, the right edge, the bottom edge, the left edge, and the left half of
            // the top edge. Each segment after the first starts half a stroke width inward and
            // each segment ends half a stroke width beyond the corner, so with the default butt
            // caps neighbouring strokes overlap and fill the corners.
            l1x1 = bounds.centerX();
            l1y1 = bounds.top + scaledScreenMargin;
            l1x2 = bounds.right - scaledScreenMargin + scaledProgressCircleWidth / 2;
            l1y2 = bounds.top + scaledScreenMargin;
            l2x1 = bounds.right - scaledScreenMargin;
            l2y1 = bounds.top + scaledScreenMargin + scaledProgressCircleWidth / 2;
            l2x2 = bounds.right - scaledScreenMargin;
            l2y2 = bounds.bottom - scaledScreenMargin + scaledProgressCircleWidth / 2;
            l3x1 = bounds.right - scaledScreenMargin - scaledProgressCircleWidth / 2;
            l3y1 = bounds.bottom - scaledScreenMargin;
            l3x2 = bounds.left + scaledScreenMargin - scaledProgressCircleWidth / 2;
            l3y2 = bounds.bottom - scaledScreenMargin;
            l4x1 = bounds.left + scaledScreenMargin;
            l4y1 = bounds.bottom - scaledScreenMargin - scaledProgressCircleWidth / 2;
            l4x2 = bounds.left + scaledScreenMargin;
            l4y2 = bounds.top + scaledScreenMargin - scaledProgressCircleWidth / 2;
            l5x1 = bounds.left + scaledScreenMargin + scaledProgressCircleWidth / 2;
            l5y1 = bounds.top + scaledScreenMargin;
            l5x2 = bounds.centerX();
            l5y2 = bounds.top + scaledScreenMargin;
        }

        /**
         * The fast redraw timer runs only while the face is shown and interactive; in ambient mode
         * the per-minute onTimeTick redraws instead.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // Card peeks are short and drawn opaque, and the system clock is hidden because the
            // face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(WatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setShowUnreadCountIndicator(false)
                    .build());

            nowTime = new Time();

            // Registering for local broadcast messages
            IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
            // The receiver listens for local ACTION_SEND broadcasts. The engine's own visibility
            // broadcasts use the same action, so it also receives WF1 and WF0; these match neither
            // branch in MessageReceiver and are ignored.
            messageReceiver = new MessageReceiver();
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, messageFilter);

            // Built once here and reused by onVisibilityChanged on every visibility change.
            watchfaceVisibleMessageIntent = new Intent();
            watchfaceInvisibleMessageIntent = new Intent();
            watchfaceVisibleMessageIntent.setAction(Intent.ACTION_SEND);
            watchfaceInvisibleMessageIntent.setAction(Intent.ACTION_SEND);
            watchfaceVisibleMessageIntent.putExtra("message", "WF1");
            watchfaceInvisibleMessageIntent.putExtra("message", "WF0");
        }

        @Override
        public void onDestroy() {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
            super.onDestroy();
        }

        /**
         * Adjusts the already built paints for the current mode, so it must run after initialize.
         * With burn-in protection in ambient mode it forces a black background, thin typefaces,
         * 1-pixel progress strokes and no anti-aliasing. Otherwise it restores the configured
         * values, so it can be called repeatedly in either direction. Low-bit ambient on its own
         * only turns anti-aliasing off.
         */
        private void applyScreenProtection(boolean inAmbientMode) {
            boolean effectiveAntiAlias = true;
            if (burnInProtection && inAmbientMode) {
                backgroundPaint.setColor(Color.parseColor("#000000"));
                // paintTime is not touched, since it already uses the thin typeface.
                paintMain.setTypeface(robotoThin);
                paintOtherMedium.setTypeface(robotoThin);
                paintOtherLight.setTypeface(robotoThin);
                circlePaint.setStrokeWidth(1);
                arcPaint.setStrokeWidth(1);
                effectiveAntiAlias = false;
            }
            else {
                backgroundPaint.setColor(backgroundColor);
                paintMain.setTypeface(robotoMedium);
                paintOtherMedium.setTypeface(robotoMedium);
                paintOtherLight.setTypeface(robotoLight);
                circlePaint.setStrokeWidth(scaledProgressCircleWidth);
                arcPaint.setStrokeWidth(scaledProgressCircleWidth);
            }
            if (lowBitAmbient && inAmbientMode) {
                effectiveAntiAlias = false;
            }

            circlePaint.setAntiAlias(effectiveAntiAlias);
            arcPaint.setAntiAlias(effectiveAntiAlias);
            paintTime.setAntiAlias(effectiveAntiAlias);
            paintMain.setAntiAlias(effectiveAntiAlias);
            paintOtherMedium.setAntiAlias(effectiveAntiAlias);
            paintOtherLight.setAntiAlias(effectiveAntiAlias);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Only stores the flags; they take effect at the next applyScreenProtection call,
            // which happens on an ambient mode change or a rebuild.
            lowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            burnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            // In ambient mode this per-minute callback is what updates the displayed minutes,
            // since the handler timer is stopped there.
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Ambient frames come at most about once a minute, so seconds would not stay current.
            showSeconds = !inAmbientMode;
            // Before the first frame there are no paints yet; onDraw applies it once they are made
            if (initialized) {
                applyScreenProtection(inAmbientMode);
            }
            // Stops the fast handler when entering ambient mode and restarts it on returning to
            // interactive mode.
            updateTimer();
            invalidate();
        }

        /**
         * Each frame asks the timetable engine for a status JSON and turns it into up to six text
         * lines and a progress percentage, then draws the text and the progress bar. The
         * lessonsProgress field selects one of four states: in, none, before or after. Any other
         * value leaves only the clock text.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Also re-runs after a "Watchface Updated" message, which re-reads all preferences and
            // rebuilds the paints, and then applies the current mode's screen protection to them.
            if (!initialized) {
                initialize(bounds);
                initialized = true;
                // Without this step, a rebuild while in ambient mode would keep the interactive
                // paints until the next mode change.
                applyScreenProtection(isInAmbientMode());
            }

            // Getting latest timetable status data from the Timetable Engine
            time = "";
            mainText = "";
            underTextOne = "";
            underTextTwo = "";
            timeLeft = "";
            percentageText = "";
            percentage = 0;
            // All text fields are cleared every frame, so a state that sets fewer lines does not
            // keep text from the previous state. If parsing fails partway, whatever was set before
            // the exception is still drawn; for example, only the clock appears when
            // lessonsProgress is missing.
            try {
                json = new JSONObject(timetableEngine.getStatusJson());
                // twentyFourHours is true only when the application's hourFormatter returns 24 for
                // the argument 24.
                boolean twentyFourHours = ((ClassTimeApplication)getApplication()).hourFormatter(24) == 24;

                nowTime.setToNow();

                // Formatting the current time
                if (showSeconds) {
                    if (twentyFourHours) {
                        time = nowTime.format("%H:%M:%S");
                    } else {
                        time = nowTime.format("%I:%M:%S");
                    }
                }
                else {
                    if (twentyFourHours) {
                        time = nowTime.format("%H:%M");
                    } else {
                        time = nowTime.format("%I:%M");
                    }
                }
                if (json.getString("lessonsProgress").equals("in")) {
                    if (json.optString("lessonOrBreak").equals("lesson")) {
                        // Shows the lesson name for a lesson; any other lessonOrBreak value shows
                        // the break label.
                        mainText = json.optString("lessonName", "NOT SET");
                    } else {
                        mainText = getString(R.string.Break);
                    }

                    // Calculating time left for the current lesson
                    String temp = json.optString("nextInMinutes", "NOT SET");
                    // Minutes of 60 or more become hours and zero-padded minutes, so 75 becomes
                    // "1:15". With seconds the result reads "1:15:07" plus the label; without
                    // seconds the suffix is h or m, so 75 minutes shows "1:15h" and 5 minutes
                    // shows "5m". If the value is not a number, nextInMinutesTotal stays 0 and the
                    // raw string is used as it is.
                    int nextInMinutesTotal = 0;
                    try {
                        nextInMinutesTotal = Integer.parseInt(temp);
                        if(nextInMinutesTotal >= 60) {
                            temp = nextInMinutesTotal / 60 + ":" + String.format("%02d", nextInMinutesTotal % 60);
                        }

                    } catch (NumberFormatException e) {

                    }

                    if(showSeconds) {
                        temp += ":" + String.format("%02d", Integer.parseInt(json.optString("nextInSeconds", "NOT SET"))) + " " + getString(R.string.leftToEnd);
                    } else {
                        if (nextInMinutesTotal >= 60) {
                            temp += "h " + getString(R.string.leftToEnd);
                        } else {
                            temp += "m " + getString(R.string.leftToEnd);
                        }
                    }
                    timeLeft = temp;

                    // Retrieving the name of the next lesson
                    if (json.optString("thisIsLastLesson", "false").equals("false")) {
                        // The room line is added only when the room string is not empty; for the
                        // last lesson the second line stays empty.
                        underTextOne = getString(R.string.NextLesson) + " " + json.optString("nextLessonName", "NOT SET");

                        temp = json.optString("nextLessonRoom", "NOT SET");
                        if (temp.length() > 0) underTextTwo = getString(R.string.InRoom) + " " + temp;
                    }
                    else {
                        underTextOne = getString(R.string.NextLesson) + " " + getString(R.string.LessonsFinished);
                    }

                    // A missing max falls back to a divisor of 1. Example: progress 30 of max 45
                    // gives 66.67 for the bar, while the integer arithmetic of the text gives 3000
                    // / 45 = 66, shown as "66%".
                    percentage = json.optInt("lessonProgress", 0) * 100.f / json.optInt("lessonProgressMax", 1);
                    percentageText = json.optInt("lessonProgress", 0) * 100 / json.optInt("lessonProgressMax", 1) + "%";
                }
                else if (json.getString("lessonsProgress").equals("none")) {
                    Time today = new Time();
                    today.setToNow();
                    // Saturday and Sunday show the weekend label; every other day with no lessons
                    // shows the no-lessons label.
                    if (today.weekDay != Time.SATURDAY && today.weekDay != Time.SUNDAY) mainText = getString(R.string.NoLessonsToday);
                    else mainText = getString(R.string.Weekend);
                }
                else if (json.getString("lessonsProgress").equals("before")) {
                    mainText = getString(R.string.BeforeLessons);

                    // Calculating the time left till the first lesson
                    String temp = json.optString("nextInMinutes", "NOT SET");
                    try {
                        // Same hour conversion as in the lesson branch: 130 minutes becomes
                        // "2:10".
                        int nextInMinutesTotal = Integer.parseInt(temp);
                        if(nextInMinutesTotal >= 60) {
                            temp = nextInMinutesTotal / 60 + ":" + String.format("%02d", nextInMinutesTotal % 60);
                        }
                    } catch (NumberFormatException e) {

                    }
                    // Unlike the in-lesson countdown, the countdown to the first lesson always
                    // includes seconds, even in ambient mode.
                    timeLeft = temp + ":" + String.format("%02d", Integer.parseInt(json.optString("nextInSeconds", "NOT SET"))) + " " + getString(R.string.ToFirst);

                    // Retrieving the name of the first lesson
                    underTextOne = getString(R.string.FirstLesson) + " " + json.optString("nextLessonName", "NOT SET");

                    temp = json.optString("nextLessonRoom", "NOT SET");
                    if (temp.length() > 0) underTextTwo = getString(R.string.InRoom) + " " + temp;
                }
                else if (json.getString("lessonsProgress").equals("after")) {
                    // After the last lesson only the main text is set; the countdown, percentage
                    // text and progress stay empty or zero.
                    mainText = getString(R.string.LessonsFinished);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Drawing watchface elements
            canvas.drawPaint(backgroundPaint);

            // Time
            textStart = (bounds.width() - paintTime.measureText(time)) / 2;
            // Each line is centred horizontally by measuring its string. The clock baseline is
            // textStartY plus one time-font height, the main text sits another time-font height
            // lower, and each under-text line sits a further main-font height below that.
            canvas.drawText(time, textStart, textStartY + scaledTimeFontSize, paintTime);

            // Main text under clock
            textStart = (bounds.width() - paintMain.measureText(mainText)) / 2;
            canvas.drawText(mainText, textStart, textStartY + scaledTimeFontSize * 2, paintMain);

            textStart = (bounds.width() - paintOtherMedium.measureText(underTextOne)) / 2;
            canvas.drawText(underTextOne, textStart, textStartY + scaledTimeFontSize * 2 + scaledMainFontSize, paintOtherMedium);

            textStart = (bounds.width() - paintOtherMedium.measureText(underTextTwo)) / 2;
            canvas.drawText(underTextTwo, textStart, textStartY + scaledTimeFontSize * 2 + scaledMainFontSize * 2, paintOtherMedium);

            textStart = (bounds.width() - paintOtherLight.measureText(timeLeft)) / 2;
            // The time-left line sits 1.2 other-font heights above the percentage line, whose
            // baseline is textEndY.
            canvas.drawText(timeLeft, textStart, (float) (textEndY - scaledOtherFontSize * 1.2), paintOtherLight);

            textStart = (bounds.width() - paintOtherLight.measureText(percentageText)) / 2;
            canvas.drawText(percentageText, textStart, textEndY, paintOtherLight);

            // Fills the area reported for a peeking card with the background colour, hiding any
            // text behind it; the progress bar is drawn afterwards and so stays on top.
            canvas.drawRect(getPeekCardPosition(), backgroundPaint);

            if(roundProgressBar) {
                // The full track is drawn first in the track colour, then the progress arc from
                // 270 degrees, which is the top of the oval in Android's clockwise angle system,
                // sweeping that share of 360 degrees.
                canvas.drawArc(rectF, 0, 360, false, circlePaint);
                canvas.drawArc(rectF, 270, percentage / 100 * 360, false, arcPaint);
            }
            else {
                canvas.drawRect(progressSquareBackground, circlePaint);

                // The half-length top segments each cover 12.5 percent of the total and the full
                // sides 25 percent each, hence factors 8 and 4 and offsets of 12.5, 37.5, 62.5 and
                // 87.5. Example at 50 percent: segment 1 is 1, segment 2 is (50 - 12.5) / 100 * 4
                // = 1.5 clamped to 1, segment 3 is 0.5, and segments 4 and 5 clamp to 0.
                linePercentage = Math.min(percentage/100*8, 1);
                l1x2progress = l1x1 + (l1x2 - l1x1) * linePercentage;
                canvas.drawLine(l1x1, l1y1, l1x2progress, l1y2, arcPaint);
                linePercentage = (float)Math.min((percentage-12.5)/100*4, 1);
                // Clamping at 0 keeps segments that have not started yet from being drawn
                // backwards.
                linePercentage = Math.max(linePercentage, 0);
                l2y2progress = l2y1 + (l2y2 - l2y1) * linePercentage;
                canvas.drawLine(l2x1, l2y1, l2x2, l2y2progress, arcPaint);
                linePercentage = (float)Math.min((percentage-37.5)/100*4, 1);
                linePercentage = Math.max(linePercentage, 0);
                // The bottom and left segments run toward smaller coordinates, so their filled
                // length is subtracted from the start point.
                l3x2progress = l3x1 - (l3x1 - l3x2) * linePercentage;
                canvas.drawLine(l3x1, l3y1, l3x2progress, l3y2, arcPaint);
                linePercentage = (float)Math.min((percentage-62.5)/100*4, 1);
                linePercentage = Math.max(linePercentage, 0);
                l4y2progress = l4y1 - (l4y1 - l4y2) * linePercentage;
                canvas.drawLine(l4x1, l4y1, l4x2, l4y2progress, arcPaint);
                linePercentage = (float)Math.min((percentage-87.5)/100*8, 1);
                linePercentage = Math.max(linePercentage, 0);
                l5x2progress = l5x1 + (l5x2 - l5x1) * linePercentage;
                canvas.drawLine(l5x1, l5y1, l5x2progress, l5y2, arcPaint);
            }
        }

        private void updateTimer() {
            // Removing pending messages first prevents two timer chains from running at once when
            // this is called repeatedly.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // Announces visibility to other components in the same process through local
                // broadcasts; the timer is then started or stopped to match.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(watchfaceVisibleMessageIntent);
            }
            else {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(watchfaceInvisibleMessageIntent);
            }
            updateTimer();
        }

        /**
         * Reacts to local broadcasts carrying a message extra. A timetable update reloads only the
         * timetable, while a watch face update clears initialized, so the next onDraw rebuilds the
         * preferences, paints, geometry and timetable. Other messages are ignored.
         */
        public class MessageReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String messageReceived = intent.getStringExtra("message");
                if (messageReceived.equals("Timetable Updated")) {
                    loadTimetable();
                    invalidate();
                    Log.v("CLASSTIME_LOG", "WatchFaceService reloaded timetable because it was updated.");
                }
                else if (messageReceived.equals("Watchface Updated")) {
                    initialized = false;
                    invalidate();
                    Log.v("CLASSTIME_LOG", "WatchFaceService updated Watchface.");
                }
            }
        }
    }
}
