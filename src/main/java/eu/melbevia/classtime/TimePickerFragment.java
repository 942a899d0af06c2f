/*
 * Shows an editing dialog for the start and end of one lesson, identified by day and a 1-based
 * lesson number, with times held as minutes since midnight. setDayLesson has to be called before
 * the dialog is shown, and setHoursTextView before OK is pressed. Day and lesson survive
 * recreation through the saved bundle. onCreateDialog loads the times from the application's
 * timetable engine, shows the gaps to the neighbouring lessons and opens HourPickerFragment from
 * either button. onStart takes over the OK button, so applyTimeSetting writes back and persists
 * the times only when both check flags are true.
 */
package eu.melbevia.classtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TimePickerFragment extends DialogFragment {
    int mDay, mLesson;

    Button startTimeButton;
    Button endTimeButton;

    /**
     * Minutes since midnight, e.g. 495 is 8:15.
     */
    int startTime, endTime;
    int defaultLessonLength;

    TextView timeDifferenceTextView;
    TextView previousBreak;
    TextView nextBreak;

    /**
     * Allowed window for this lesson: from the previous lesson's end (0 for the first lesson) to
     * the next lesson's start (1439, i.e. 23:59, for the last).
     */
    int bottomLimit, upLimit;

    TextView preventionTextView;

    /**
     * OK applies and closes only while both are true; both start true.
     */
    boolean isStartTimeOk = true, isEndTimeOk = true;

    TimetableEngine mTimetableEngine;

    TextView hoursTextView;

    public void setDayLesson(int day, int lesson) {
        mDay = day;
        mLesson = lesson;
    }

    public void setHoursTextView(TextView hoursTextView) {
        this.hoursTextView = hoursTextView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only day and lesson are saved; onCreateDialog rereads start and end from the engine
        // instead.
        savedInstanceState.putInt("day", mDay);
        savedInstanceState.putInt("lesson", mLesson);
    }

    /**
     * Rebuilds the duration and break lines from startTime and endTime. Example: the previous
     * lesson ends at 480 and this one starts at 490, giving a 10-minute break; a start of 470
     * gives a negative gap and shows the overlap text instead.
     */
    void updateTimeDifference() {
        timeDifferenceTextView.setText(getActivity().getString(R.string.TimePickerTimeDifferenceMinutes) + " " + Integer.toString(endTime - startTime));

        // Lesson 1 has no predecessor, so its break line is cleared.
        if (mLesson > 1) {
            final int lastLessonEndTime = mTimetableEngine.getLessonEndTime(mDay, mLesson-1);

            if (startTime - lastLessonEndTime >= 0) {
                previousBreak.setText(getActivity().getString(R.string.PreviousBreak) + " " + (startTime - lastLessonEndTime) + " " + getActivity().getString(R.string.minutes));
            } else {
                previousBreak.setText(getActivity().getString(R.string.LessonOverlaps));
            }
        } else {
            previousBreak.setText("");
        }

        // Lesson numbers run up to getLessonsOnDay, so the last lesson has no successor and its
        // break line is cleared.
        if (mLesson < mTimetableEngine.getLessonsOnDay(mDay)) {
            final int nextLessonStartTime = mTimetableEngine.getLessonStartTime(mDay, mLesson+1);
            if (nextLessonStartTime - endTime >= 0) {
                nextBreak.setText(getActivity().getString(R.string.NextBreak) + " " + (nextLessonStartTime - endTime) + " " + getActivity().getString(R.string.minutes));
            } else {
                nextBreak.setText(getActivity().getString(R.string.LessonOverlaps));
            }
        } else {
            nextBreak.setText("");
        }
    }

    /**
     * Writes both times into the engine, persists them, then shows the engine's formatted hours in
     * the caller's text view; hoursTextView must have been set through setHoursTextView.
     */
    void applyTimeSetting() {
        mTimetableEngine.setLessonStartTime(mDay, mLesson, startTime);
        mTimetableEngine.setLessonEndTime(mDay, mLesson, endTime);
        mTimetableEngine.applyToPersistentStorage();

        hoursTextView.setText(mTimetableEngine.getHoursStringForLesson(mDay, mLesson));
        Log.v("MELBEVIA_LOG", mTimetableEngine.getHoursStringForLesson(mDay, mLesson));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_time_picker, null);

        final TimePickerFragment timePickerFragment = this;

        // On recreation the bundle overrides what setDayLesson stored, restoring the lesson the
        // dialog was opened for.
        if (savedInstanceState != null) {
            mDay = savedInstanceState.getInt("day");
            mLesson = savedInstanceState.getInt("lesson");
        }

        ClassTimeApplication app = (ClassTimeApplication) getActivity().getApplication();
        TimetableManager timetableManager = app.getTimetableManager();
        mTimetableEngine = timetableManager.getTimetable();

        startTimeButton = dialogView.findViewById(R.id.startTimeButton);
        endTimeButton = dialogView.findViewById(R.id.endTimeButton);

        // Times are read from the engine each time the dialog is built.
        startTime = mTimetableEngine.getLessonStartTime(mDay, mLesson);
        endTime = mTimetableEngine.getLessonEndTime(mDay, mLesson);

        // Splits minutes into hours and zero-padded minutes, e.g. 495 becomes "8:15".
        startTimeButton.setText(String.format("%d:%02d", startTime / 60, startTime % 60));
        endTimeButton.setText(String.format("%d:%02d", endTime / 60, endTime % 60));

        final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.PreferencesFileKey), Activity.MODE_PRIVATE);
        // Lesson length preference, 45 minutes when none is stored.
        defaultLessonLength = prefs.getInt(this.getString(R.string.PreferenceLessonLength), 45);

        timeDifferenceTextView = dialogView.findViewById(R.id.timeDifferenceTextView);
        final TextView previousTextView = dialogView.findViewById(R.id.previousTextView);
        final TextView nextTextView = dialogView.findViewById(R.id.nextTextView);
        previousBreak = dialogView.findViewById(R.id.previousBreak);
        nextBreak = dialogView.findViewById(R.id.nextBreak);

        updateTimeDifference();

        if (mLesson < mTimetableEngine.getLessonsOnDay(mDay)) {
            nextTextView.setText(getActivity().getString(R.string.NextLessonStartsOn) + " " + mTimetableEngine.minutesToTime(mTimetableEngine.getLessonStartTime(mDay, mLesson+1)));
        } else {
            nextTextView.setText(getActivity().getString(R.string.LastLessonOnThisDay));
        }

        if (mLesson > 1) {
            previousTextView.setText(getActivity().getString(R.string.PreviousLessonEndsOn) + " " + mTimetableEngine.minutesToTime(mTimetableEngine.getLessonEndTime(mDay, mLesson -1)));
        } else {
            previousTextView.setText(getActivity().getString(R.string.FirstLessonOnThisDay));
        }

        // Bounds come from the neighbours' stored times when the dialog is built and do not follow
        // later edits.
        if (mLesson > 1) {
            bottomLimit = mTimetableEngine.getLessonEndTime(mDay, mLesson -1);
        } else {
            bottomLimit = 0;
        }
        if (mLesson < mTimetableEngine.getLessonsOnDay(mDay)) {
            upLimit = mTimetableEngine.getLessonStartTime(mDay, mLesson +1);
        } else {
            // 23*60+59 = 1439 minutes, the last minute of the day.
            upLimit = 23*60+59;
        }

        preventionTextView = dialogView.findViewById(R.id.preventionTextView);

        // Both buttons open the same HourPickerFragment, seeded with the current hour and minute
        // of their time and given a reference to this fragment; endTimePicker tells it which of
        // the two times is being edited.
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HourPickerFragment newFragment = new HourPickerFragment();
                newFragment.setTimePickerFragment(timePickerFragment);
                newFragment.setInitialTime(startTime / 60, startTime % 60);
                newFragment.endTimePicker = false;
                newFragment.show(getFragmentManager(), "hourTimePicker");
            }
        });
        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HourPickerFragment newFragment = new HourPickerFragment();
                newFragment.setTimePickerFragment(timePickerFragment);
                newFragment.setInitialTime(endTime / 60, endTime % 60);
                newFragment.endTimePicker = true;
                newFragment.show(getFragmentManager(), "hourTimePicker");
            }
        });

        // Title is the lesson number plus the lesson's name from the engine. The positive listener
        // is left empty because onStart replaces the button's click handling.
        builder.setTitle(getActivity().getString(R.string.LessonNumbering) + " " + Integer.toString(mLesson) + ": " + mTimetableEngine.getLesson(mDay, mLesson))
                .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setView(dialogView);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null until onCreateDialog has run
        final AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // Setting the button's own click listener bypasses AlertDialog's automatic dismissal,
            // so the dialog stays open while either time is flagged as not OK.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isStartTimeOk && isEndTimeOk) {
                        applyTimeSetting();
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
