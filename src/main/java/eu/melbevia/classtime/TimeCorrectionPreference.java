/*
 * Lets the user enter a clock correction in seconds by turning picker wheels to the time shown on
 * a reference clock. While the dialog is open, a handler loop refreshes the live device time every
 * 100 ms and recomputes the difference between the picked time and the current time. Closing the
 * dialog stops the loop. Confirming also stores that difference as an int, updates the summary and
 * makes the timetable manager reinitialize its engine.
 */
package eu.melbevia.classtime;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class TimeCorrectionPreference extends DialogPreference {
    /**
     * Bound to the looper of the thread that constructs the preference; timerRunnable runs there
     * and updates views, so construction has to happen on the UI thread.
     */
    final Handler timerHandler = new Handler();
    View dialogView;
    NumberPicker hourNumberPicker;
    NumberPicker minuteNumberPicker;
    NumberPicker secondNumberPicker;
    TextView timeTextView;
    TextView correctionTextView;
    /**
     * Last difference computed by timerRunnable, picked time minus now, in seconds; it is what a
     * positive close stores, so it can lag the wheels by up to one 100 ms tick.
     */
    int correctionSetting;

    public TimeCorrectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.timecorrection_dialog);
        setPositiveButtonText(context.getString(R.string.SetCorrection));
        setNegativeButtonText(context.getString(R.string.cancel));

        // Placeholder summary until onSetInitialValue shows the stored value.
        setSummary(makeCorrectionText(0));
    }

    /**
     * Formats a correction as sign, magnitude and "s", e.g. 90 gives "+90s" and -15 gives "-15s";
     * zero returns the localized NoCorrection text instead of "0s".
     */
    String makeCorrectionText(int correction) {
        String text = "";
        if (correction > 0) {
            text += "+";
        } else if (correction < 0) {
            text += "-";
        } else {
            return getContext().getString(R.string.NoCorrection);
        }
        // abs keeps the sign written above from being doubled for negative values.
        text += Integer.toString(Math.abs(correction));
        text += "s";
        return text;
    }

    @Override
    protected void onBindDialogView(View view) {
        hourNumberPicker = view.findViewById(R.id.hourNumberPicker);
        minuteNumberPicker = view.findViewById(R.id.minuteNumberPicker);
        secondNumberPicker = view.findViewById(R.id.secondNumberPicker);
        timeTextView = view.findViewById(R.id.timeTextView);
        correctionTextView = view.findViewById(R.id.correctionTextView);

        Time timeNow = new Time();
        timeNow.setToNow();

        // Zero-pads single digits so 5 shows as "05"; it is applied to minutes and seconds only,
        // so hours stay unpadded.
        final NumberPicker.Formatter numberPickerFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                String value = Integer.toString(i);
                if (i < 10) {
                    value = "0" + value;
                }
                return value;
            }
        };

        hourNumberPicker.setMinValue(0);
        hourNumberPicker.setMaxValue(23);

        minuteNumberPicker.setMinValue(0);
        minuteNumberPicker.setMaxValue(59);
        minuteNumberPicker.setFormatter(numberPickerFormatter);

        secondNumberPicker.setMinValue(0);
        secondNumberPicker.setMaxValue(59);
        secondNumberPicker.setFormatter(numberPickerFormatter);

        // Wheels start at the current time, so the first computed correction is 0 or within a
        // second of it.
        hourNumberPicker.setValue(timeNow.hour);
        minuteNumberPicker.setValue(timeNow.minute);
        secondNumberPicker.setValue(timeNow.second);

        dialogView = view;

        // Starts the refresh loop at once; only the removeCallbacks in onDialogClosed cancels it.
        timerHandler.postDelayed(timerRunnable, 0);

        super.onBindDialogView(view);
    }

    /**
     * Reposts itself every 100 ms so the shown clock and correction follow the running time.
     * Example: wheels at 10:05:00 and now 10:04:30 give 30 + 1*60 + 0 = +90 seconds.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            Time timeNow = new Time();
            timeNow.setToNow();

            timeTextView.setText(timeNow.format("%k:%M:%S"));

            int correction = 0;
            // Each component difference may be negative; only the weighted sum matters. Wheels at
            // 10:00:05 with now 9:59:55 give -50 - 3540 + 3600 = +10.
            correction += secondNumberPicker.getValue() - timeNow.second;
            correction += (minuteNumberPicker.getValue() - timeNow.minute) * 60;
            correction += (hourNumberPicker.getValue() - timeNow.hour) * 3600;

            correctionSetting = correction;
            correctionTextView.setText(makeCorrectionText(correction));

            timerHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Stops the loop before anything else, whether the dialog was confirmed or cancelled, so
        // it no longer writes to the closed dialog's views.
        timerHandler.removeCallbacks(timerRunnable);

        if (positiveResult) {
            // Stores the value from the last tick, not a fresh recomputation.
            persistInt(correctionSetting);
            setSummary(makeCorrectionText(correctionSetting));

            // Requires the preference's context to be an Activity whose application is
            // ClassTimeApplication; any other context throws ClassCastException.
            ClassTimeApplication application = (ClassTimeApplication)((Activity) getContext()).getApplication();
            TimetableManager timetableManager = application.getTimetableManager();
            timetableManager.reinitializeTimetableEngine();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Shows the stored correction, or 0 when none is stored; the defaultValue argument is
            // not used in either branch.
            setSummary(makeCorrectionText(getPersistedInt(0)));
        } else {
            setSummary(makeCorrectionText(0));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is always 0, whatever the preference's XML declares.
        return 0;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        // Non-persistent preferences get their super state wrapped in SavedState.
        final TimeCorrectionPreference.SavedState myState = new TimeCorrectionPreference.SavedState(superState);
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Uses an exact class match, so a null state or any other Parcelable goes straight to the
        // superclass.
        if (state == null || !state.getClass().equals(TimeCorrectionPreference.SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        TimeCorrectionPreference.SavedState myState = (TimeCorrectionPreference.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
    }

    /**
     * Parcelable holder that adds one int after the base preference state.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int value;

        public SavedState(Parcel source) {
            super(source);
            // Read after the base fields, mirroring the order in writeToParcel; changing one side
            // alone corrupts restored state.
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Creator required by the Parcelable contract to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<TimeCorrectionPreference.SavedState> CREATOR =
                new Parcelable.Creator<TimeCorrectionPreference.SavedState>() {
                  public TimeCorrectionPreference.SavedState createFromParcel(Parcel in) {
                      return new TimeCorrectionPreference.SavedState(in);
                  }

                  public TimeCorrectionPreference.SavedState[] newArray(int size) {
                      return new TimeCorrectionPreference.SavedState[size];
                  }
        };
    }
}
