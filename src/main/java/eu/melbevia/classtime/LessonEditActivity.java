/*
 * Edits one lesson of the shared timetable, picked by the day and lesson numbers in the launching
 * intent. The form is filled from intent extras first. Text watchers are attached only after that,
 * so filling the form writes nothing back. After that, each edit to subject, room, type or teacher
 * goes straight to the TimetableEngine. Hours are set through a time-picker dialog opened from the
 * hours field. Colour is set through a colour dialog that reports back via onColorSelected.
 * Autocomplete lists are built from every lesson of all seven days.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.getbase.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LessonEditActivity extends FragmentActivity implements SelectColorDialogFragment.ColorSelectedListener {
    /**
     * Taken from the application's timetable manager in onCreate; every setter below writes into
     * this object.
     */
    TimetableEngine timetableEngine;
    /**
     * One-based day index, 1 for the first entry of the days array through 7 for the last, set
     * from the "day" extra.
     */
    int day;
    int lesson;
    private List<String> lessonAutoCompleteSuggestions;
    private List<String> locationAutoCompleteSuggestions;
    private List<String> typeAutoCompleteSuggestions;
    private List<String> teacherAutoCompleteSuggestions;

    /**
     * Walks days 1 to 7 and lessons 1 to the count for each day, gathering each field into a set
     * so repeats collapse. A subject used in three lessons is offered once. List order follows
     * HashSet iteration, not timetable order. timetableEngine must already be assigned when this
     * runs.
     */
    private void populateAutoCompleteSuggestions() {
        Set<String> subjects = new HashSet<>();
        Set<String> locations = new HashSet<>();
        Set<String> types = new HashSet<>();
        Set<String> teachers = new HashSet<>();
        for (int i = 1; i <= 7; i++) {
            int count = timetableEngine.getLessonsOnDay(i);
            for (int j = 1; j <= count; j++) {
                subjects.add(timetableEngine.getLesson(i, j));
                locations.add(timetableEngine.getRoom(i, j));
                types.add(timetableEngine.getType(i, j));
                teachers.add(timetableEngine.getTeacher(i, j));
            }
        }
        lessonAutoCompleteSuggestions = new ArrayList<>(subjects);
        locationAutoCompleteSuggestions = new ArrayList<>(locations);
        typeAutoCompleteSuggestions = new ArrayList<>(types);
        teacherAutoCompleteSuggestions = new ArrayList<>(teachers);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's inflation interceptors act on every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_edit);
        Intent intent = getIntent();
        final String[] days = {
                getString(R.string.Monday),
                getString(R.string.Tuesday),
                getString(R.string.Wednesday),
                getString(R.string.Thursday),
                getString(R.string.Friday),
                getString(R.string.Saturday),
                getString(R.string.Sunday)
        };
        // Defaults to day 1 and lesson 0 when the extras are absent. day must lie in 1..7 because
        // it indexes the days array as day - 1.
        day = intent.getIntExtra("day", 1);
        lesson = intent.getIntExtra("lesson", 0);
        TextView lessonTextView = findViewById(R.id.lessonTextView);
        TextView dayTextView = findViewById(R.id.dayTextView);
        final AutoCompleteTextView subjectEditText = findViewById(R.id.subjectEditText);
        final AutoCompleteTextView locationEditText = findViewById(R.id.roomEditText);
        final AutoCompleteTextView typeEditText = findViewById(R.id.typeEditText);
        final AutoCompleteTextView teacherEditText = findViewById(R.id.teacherEditText);
        final EditText hoursEditText = findViewById(R.id.hoursTextView);
        EditText colorTextView = findViewById(R.id.colorEditText);
        // Reads the "lesson" extra again rather than the field; both give the same number.
        lessonTextView.setText(getString(R.string.LessonNumbering) + " " + intent.getIntExtra("lesson", 0));
        dayTextView.setText(days[day - 1]);
        // These setText calls come before any watcher is attached, so they do not trigger engine
        // setters.
        subjectEditText.setText(intent.getStringExtra("subject"));
        locationEditText.setText(intent.getStringExtra("room"));
        hoursEditText.setText(intent.getStringExtra("hours"));
        typeEditText.setText(intent.getStringExtra("type"));
        teacherEditText.setText(intent.getStringExtra("teacher"));
        FloatingActionButton back = findViewById(R.id.floating_action_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Must be assigned before populateAutoCompleteSuggestions runs below and before the user
        // can type.
        timetableEngine = ((ClassTimeApplication) getApplication()).getTimetableManager().getTimetable();
        subjectEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Sends the whole current text on each change, so typing "Math" calls setSubject
                // with "M", "Ma", "Mat" and then "Math".
                timetableEngine.setSubject(day, lesson, charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        locationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                timetableEngine.setRoom(day, lesson, charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        final LessonEditActivity thisActivity = this;
        hoursEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus is dropped at once so the field never keeps it; the next tap gains focus
                // again and reopens the picker, making the field act like a button.
                if (b) {
                    view.clearFocus();
                    TimePickerFragment fragment = new TimePickerFragment();
                    // The picker gets the lesson coordinates and the hours field. Unlike the
                    // colour dialog, it is shown with the platform fragment manager.
                    fragment.setDayLesson(day, lesson);
                    fragment.setHoursTextView(hoursEditText);
                    fragment.show(thisActivity.getFragmentManager(), "timeDialog");
                }
            }
        });
        typeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                timetableEngine.setType(day, lesson, charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        teacherEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                timetableEngine.setTeacher(day, lesson, charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        colorTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only drops focus; no dialog is opened here, and colour is chosen by tapping the
                // circle image.
                if (b) {
                    view.clearFocus();
                }
            }
        });
        ImageView imageViewLessonColor = findViewById(R.id.imageViewLessonColor);
        String colorHex = intent.getStringExtra("color");
        // Only a seven-character value such as "#3F51B5" is parsed. Any other length, including ""
        // for no colour, leaves the circle white.
        int colorInt = Color.parseColor("#FFFFFF");
        if (colorHex.length() == 7) {
            colorInt = Color.parseColor(colorHex);
        }
        // mutate() gives this image its own drawable state, so recolouring it does not alter other
        // users of the same resource.
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        drawable.setColor(colorInt);
        imageViewLessonColor.setImageDrawable(drawable);
        imageViewLessonColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is bound to the tapped circle with an empty preference key and the
                // "A100" colour set; its choice comes back through onColorSelected.
                SelectColorDialogFragment fragment = new SelectColorDialogFragment();
                fragment.setIndicatorView(view);
                fragment.setPreferenceKey("");
                fragment.setColorSet("A100");
                fragment.show(getSupportFragmentManager(), "SelectColorDialogFragment");
            }
        });
        populateAutoCompleteSuggestions();
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(
                this, android.R.layout.simple_dropdown_item_1line, lessonAutoCompleteSuggestions);
        subjectEditText.setAdapter(adapter1);
        // A threshold of 1 shows the dropdown after the first typed character.
        subjectEditText.setThreshold(1);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(
                this, android.R.layout.simple_dropdown_item_1line, locationAutoCompleteSuggestions);
        locationEditText.setAdapter(adapter2);
        locationEditText.setThreshold(1);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(
                this, android.R.layout.simple_dropdown_item_1line, typeAutoCompleteSuggestions);
        typeEditText.setAdapter(adapter3);
        typeEditText.setThreshold(1);
        ArrayAdapter<String> adapter4 = new ArrayAdapter<>(
                this, android.R.layout.simple_dropdown_item_1line, teacherAutoCompleteSuggestions);
        teacherEditText.setAdapter(adapter4);
        teacherEditText.setThreshold(1);
    }

    /**
     * Repaints the tapped indicator with a fresh mutated circle, then stores the colour for this
     * lesson. The key argument is not used here. Turning white into "" matches onCreate, where any
     * value that is not seven characters long is drawn white.
     */
    @Override
    public void onColorSelected(String color, View indicatorView, String key) {
        int colorInt = Color.parseColor(color);
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        drawable.setColor(colorInt);
        ((ImageView)indicatorView).setImageDrawable(drawable);
        // White is stored as "no colour"
        if (colorInt == Color.parseColor("#FFFFFF")) {
            color = "";
        }
        timetableEngine.setColor(day, lesson, color);
    }

    /**
     * Runs the normal back handling first, then on API 21 and above also calls
     * finishAfterTransition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= 21) {
            finishAfterTransition();
        }
    }
}
