/*
 * Time picker dialog that edits the start or end time of a TimePickerFragment in minutes since
 * midnight, as chosen by endTimePicker. setTimePickerFragment must be called before a time is set,
 * because every update writes the fragment's times, buttons and validation flags directly.
 * Changing the start also moves the end to the start plus the fragment's default lesson length.
 */
package eu.melbevia.classtime;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

public class HourPickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * false edits the start time, true edits the end time.
     */
    public boolean endTimePicker = false;

    int initialHour, initialMinute;
    TimePickerFragment fragment;

    public void setTimePickerFragment(TimePickerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Shown when the dialog opens; hour and minute are zero if this is never called.
     */
    public void setInitialTime(int hour, int minute) {
        initialHour = hour;
        initialMinute = minute;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), this, initialHour, initialMinute, DateFormat.is24HourFormat(getActivity()));
    }

    private void updatePreventionText(){
        // Checks run in order and only the first failure is shown; it clears just its own flag,
        // and both flags become true only when every check passes.
        if (fragment.startTime < fragment.bottomLimit) {
            fragment.preventionTextView.setText(getActivity().getString(R.string.TimeOverlapsThePreviousLesson));
            fragment.isStartTimeOk = false;
        }
        else if (fragment.startTime > fragment.endTime) {
            fragment.preventionTextView.setText(getActivity().getString(R.string.LessonEndsBeforeItStarts));
            fragment.isStartTimeOk = false;
        }
        else if (fragment.endTime > fragment.upLimit) {
            fragment.preventionTextView.setText(getActivity().getString(R.string.TimeOverlapsTheNextLesson));
            fragment.isEndTimeOk = false;
        }
        else if (fragment.endTime < fragment.startTime) {
            fragment.preventionTextView.setText(getActivity().getString(R.string.LessonEndsBeforeItStarts));
            fragment.isEndTimeOk = false;
        }
        else {
            fragment.isStartTimeOk = true;
            fragment.isEndTimeOk = true;
            fragment.preventionTextView.setText("");
        }
    }
    private void updateStartTime(int time) {
        fragment.startTime = time;
        updateEndTime(fragment.startTime + fragment.defaultLessonLength);
        fragment.updateTimeDifference();
        // For example, 545 shows as 9:05.
        fragment.startTimeButton.setText(String.format("%d:%02d", (time / 60), (time % 60)));
        updatePreventionText();
    }
    private void updateEndTime(int time) {
        // Caps the time at 23:59 (1439); for example, a start of 23:30 with a 45-minute default
        // gives 1455, which is stored as 1439.
        if (time > 23*60+59) time = 23*60+59;
        fragment.endTime = time;
        fragment.updateTimeDifference();
        fragment.endTimeButton.setText(String.format("%d:%02d", (time / 60), (time % 60)));
        updatePreventionText();
    }
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        int time;
        // For example, 14:30 gives 870.
        time = 60*hourOfDay;
        time += minute;
        if (endTimePicker)
            updateEndTime(time);
        else
            updateStartTime(time);
    }
}
