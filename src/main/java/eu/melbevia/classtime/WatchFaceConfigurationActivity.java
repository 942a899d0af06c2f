/*
 * Lets the user tune the look of a watch face on a phone, showing a live preview drawn on a
 * SurfaceView and sending the settings to the watch. onResume binds each switch, seek bar, spinner
 * and color circle to a key in one SharedPreferences file, restores the saved values, and starts a
 * 100 ms redraw loop that onPause stops. Most controls write their value both to preferences and
 * to a field. drawWatchFaceOnCanvas reads only the fields, while sendWatchfacePreferences rereads
 * preferences, so each handler stores before it sends. The preview shows either live timetable
 * status or a fixed sample, scaled from a 320-unit reference width.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onColorSelected, required by SelectColorDialogFragment.ColorSelectedListener, is where a chosen
 * color is applied to the preview, stored and sent.
 */
public class WatchFaceConfigurationActivity extends AppCompatActivity implements SelectColorDialogFragment.ColorSelectedListener {

    /**
     * Preview surface. Its size is set in the layout callback in onResume, and each frame paints
     * all of it.
     */
    SurfaceView surfaceView;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity. That is the main thread, where the surface and view calls in updateFrame run.
     */
    Handler timerHandler = new Handler();
    /**
     * Redraws, then posts itself again 100 ms later, so the preview clock and countdown update
     * about ten times a second. onResume posts it first and onPause removes it, which ends the
     * chain.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            updateFrame();
            timerHandler.postDelayed(this, 100);
        }
    };


    /**
     * Layout values are in units of a 320-wide reference face, and drawWatchFaceOnCanvas
     * multiplies each by width/320. Margins and stroke width come from seek bars; the three font
     * sizes come from spinner indices mapped to point values.
     */
    private float screenMargin;
    /**
     * Initial font sizes, used until a spinner listener first assigns them.
     */
    private float timeFontSize = 39;
    private float mainFontSize = 30;
    private float otherFontSize = 21;
    private int upperTextMargin;
    private int lowerTextMargin;
    private float progressCircleWidth;
    /**
     * True shows live timetable status, false a fixed sample frame. Set by the real/test switch.
     */
    private boolean realOrTest;
    /**
     * True draws progress as a circular arc, false as a square outline.
     */
    private boolean roundProgressBar;
    /**
     * The four colors are ARGB ints parsed from hex strings stored in preferences.
     * readColorsFromPreferences refreshes all of them at once.
     */
    private int backgroundColor;
    private int progressCircleBackgroundColor;
    private int progressCircleColor;
    private int textColor;
    /**
     * Loaded in onCreate. Thin is used for the time, medium for the lesson and next-lesson lines,
     * and light for the countdown and percentage.
     */
    Typeface robotoLight;
    Typeface robotoMedium;
    Typeface robotoThin;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPumpContextWrapper lets ViewPump intercept view
        // inflation for this activity. This has to happen here, before any layout is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Only inflates the layout and loads fonts. All control binding is in onResume, so it is
     * redone on every resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_face_configuration);

        surfaceView = findViewById(R.id.surfaceView);

        // Fonts are read from the assets folder once and reused by every frame.
        robotoThin = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Thin.ttf");
        robotoMedium = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
        robotoLight = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");

    }

    /**
     * Draws one preview frame straight onto the surface. It is called from the timer and from
     * control listeners, some of which run in onResume before the surface exists. The validity
     * check makes those early calls return without drawing.
     */
    private void updateFrame() {
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (!surfaceHolder.getSurface().isValid()) {
            return;
        }
        // lockCanvas must be paired with unlockCanvasAndPost. The frame appears only after the
        // post, and the surface stays locked until then.
        Canvas canvas = surfaceHolder.lockCanvas();
        // The bounds start at 0,0, so in the drawing code bounds.right and bounds.bottom equal the
        // surface width and height.
        drawWatchFaceOnCanvas(canvas, new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight()));
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Binds every control, restores saved values, reads the colors and starts the redraw timer.
     * For switches and seek bars the listener is attached before the saved value is set. The
     * store-and-redraw path therefore also runs on restore whenever the saved value differs from
     * the widget's current one.
     */
    @Override
    public void onResume() {
        super.onResume();

        final RelativeLayout previewRelativeLayout = findViewById(R.id.relativeLayoutPreview);
        ViewTreeObserver vto = previewRelativeLayout.getViewTreeObserver();
        // Before layout the preview height is 0, so the overlay and the surface are sized from
        // inside a global layout callback, once: setting their sizes lays the screen out again.
        // The overlay is made square at the preview's height, and the surface is made a square of
        // the same fraction of it.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int previewLayoutSize = previewRelativeLayout.getHeight();

                ImageView imageView = findViewById(R.id.imageView);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.height = previewLayoutSize;
                params.width = previewLayoutSize;
                imageView.setLayoutParams(params);

                params = surfaceView.getLayoutParams();
                // Example: a 400-pixel preview gives 400 × 0.82051283 = 328.2, cut to 328 pixels
                // by the int cast.
                params.height = params.width = (int)(previewLayoutSize*0.82051283f);
                surfaceView.setLayoutParams(params);
            }
        });

        // All controls read and write this one private preferences file. readColorsFromPreferences
        // and sendWatchfacePreferences open the same file by the same key.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);

        final Switch roundPreviewSwitch = findViewById(R.id.switchRoundPreview);
        // Only swaps the overlay between the round and square frames and remembers the choice. It
        // neither redraws nor sends, since drawWatchFaceOnCanvas does not read this setting.
        roundPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ImageView imageView = findViewById(R.id.imageView);
                if (checked) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.watch_face_configuration_overlay));
                    sharedPreferences.edit().putBoolean(getString(R.string.WatchfaceRoundPreviewPreference), true).apply();
                } else {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.watch_face_configuration_overlay_square));
                    sharedPreferences.edit().putBoolean(getString(R.string.WatchfaceRoundPreviewPreference), false).apply();
                }
            }
        });
        // Default true. setChecked calls the listener only when the state changes, so the overlay
        // is swapped here only if the saved state differs from the switch's current one.
        roundPreviewSwitch.setChecked(sharedPreferences.getBoolean(getString(R.string.WatchfaceRoundPreviewPreference), true));

        final Switch realTestSwitch = findViewById(R.id.switchRealTest);
        // Stored and redrawn but never sent to the watch, because it only chooses what the preview
        // shows.
        realTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                realOrTest = checked;
                sharedPreferences.edit().putBoolean(getString(R.string.WatchfaceRealOrTestPreference), realOrTest).apply();
                updateFrame();
            }
        });
        realTestSwitch.setChecked(sharedPreferences.getBoolean(getString(R.string.WatchfaceRealOrTestPreference), true));
        // Read back from the switch because setChecked skips the listener when the state is
        // unchanged, and then the field would not be set.
        realOrTest = realTestSwitch.isChecked();

        final Switch roundProgressSwitch = findViewById(R.id.switchRoundProgressBar);
        roundProgressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                roundProgressBar = checked;
                sharedPreferences.edit().putBoolean(getString(R.string.WatchfaceRoundProgressBarPreference), checked).apply();
                updateFrame();
                // Unlike the real/test choice, this setting is part of what
                // sendWatchfacePreferences sends.
                sendWatchfacePreferences();
            }
        });
        roundProgressSwitch.setChecked(sharedPreferences.getBoolean(getString(R.string.WatchfaceRoundProgressBarPreference), true));
        roundProgressBar = roundProgressSwitch.isChecked();

        final SeekBar screenMarginSeekBar = findViewById(R.id.seekBarScreenMargin);
        // Each progress step stores and redraws at once. Sending waits for onStopTrackingTouch, so
        // a drag sends one update when released rather than one per step.
        screenMarginSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                screenMargin = progress;
                TextView textView = findViewById(R.id.textViewScreenMargin);
                // Zero-padded to two digits, so 5 shows as 05; three-digit values print in full.
                textView.setText(String.format("%02d", progress));
                sharedPreferences.edit().putInt(getString(R.string.WatchfaceScreenMarginPreference), progress).apply();
                updateFrame();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendWatchfacePreferences();
            }
        });
        // Default 33. setProgress clamps to the bar's range and skips the listener when the value
        // is unchanged, so the field is read back from the bar on the next line.
        screenMarginSeekBar.setProgress(sharedPreferences.getInt(getString(R.string.WatchfaceScreenMarginPreference), 33));
        screenMargin = screenMarginSeekBar.getProgress();

        findViewById(R.id.imageButtonScreenMarginMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SeekBar clamps, so minus at 0 leaves the bar at 0. A button press is not a drag,
                // so onStopTrackingTouch does not run, and the send is made here instead.
                screenMarginSeekBar.setProgress(screenMarginSeekBar.getProgress() - 1);
                sendWatchfacePreferences();
            }
        });

        findViewById(R.id.imageButtonScreenMarginPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus at the bar's maximum is clamped the same way, and the send still happens.
                screenMarginSeekBar.setProgress(screenMarginSeekBar.getProgress() + 1);
                sendWatchfacePreferences();
            }
        });

        // Stroke width of the ring or square, in reference units, shared by the track and progress
        // paints.
        final SeekBar progressCircleWidthSeekBar = findViewById(R.id.seekBarProgressCircleWidth);
        progressCircleWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                progressCircleWidth = progress;
                TextView textView = findViewById(R.id.textViewProgressCircleWidth);
                textView.setText(String.format("%02d", progress));
                sharedPreferences.edit().putInt(getString(R.string.WatchfaceProgressCircleWidthPreference), progress).apply();
                updateFrame();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendWatchfacePreferences();
            }
        });
        // Default 5. Read back from the bar for the same reason as the screen margin.
        progressCircleWidthSeekBar.setProgress(sharedPreferences.getInt(getString(R.string.WatchfaceProgressCircleWidthPreference), 5));
        progressCircleWidth = progressCircleWidthSeekBar.getProgress();

        findViewById(R.id.imageButtonProgressCircleWidthMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressCircleWidthSeekBar.setProgress(progressCircleWidthSeekBar.getProgress() - 1);
                sendWatchfacePreferences();
            }
        });

        findViewById(R.id.imageButtonProgressCircleWidthPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressCircleWidthSeekBar.setProgress(progressCircleWidthSeekBar.getProgress() + 1);
                sendWatchfacePreferences();
            }
        });

        // Distance from the top of the face to the time text, in reference units.
        final SeekBar upperTextMarginSeekBar = findViewById(R.id.seekBarUpperTextMargin);
        upperTextMarginSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                upperTextMargin = progress;
                TextView textView = findViewById(R.id.textViewUpperTextMargin);
                textView.setText(String.format("%02d", progress));
                sharedPreferences.edit().putInt(getString(R.string.WatchfaceUpperTextMarginPreference), progress).apply();
                updateFrame();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendWatchfacePreferences();
            }
        });
        // Default 60.
        upperTextMarginSeekBar.setProgress(sharedPreferences.getInt(getString(R.string.WatchfaceUpperTextMarginPreference), 60));
        upperTextMargin = upperTextMarginSeekBar.getProgress();

        findViewById(R.id.imageButtonUpperTextMarginMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upperTextMarginSeekBar.setProgress(upperTextMarginSeekBar.getProgress() - 1);
                sendWatchfacePreferences();
            }
        });

        findViewById(R.id.imageButtonUpperTextMarginPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upperTextMarginSeekBar.setProgress(upperTextMarginSeekBar.getProgress() + 1);
                sendWatchfacePreferences();
            }
        });

        // Distance from the bottom of the face to the percentage text, in reference units.
        final SeekBar lowerTextMarginSeekBar = findViewById(R.id.seekBarLowerTextMargin);
        lowerTextMarginSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                lowerTextMargin = progress;
                TextView textView = findViewById(R.id.textViewLowerTextMargin);
                textView.setText(String.format("%02d", progress));
                sharedPreferences.edit().putInt(getString(R.string.WatchfaceLowerTextMarginPreference), progress).apply();
                updateFrame();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendWatchfacePreferences();
            }
        });
        // Default 55.
        lowerTextMarginSeekBar.setProgress(sharedPreferences.getInt(getString(R.string.WatchfaceLowerTextMarginPreference), 55));
        lowerTextMargin = lowerTextMarginSeekBar.getProgress();

        findViewById(R.id.imageButtonLowerTextMarginMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lowerTextMarginSeekBar.setProgress(lowerTextMarginSeekBar.getProgress() - 1);
                sendWatchfacePreferences();
            }
        });

        findViewById(R.id.imageButtonLowerTextMarginPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lowerTextMarginSeekBar.setProgress(lowerTextMarginSeekBar.getProgress() + 1);
                sendWatchfacePreferences();
            }
        });

        Spinner timeFontSizeSpinner = findViewById(R.id.spinnerTimeFontSize);
        // One adapter of font-size labels is shared by all three spinners. Its positions 0 to 6
        // are what the listeners map to sizes, and the positions, not the sizes, are what gets
        // stored and sent.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.WatchFaceFontSizeArray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeFontSizeSpinner.setAdapter(adapter);
        // Default index 5, which maps to 39. The selection is set before the listener is attached,
        // so timeFontSize keeps its initial value until the listener first runs.
        timeFontSizeSpinner.setSelection(sharedPreferences.getInt(getString(R.string.WatchfaceTimeFontSizePreference), 5));
        timeFontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Index to size: 0→17, 1→21, 2→26, 3→30, 4→35, 5→39, 6→44. Any other index leaves
                // the size unchanged but is still stored and sent.
                switch (i) {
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
                // The index is stored rather than the size, so setSelection can restore it
                // directly on the next resume.
                sharedPreferences.edit().putInt(getString(R.string.WatchfaceTimeFontSizePreference), i).apply();
                // Sends without redrawing. The next timer tick, at most 100 ms later, shows the
                // new size.
                sendWatchfacePreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner mainFontSizeSpinner = findViewById(R.id.spinnerMainFontSize);
        mainFontSizeSpinner.setAdapter(adapter);
        // Default index 2, which maps to 26.
        mainFontSizeSpinner.setSelection(sharedPreferences.getInt(getString(R.string.WatchfaceMainFontSizePreference), 2));
        mainFontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                switch (i) {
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
                sharedPreferences.edit().putInt(getString(R.string.WatchfaceMainFontSizePreference), i).apply();
                sendWatchfacePreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner otherFontSizeSpinner = findViewById(R.id.spinnerOtherFontSize);
        otherFontSizeSpinner.setAdapter(adapter);
        // Default index 1, which maps to 21.
        otherFontSizeSpinner.setSelection(sharedPreferences.getInt(getString(R.string.WatchfaceOtherFontSizePreference), 1));
        otherFontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                switch (i) {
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
                sharedPreferences.edit().putInt(getString(R.string.WatchfaceOtherFontSizePreference), i).apply();
                sendWatchfacePreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Replaced by readColorsFromPreferences at the end of onResume.
        backgroundColor = Color.parseColor("#000000");
        // mutate gives this circle its own drawable state. Without it, setting its color could
        // recolor the other circles loaded from the same resource.
        GradientDrawable colorSelectionCircularDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        // Color.parseColor throws IllegalArgumentException on text it cannot parse. The stored
        // value must therefore be a #RRGGBB or #AARRGGBB string.
        colorSelectionCircularDrawable.setColor(Color.parseColor(sharedPreferences.getString(getString(R.string.WatchfaceBackgroundColorPreference), "#000000")));
        final ImageView backgroundColorImageView = findViewById(R.id.imageViewBackgroundColor);
        backgroundColorImageView.setImageDrawable(colorSelectionCircularDrawable);
        backgroundColorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is created on each click and told which circle to recolor and which
                // preference key to write. onColorSelected takes those same two values.
                SelectColorDialogFragment selectColorDialogFragment = new SelectColorDialogFragment();
                selectColorDialogFragment.setIndicatorView(view);
                selectColorDialogFragment.setPreferenceKey(getString(R.string.WatchfaceBackgroundColorPreference));
                selectColorDialogFragment.show(getSupportFragmentManager(), "SelectColorDialogFragment");
            }
        });

        progressCircleBackgroundColor = Color.parseColor("#000000");
        colorSelectionCircularDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        // Same pattern as the background circle, for the track behind the progress ring.
        colorSelectionCircularDrawable.setColor(Color.parseColor(sharedPreferences.getString(getString(R.string.WatchfaceProgressCircleBackgroundColorPreference), "#000000")));
        final ImageView progressCircleBackgroundColorImageView = findViewById(R.id.imageViewProgressCircleBackgroundColor);
        progressCircleBackgroundColorImageView.setImageDrawable(colorSelectionCircularDrawable);
        progressCircleBackgroundColorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectColorDialogFragment selectColorDialogFragment = new SelectColorDialogFragment();
                selectColorDialogFragment.setIndicatorView(view);
                selectColorDialogFragment.setPreferenceKey(getString(R.string.WatchfaceProgressCircleBackgroundColorPreference));
                selectColorDialogFragment.show(getSupportFragmentManager(), "SelectColorDialogFragment");
            }
        });

        // Default progress color. The same literal is the fallback in readColorsFromPreferences,
        // sendWatchfacePreferences and restoreDefaults, so all four places must change together.
        progressCircleColor = Color.parseColor("#536DFE");
        colorSelectionCircularDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        colorSelectionCircularDrawable.setColor(Color.parseColor(sharedPreferences.getString(getString(R.string.WatchfaceProgressCircleColorPreference), "#536DFE")));
        final ImageView progressCircleColorImageView = findViewById(R.id.imageViewProgressCircleColor);
        progressCircleColorImageView.setImageDrawable(colorSelectionCircularDrawable);
        progressCircleColorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectColorDialogFragment selectColorDialogFragment = new SelectColorDialogFragment();
                selectColorDialogFragment.setIndicatorView(view);
                selectColorDialogFragment.setPreferenceKey(getString(R.string.WatchfaceProgressCircleColorPreference));
                selectColorDialogFragment.show(getSupportFragmentManager(), "SelectColorDialogFragment");
            }
        });

        // Default text color. It is also repeated in readColorsFromPreferences,
        // sendWatchfacePreferences and restoreDefaults.
        textColor = Color.parseColor("#FFFFFF");
        colorSelectionCircularDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        colorSelectionCircularDrawable.setColor(Color.parseColor(sharedPreferences.getString(getString(R.string.WatchfaceTextColorPreference), "#FFFFFF")));
        final ImageView textColorImageView = findViewById(R.id.imageViewTextColor);
        textColorImageView.setImageDrawable(colorSelectionCircularDrawable);
        textColorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectColorDialogFragment selectColorDialogFragment = new SelectColorDialogFragment();
                selectColorDialogFragment.setIndicatorView(view);
                selectColorDialogFragment.setPreferenceKey(getString(R.string.WatchfaceTextColorPreference));
                selectColorDialogFragment.show(getSupportFragmentManager(), "SelectColorDialogFragment");
            }
        });

        // Runs after every color circle is set up, and sets the four fields the preview draws
        // with.
        readColorsFromPreferences();

        // Zero delay draws the first frame on the next main-loop pass; from then on the runnable
        // keeps itself going.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable ends the loop, since each run only posts the next one.
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Reparses all four colors from preferences, falling back to the same defaults used elsewhere.
     * It is called at the end of onResume and after every color choice.
     */
    private void readColorsFromPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
        backgroundColor = Color.parseColor(sharedPreferences.getString(getString(R.string.WatchfaceBackgroundColorPreference), "#000000"));
        progressCircleBackgroundColor = Color.parseColor(sharedPreferences.getString(getString(R.string.WatchfaceProgressCircleBackgroundColorPreference), "#000000"));
        progressCircleColor = Color.parseColor(sharedPreferences.getString(getString(R.string.WatchfaceProgressCircleColorPreference), "#536DFE"));
        textColor = Color.parseColor(sharedPreferences.getString(getString(R.string.WatchfaceTextColorPreference), "#FFFFFF"));
    }

    /**
     * Applies one chosen color. It recolors the circle view, stores the hex string under the given
     * key, refreshes all color fields and sends. restoreDefaults also calls it directly, once per
     * color.
     */
    @Override
    public void onColorSelected(String color, View indicatorView, String preferenceKey) {
        GradientDrawable colorSelectionCircularDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        colorSelectionCircularDrawable.setColor(Color.parseColor(color));
        ((ImageView)indicatorView).setImageDrawable(colorSelectionCircularDrawable);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
        sharedPreferences.edit().putString(preferenceKey, color).apply();
        // Rereading all four keeps the fields in step with storage without needing to know which
        // key changed.
        readColorsFromPreferences();
        sendWatchfacePreferences();
    }

    /**
     * Paints one complete frame. It fills the background and builds six text lines plus a progress
     * value from live status or sample data. It then scales layout values from the 320-unit
     * reference to the bounds width and draws the text and the progress ring or square. All other
     * inputs come from fields.
     */
    public void drawWatchFaceOnCanvas(Canvas canvas, Rect bounds) {

        Paint paint = new Paint();
        paint.setColor(backgroundColor);
        // drawPaint fills the whole canvas, covering the previous frame before anything else is
        // drawn.
        canvas.drawPaint(paint);

        // Lines that a status case does not fill keep this empty text, so nothing shows for them.
        String timeText = "";
        String lessonNameText = "";
        String progressText = "";
        String countdownText = "";
        String followingText = "";
        String roomText = "";
        // Assigned on every path below, including the catch, so Java accepts its use after the if.
        float progressCircleProgress;

        if (realOrTest) {
            try {
                // Live status comes as a JSON string from the app's timetable engine. A parse
                // failure or a missing lessonsProgress throws JSONException, which lands in the
                // catch.
                TimetableEngine timetable = ((ClassTimeApplication)getApplication()).getTimetableManager().getTimetable();
                String statusJson = timetable.getStatusJson();
                JSONObject statusJsonObject = new JSONObject(statusJson);
                Time now = new Time();
                now.setToNow();
                // 24-hour time with seconds, for example 14:05:09.
                timeText = now.format("%H:%M:%S");
                // lessonsProgress selects the case: in, during a lesson or break; before; after;
                // or none.
                if (statusJsonObject.getString("lessonsProgress").equals("in")) {
                    if (statusJsonObject.optString("lessonOrBreak").equals("lesson")) {
                        lessonNameText = statusJsonObject.optString("lessonName", "NOT SET");
                    } else {
                        lessonNameText = getString(R.string.Break);
                    }
                    // Example: nextInMinutes 11 and nextInSeconds 5 give 11:05 followed by the
                    // left-to-end text. Seconds are zero-padded after an int parse, while minutes
                    // are used as the raw string.
                    countdownText = statusJsonObject.optString("nextInMinutes", "NOT SET")+":"+String.format("%02d", Integer.parseInt(statusJsonObject.optString("nextInSeconds", "NOT SET")))+" "+getString(R.string.leftToEnd);
                    // optString turns any value into text, so a JSON boolean true becomes "true"
                    // and takes the else path.
                    if (statusJsonObject.optString("thisIsLastLesson", "false").equals("false")) {
                        followingText = getString(R.string.NextLesson)+" "+statusJsonObject.optString("nextLessonName", "NOT SET");
                        String nextLessonRoom = statusJsonObject.optString("nextLessonRoom", "NOT SET");
                        // An empty room string leaves roomText empty, so no room line is drawn.
                        if (nextLessonRoom.length() > 0) {
                            roomText = getString(R.string.InRoom) + " " + nextLessonRoom;
                        }
                    } else {
                        followingText = getString(R.string.NextLesson)+" "+getString(R.string.LessonsFinished);
                    }
                    // The float cast makes this a float division: lessonProgress 50 of
                    // lessonProgressMax 60 gives 83.33. The text on the next line uses int
                    // division, so it shows 83%, truncated.
                    progressCircleProgress = (float)statusJsonObject.optInt("lessonProgress", 0) * 100 / statusJsonObject.optInt("lessonProgressMax", 1);
                    progressText = statusJsonObject.optInt("lessonProgress", 0) * 100 / statusJsonObject.optInt("lessonProgressMax", 1) +"%";
                } else {
                    // Outside lessons the ring is empty.
                    progressCircleProgress = 0;
                    if (statusJsonObject.getString("lessonsProgress").equals("none")) {
                        now.setToNow();
                        // weekDay is compared with Time's constants. Saturday and Sunday show the
                        // weekend text, and other days show the no-lessons text.
                        if (now.weekDay == Time.SATURDAY || now.weekDay == Time.SUNDAY) {
                            lessonNameText = getString(R.string.Weekend);
                        } else {
                            lessonNameText = getString(R.string.NoLessonsToday);
                        }
                    } else if (statusJsonObject.getString("lessonsProgress").equals("before")) {
                        lessonNameText = getString(R.string.BeforeLessons);
                        countdownText = statusJsonObject.optString("nextInMinutes", "NOT SET")+":"+String.format("%02d", Integer.parseInt(statusJsonObject.optString("nextInSeconds", "NOT SET")))+" "+getString(R.string.ToFirst);
                        followingText = getString(R.string.FirstLesson)+" "+statusJsonObject.optString("nextLessonName", "NOT SET");
                        String nextLessonRoom = statusJsonObject.optString("nextLessonRoom", "NOT SET");
                        if (nextLessonRoom.length() > 0) {
                            roomText = getString(R.string.InRoom) + " " + nextLessonRoom;
                        }
                    } else if (statusJsonObject.getString("lessonsProgress").equals("after")) {
                        lessonNameText = getString(R.string.LessonsFinished);
                    }
                }
            } catch (JSONException e) {
                // The ring shows 0, and the frame is still drawn with whatever lines were set
                // before the failure, such as the time.
                progressCircleProgress = 0;
                e.printStackTrace();
            }
        } else {
            // Sample frame for laying out the face without live data: three quarters of the ring
            // and text in every slot.
            progressCircleProgress = 75;
            timeText = "12:18:45";
            lessonNameText = "Computer Science";
            followingText = "Next: Mathematics";
            roomText = "in 110";
            countdownText = "11:15 left";
            progressText = "75%";
        }

        // Scale from the 320-unit reference. A 640-pixel-wide surface gives ratio 2, so a margin
        // of 33 becomes 66 pixels and a 39 font becomes 78.
        float ratio = bounds.width() / (float)320;
        float screenMarginLocal = screenMargin*ratio;
        float upperTextMarginLocal = upperTextMargin*ratio;
        float lowerTextMarginLocal = lowerTextMargin*ratio;
        float timeFontSizeLocal = timeFontSize*ratio;
        float mainFontSizeLocal = mainFontSize*ratio;
        float otherFontSizeLocal = otherFontSize*ratio;
        float progressCircleWidthLocal = progressCircleWidth*ratio;

        float x, y;
        paint = new Paint();
        // One Paint is reused for all the text lines, and each line sets only what changes.
        // Anti-aliasing smooths the glyph edges.
        paint.setAntiAlias(true);

        paint.setColor(textColor);
        paint.setTypeface(robotoThin);
        paint.setTextSize(timeFontSizeLocal);
        // Centers the line by leaving half the spare width on each side.
        x = (bounds.width() - paint.measureText(timeText))/2;
        // drawText takes a baseline, so adding the text size puts the time's baseline that far
        // below the upper margin. Example at ratio 1, margin 60 and size 39: the baseline is at
        // 99.
        y = upperTextMarginLocal + paint.getTextSize();
        canvas.drawText(timeText, x, y, paint);

        paint.setTypeface(robotoMedium);
        paint.setTextSize(mainFontSizeLocal);
        x = (bounds.width() - paint.measureText(lessonNameText))/2;
        // The lesson line sits two time-font heights below the margin: 60 + 78 = 138 in the same
        // example.
        y = upperTextMarginLocal + 2*timeFontSizeLocal;
        canvas.drawText(lessonNameText, x, y, paint);

        paint.setTextSize(otherFontSizeLocal);
        x = (bounds.width() - paint.measureText(followingText))/2;
        // The following and room lines are sized by the other font but spaced by the main font.
        // With main 26 they land at 164 and 190.
        canvas.drawText(followingText, x, y+mainFontSizeLocal, paint);
        x = (bounds.width() - paint.measureText(roomText))/2;
        canvas.drawText(roomText, x, y+2*mainFontSizeLocal, paint);

        paint.setTypeface(robotoLight);
        x = (bounds.width() - paint.measureText(countdownText))/2;
        // The countdown sits 1.2 other-font heights above the percentage, whose baseline is
        // lowerTextMargin above the bottom. With bottom 320, margin 55 and size 21, the baselines
        // are 239.8 and 265.
        canvas.drawText(countdownText, x, (float) (bounds.bottom - lowerTextMarginLocal - 1*otherFontSizeLocal*1.2), paint);
        x = (bounds.width() - paint.measureText(progressText))/2;
        canvas.drawText(progressText, x, bounds.bottom - lowerTextMarginLocal, paint);

        // Two stroke paints of equal width: one draws the full track in the ring background color,
        // the other draws the progress part.
        Paint circleBackgroundPaint = new Paint();
        circleBackgroundPaint.setAntiAlias(true);
        circleBackgroundPaint.setStyle(Paint.Style.STROKE);
        circleBackgroundPaint.setColor(progressCircleBackgroundColor);
        circleBackgroundPaint.setStrokeWidth(progressCircleWidthLocal);

        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(progressCircleColor);
        circlePaint.setStrokeWidth(progressCircleWidthLocal);

        // Inset by the margin from each edge. Since the bounds start at 0,0, this centers the
        // oval.
        RectF oval = new RectF(screenMarginLocal, screenMarginLocal, 1f * bounds.right - screenMarginLocal, 1f * bounds.bottom - screenMarginLocal);
        if (roundProgressBar) {
            // The full track is drawn first so the progress arc draws over it.
            canvas.drawArc(oval, 0, 360, false, circleBackgroundPaint);
            // Canvas angles run clockwise from 3 o'clock, so 270 starts at 12 o'clock. The sweep
            // is progress as a share of 360: 75 gives 270 degrees, ending at 9 o'clock.
            canvas.drawArc(oval, 270, progressCircleProgress / 100f * 360, false, circlePaint);
        } else {
            // Square mode splits the outline into five segments that fill clockwise from top
            // center. The top-right half covers the first 12.5 percent; right, bottom and left
            // cover 25 percent each; the top-left half covers the last 12.5. Segment ends are
            // pushed out by half the stroke width so the strokes cover the corners without gaps.
            float centerX = bounds.centerX(),
                    centerY = bounds.top + screenMarginLocal,
                    endX = bounds.right - screenMarginLocal + progressCircleWidthLocal/2,
                    endY = bounds.top + screenMarginLocal,
                    startX = bounds.right - screenMarginLocal,
                    startY = bounds.top + screenMarginLocal + progressCircleWidthLocal/2,
                    endX2 = bounds.right - screenMarginLocal,
                    endY2 = bounds.bottom - screenMarginLocal + progressCircleWidthLocal/2,
                    startX2 = bounds.right - screenMarginLocal - progressCircleWidthLocal/2,
                    startY2 = bounds.bottom - screenMarginLocal,
                    endX3 = bounds.left + screenMarginLocal - progressCircleWidthLocal/2,
                    endY3 = bounds.bottom - screenMarginLocal,
                    startX3 = bounds.left + screenMarginLocal,
                    startY3 = bounds.bottom - screenMarginLocal - progressCircleWidthLocal/2,
                    endX4 = bounds.left + screenMarginLocal,
                    endY4 = bounds.top + screenMarginLocal - progressCircleWidthLocal/2,
                    startX4 = bounds.left + screenMarginLocal + progressCircleWidthLocal/2,
                    startY4 = bounds.top + screenMarginLocal,
                    lastX = bounds.centerX(),
                    lastY = bounds.top + screenMarginLocal;
            RectF rect = new RectF();
            // The track is a square outline, inset like the oval.
            rect.set(bounds.left + screenMarginLocal, bounds.top + screenMarginLocal, bounds.right - screenMarginLocal, bounds.bottom - screenMarginLocal);
            canvas.drawRect(rect, circleBackgroundPaint);
            // Each fraction is clamped to 0..1. At 75: top gets 6 → 1, full. Right gets 2.5 → 1,
            // full. Bottom gets 1.5 → 1, full. Left gets 0.5, half. The last segment gets -1 → 0,
            // empty.
            canvas.drawLine(centerX, centerY, centerX + (endX - centerX) * Math.min(progressCircleProgress / 100f * 8f, 1f), endY, circlePaint); // Top
            canvas.drawLine(startX, startY, endX2, startY + (endY2 - startY) * Math.max((float) Math.min((progressCircleProgress - 12.5) / 100 * 4, 1), 0), circlePaint); // Right
            canvas.drawLine(startX2, startY2, startX2 - (startX2 - endX3) * Math.max((float) Math.min((progressCircleProgress - 37.5) / 100 * 4, 1), 0), endY3, circlePaint); // Bottom
            canvas.drawLine(startX3, startY3, endX4, startY3 - (startY3 - endY4) * Math.max((float) Math.min((progressCircleProgress - 62.5) / 100 * 4, 1), 0), circlePaint); // Left
            // Ends at top center, where the first segment began; at 100 all five segments are
            // full.
            canvas.drawLine(startX4, startY4, startX4 + (lastX - startX4) * Math.max((float) Math.min((progressCircleProgress - 87.5) / 100 * 8, 1), 0), lastY, circlePaint); // Top
        }
    }

    /**
     * Packs the sent settings into one JSON object keyed by the preference key strings and hands
     * its text to the app's wear communication object. Values are read from preferences, not
     * fields, and font sizes go as spinner indices. Integer fallbacks here are 0, not the UI
     * defaults, so a key never stored is sent as 0.
     */
    private void sendWatchfacePreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(getString(R.string.WatchfaceScreenMarginPreference), sharedPreferences.getInt(getString(R.string.WatchfaceScreenMarginPreference), 0));
            jsonObject.put(getString(R.string.WatchfaceUpperTextMarginPreference), sharedPreferences.getInt(getString(R.string.WatchfaceUpperTextMarginPreference), 0));
            jsonObject.put(getString(R.string.WatchfaceLowerTextMarginPreference), sharedPreferences.getInt(getString(R.string.WatchfaceLowerTextMarginPreference), 0));
            jsonObject.put(getString(R.string.WatchfaceTimeFontSizePreference), sharedPreferences.getInt(getString(R.string.WatchfaceTimeFontSizePreference), 0));
            jsonObject.put(getString(R.string.WatchfaceMainFontSizePreference), sharedPreferences.getInt(getString(R.string.WatchfaceMainFontSizePreference), 0));
            jsonObject.put(getString(R.string.WatchfaceOtherFontSizePreference), sharedPreferences.getInt(getString(R.string.WatchfaceOtherFontSizePreference), 0));
            jsonObject.put(getString(R.string.WatchfaceProgressCircleWidthPreference), sharedPreferences.getInt(getString(R.string.WatchfaceProgressCircleWidthPreference), 0));
            jsonObject.put(getString(R.string.WatchfaceBackgroundColorPreference), sharedPreferences.getString(getString(R.string.WatchfaceBackgroundColorPreference), "#000000"));
            jsonObject.put(getString(R.string.WatchfaceProgressCircleBackgroundColorPreference), sharedPreferences.getString(getString(R.string.WatchfaceProgressCircleBackgroundColorPreference), "#000000"));
            jsonObject.put(getString(R.string.WatchfaceProgressCircleColorPreference), sharedPreferences.getString(getString(R.string.WatchfaceProgressCircleColorPreference), "#536DFE"));
            jsonObject.put(getString(R.string.WatchfaceTextColorPreference), sharedPreferences.getString(getString(R.string.WatchfaceTextColorPreference), "#FFFFFF"));
            // Default true, the same as the switch default in onResume.
            jsonObject.put(getString(R.string.WatchfaceRoundProgressBarPreference), sharedPreferences.getBoolean(getString(R.string.WatchfaceRoundProgressBarPreference), true));
            ((ClassTimeApplication)getApplication()).getWearCommunication().sendWatchfacePreferences(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts every sent setting back to its default through the widgets themselves, so each listener
     * stores and redraws as for a user change. Colors go through onColorSelected, which sends once
     * per color. These defaults must match the ones in onResume.
     */
    private void restoreDefaults() {
        final SeekBar screenMarginSeekBar = findViewById(R.id.seekBarScreenMargin);
        final SeekBar progressCircleWidthSeekBar = findViewById(R.id.seekBarProgressCircleWidth);
        final SeekBar upperTextMarginSeekBar = findViewById(R.id.seekBarUpperTextMargin);
        final SeekBar lowerTextMarginSeekBar = findViewById(R.id.seekBarLowerTextMargin);
        final Spinner timeFontSizeSpinner = findViewById(R.id.spinnerTimeFontSize);
        final Spinner mainFontSizeSpinner = findViewById(R.id.spinnerMainFontSize);
        final Spinner otherFontSizeSpinner = findViewById(R.id.spinnerOtherFontSize);
        final Switch roundProgressSwitch = findViewById(R.id.switchRoundProgressBar);

        // A listener runs only if the value actually changes. A bar already at its default stores
        // nothing, but its stored value already matches.
        screenMarginSeekBar.setProgress(33);
        progressCircleWidthSeekBar.setProgress(5);
        upperTextMarginSeekBar.setProgress(60);
        lowerTextMarginSeekBar.setProgress(55);
        timeFontSizeSpinner.setSelection(5);
        mainFontSizeSpinner.setSelection(2);
        otherFontSizeSpinner.setSelection(1);
        onColorSelected("#000000", findViewById(R.id.imageViewBackgroundColor), getString(R.string.WatchfaceBackgroundColorPreference));
        onColorSelected("#000000", findViewById(R.id.imageViewProgressCircleBackgroundColor), getString(R.string.WatchfaceProgressCircleBackgroundColorPreference));
        onColorSelected("#536DFE", findViewById(R.id.imageViewProgressCircleColor), getString(R.string.WatchfaceProgressCircleColorPreference));
        onColorSelected("#FFFFFF", findViewById(R.id.imageViewTextColor), getString(R.string.WatchfaceTextColorPreference));
        // Triggers the listener only if the switch was off.
        roundProgressSwitch.setChecked(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sends the stored settings each time the activity stops, so the watch also gets any
        // change whose own control did not send.
        sendWatchfacePreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.watch_face_configuration, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Restore resets the widgets and sends once more after the per-color sends; sync just
        // sends the stored values.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_restore_defaults:
                restoreDefaults();
                sendWatchfacePreferences();
                break;
            case R.id.action_sync:
                sendWatchfacePreferences();
                break;
        }
        // Rebuilds the menu, then passes the item to the superclass whether or not it was handled
        // here.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }
}
