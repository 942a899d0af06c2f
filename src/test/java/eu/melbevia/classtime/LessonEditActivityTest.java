/*
 * Tests the lesson edit screen through its views: typed fields and picked colours are checked
 * directly in the current timetable engine, with no save step. The hour picker is driven through
 * its nested time dialogs, and a lesson added here is looked up on the timetable tab's day-1 page
 * once the main screen resumes.
 */
package eu.melbevia.classtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LessonEditActivityTest {

    @Before
    public void setUp() {
        TestSupport.setNow("2026-12-14 08:20:00");
    }

    /**
     * Read afresh each time, so the assertions see whatever timetable the manager holds at that
     * moment.
     */
    private TimetableEngine engine() {
        return TestSupport.app().getTimetableManager().getTimetable();
    }

    private ActivityController<LessonEditActivity> start(int day, int lesson) {
        // Day and lesson pick the slot, and every text extra starts empty, as for a new lesson.
        Intent intent = new Intent(TestSupport.app(), LessonEditActivity.class)
                .putExtra("day", day).putExtra("lesson", lesson).putExtra("subject", "").putExtra("room", "")
                .putExtra("hours", "").putExtra("type", "").putExtra("teacher", "").putExtra("color", "");
        return Robolectric.buildActivity(LessonEditActivity.class, intent).setup();
    }

    private void type(LessonEditActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Opens the colour dialog from the lesson's colour circle, then clicks one of its circles,
     * idling after each step so the dialog shows and then applies the choice.
     */
    private void pickColour(LessonEditActivity activity, int index) {
        activity.findViewById(R.id.imageViewLessonColor).performClick();
        ShadowLooper.idleMainLooper();
        circle(activity, index).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ImageView circle(LessonEditActivity activity, int index) {
        SelectColorDialogFragment fragment = (SelectColorDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("SelectColorDialogFragment");
        ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf((AlertDialog) fragment.getDialog()).getView()).getChildAt(0);
        // The circles sit five to a row inside the dialog view's first child, so index 9 is row 9
        // / 5 = 1, column 9 % 5 = 4.
        return (ImageView) ((ViewGroup) rows.getChildAt(index / 5)).getChildAt(index % 5);
    }

    @Test
    public void typedFieldsAndPickedColourReachTheEngine() {
        engine().setLesson(1, 1, "Maths");
        ActivityController<LessonEditActivity> screen = start(1, 2);
        LessonEditActivity activity = screen.get();
        type(activity, R.id.subjectEditText, "Physics");
        type(activity, R.id.roomEditText, "B2");
        type(activity, R.id.typeEditText, "Lab");
        type(activity, R.id.teacherEditText, "Smith");

        // Typing alone creates lesson 2 and writes each field; its default hours, 8:55 - 9:40,
        // start ten minutes after Maths ends at 8:45.
        assertEquals(2, engine().getLessonsOnDay(1));
        assertEquals("Physics", engine().getLesson(1, 2));
        assertEquals("B2", engine().getRoom(1, 2));
        assertEquals("Lab", engine().getType(1, 2));
        assertEquals("Smith", engine().getTeacher(1, 2));
        assertEquals("8:55 - 9:40", engine().getHoursStringForLesson(1, 2));

        // Circle 0 sets #FF8A80, and circle 9 clears the colour to an empty string.
        pickColour(activity, 0);
        assertEquals("#FF8A80", engine().getColor(1, 2));
        pickColour(activity, 9);
        assertEquals("", engine().getColor(1, 2));

        // The open colour dialog is turned with the screen and keeps its colours and circle
        activity.findViewById(R.id.imageViewLessonColor).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is left open while the activity is recreated, as on a rotation.
        activity = screen.recreate().get();
        ShadowLooper.idleMainLooper();
        // The restored dialog must still draw circle 0 in #FF8A80, and a click on circle 1 must
        // reach both the engine and the lesson's own circle.
        assertEquals(Color.parseColor("#FF8A80"), TestSupport.circleColour(circle(activity, 0)));
        circle(activity, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("#FF80AB", engine().getColor(1, 2));
        assertEquals(Color.parseColor("#FF80AB"), TestSupport.circleColour(activity.findViewById(R.id.imageViewLessonColor)));
    }

    @Test
    public void hourPickerAppliesGoodTimesAndRefusesOverlappingOrReversedOnes() {
        engine().setLesson(1, 1, "Maths");
        engine().setLesson(1, 2, "Physics");
        LessonEditActivity activity = start(1, 2).get();
        EditText hours = activity.findViewById(R.id.hoursTextView);
        // Focusing the hours field opens the time dialog through the platform fragment manager, so
        // getFragmentManager is used here and not the support one.
        hours.getOnFocusChangeListener().onFocusChange(hours, true);
        ShadowLooper.idleMainLooper();
        TimePickerFragment times = (TimePickerFragment) activity.getFragmentManager().findFragmentByTag("timeDialog");
        Button ok = ((AlertDialog) times.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

        // 8:40 falls inside Maths' 8:00 - 8:45, so the warning shows, OK keeps the dialog open,
        // and the engine keeps 8:55.
        pick(activity, times.startTimeButton, 8, 40);
        assertEquals("The time overlaps the previous lesson", times.preventionTextView.getText().toString());
        ok.performClick();
        assertTrue(times.getDialog().isShowing());
        assertEquals(8 * 60 + 55, engine().getLessonStartTime(1, 2));

        pick(activity, times.startTimeButton, 9, 0);
        // With a start of 9:00 chosen, an end of 8:50 comes before it, so the stored end stays
        // 9:40.
        pick(activity, times.endTimeButton, 8, 50);
        assertEquals("The lesson ends before it starts", times.preventionTextView.getText().toString());
        ok.performClick();
        assertTrue(times.getDialog().isShowing());
        assertEquals(9 * 60 + 40, engine().getLessonEndTime(1, 2));

        // 9:50 is after 9:00 and clear of Maths, so the warning empties and OK writes the range to
        // both the engine and the field.
        pick(activity, times.endTimeButton, 9, 50);
        assertEquals("", times.preventionTextView.getText().toString());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog may already be gone after dismissal, so null counts as closed.
        assertFalse(times.getDialog() != null && times.getDialog().isShowing());
        assertEquals("9:00 - 9:50", engine().getHoursStringForLesson(1, 2));
        assertEquals("9:00 - 9:50", hours.getText().toString());
    }

    /**
     * Opens the nested hour picker from a start or end button, sets the time and confirms, idling
     * so each dialog appears and its result lands.
     */
    private void pick(LessonEditActivity activity, Button button, int hour, int minute) {
        button.performClick();
        ShadowLooper.idleMainLooper();
        HourPickerFragment picker = (HourPickerFragment) activity.getFragmentManager().findFragmentByTag("hourTimePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLessonAddedHereShowsOnTheTimetableTabsDayPage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Item 1 is the timetable tab, so its day pages are created now, before the edit screen
        // opens.
        main.get().getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        // Pausing stands in for the edit screen coming to the front, and the later resume must
        // refresh the page.
        main.pause();

        ActivityController<LessonEditActivity> edit = start(1, 1);
        type(edit.get(), R.id.subjectEditText, "Maths");
        type(edit.get(), R.id.roomEditText, "A1");
        ShadowLooper.idleMainLooper();
        // The edit screen is fully finished before main resumes, and the page must then show the
        // new lesson.
        edit.pause().stop().destroy();
        main.resume();
        ShadowLooper.idleMainLooper();

        View monday = null;
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            // Picks the day-1 page out of all the fragments by its day argument.
            if (fragment instanceof TimetableDayFragment && fragment.getArguments().getInt("day") == 1) {
                monday = fragment.getView();
            }
        }
        assertTrue(TestSupport.texts(monday).containsAll(Arrays.asList("Lesson 1", "8:00 - 8:45", "Maths", "A1")));
    }
}
