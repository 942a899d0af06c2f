package eu.melbevia.classtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows one timetable day; the day number comes from the "day" argument, counted from 1.
 */
public class TimetableDayFragment extends Fragment {

    private int mDay;
    private View mView;
    private LayoutInflater layoutInflater;
    private TimetableEngineReadOnly timetableEngine;
    private boolean listenForUpdates = false;
    private MessageReceiver messageReceiver;
    private float fontSize = 12;
    //Whether the phone has the app installed
    private boolean isPhoneAppInstalled = true;


    /**
     * Returns a LinearLayout, a row representing a lesson with the given number, on the given timetable day
     *
     * @param num Lesson number
     * @param day Timetable day number
     * @return A LinearLayout representing a row in the timetable
     */
    LinearLayout createTableRowForLesson(int num, int day) {
        LinearLayout mTableRow;
        // With a null parent, the template is inflated without layout params from a parent.
        mTableRow = (LinearLayout) layoutInflater.inflate(R.layout.timetable_tablerow_template, null);

        TextView lessonNumberTextView = mTableRow.findViewById(R.id.lessonNumberTextView);
        lessonNumberTextView.setText(getActivity().getString(R.string.LessonNumbering) + " " + Integer.toString(num));
        lessonNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        TextView hoursTextView = mTableRow.findViewById(R.id.hoursTextView);
        hoursTextView.setText(hoursStringParser(timetableEngine.getHoursStringForLesson(day, num)));
        hoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        int lessonsThisDay = timetableEngine.getLessonsOnDay(day);

        TextView subjectTextView = mTableRow.findViewById(R.id.subjectTextView);
        subjectTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        TextView roomTextView = mTableRow.findViewById(R.id.roomTextView);
        roomTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        // Numbers beyond the day's lesson count give a blank free slot; populateTimetable only
        // asks for 1..count.
        if (num <= lessonsThisDay) {
            //Dealing with an actual lesson - look up data

            /** SET COLOR **/
            String colorHex = timetableEngine.getColor(day, num);
            // Only a 7-character "#RRGGBB" value is applied, so the engine's empty default and
            // other lengths keep the template background. White is skipped too.
            if (colorHex.length() == 7) {
                //Hex color code with "#" prefix
                if (colorHex.equals("#FFFFFF") == false) {
                    mTableRow.setBackgroundColor(Color.parseColor(colorHex));
                }
            }

            String subjectName = timetableEngine.getLesson(day, num);
            subjectTextView.setText(subjectName);

            String roomNumber = timetableEngine.getRoom(day, num);
            roomTextView.setText(roomNumber);

            Paint subTextPaint = subjectTextView.getPaint();
            //Check if the space a text would take is less than 250
            String subjectAndRoomString = subjectName + "      " + roomNumber;
            // measureText returns pixels at the paint's current size. If subject, six spaces and
            // room reach 250 px, the two fields are stacked instead of sharing a line.
            if (subTextPaint.measureText(subjectAndRoomString) >= 250) {
                Space pushSpace = mTableRow.findViewById(R.id.pushSpace);
                //Hide the Space
                pushSpace.setVisibility(View.GONE);
                //Change orientation of subject/location layout to vertical
                LinearLayout twoTVContainer = mTableRow.findViewById(R.id.subjectLocationLayout);
                twoTVContainer.setOrientation(LinearLayout.VERTICAL);
            }
        } else {
            //Dealing with free slot
            subjectTextView.setText("");
            roomTextView.setText("");
        }
        return mTableRow;
    }


    /**
     * A subfunction of hoursStringParser(). Returns a match of a 24-hour time-notation (ex."15:06")
     * to be displayed depending on current hour format settings.
     *
     * @param timeString String in 24-hour format
     * @return String in a hour format set in preferences
     */
    String hoursStringPartParser(String timeString) {

        // Precondition: the string contains ':'. minutesToTime always produces one.
        String leftPart = timeString.split(":")[0];
        String rightPart = timeString.split(":")[1];

        int hourNumber = 0;
        try {
            // Example: "15:06" becomes hourFormatter(15) + ":06". A non-numeric hour returns the
            // input unchanged.
            hourNumber = Integer.parseInt(leftPart);
            leftPart = Integer.toString(((ClassTimeApplication) getActivity().getApplication()).hourFormatter(hourNumber));
            timeString = leftPart + ":" + rightPart;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return timeString;
    }

    /**
     * Parses strings representing hour ranges of a lesson in 24-hour format (ex."15:06 - 15:50")
     *
     * @param timeString A parameter string representing a time range in 24-hour format
     * @return A String with a time range parsed into a format set in preferences
     */
    String hoursStringParser(String timeString) {

        // Only strings with ':' and " - " past the first character are reformatted, e.g. "8:00 -
        // 8:45". Anything else is returned as is.
        if ((timeString.indexOf(":") > 0) && (timeString.indexOf(" - ") > 0)) {

            String leftPart = timeString.split(" - ")[0];
            leftPart = hoursStringPartParser(leftPart);
            String rightPart = timeString.split(" - ")[1];
            rightPart = hoursStringPartParser(rightPart);

            timeString = leftPart + " - " + rightPart;
        }

        return timeString;
    }

    /**
    * Creates table rows for each lesson on current day
     */
    void populateTimetable() {
        /** Populate layout with data **/

        LinearLayout mainLayout = mView.findViewById(R.id.timetable);
        //Wipe mainLayout so it can be filled with new data
        mainLayout.removeAllViews();

        //Find how many lessons there are this day
        int maxLessons = timetableEngine.getLessonsOnDay(mDay);
        // Zero lessons, including a missing timetable, shows a placeholder instead of rows.
        if (maxLessons > 0) {
            for (int it = 1; it<=maxLessons; it++) {
                LinearLayout tableRow = createTableRowForLesson(it, mDay);
                mainLayout.addView(tableRow);
            }
        } else {
            //If there are no lessons this day, show a centered TextView
            //Check if phone app is installed so the text is in accordance with app's behaviour
            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);

            TextView noLessonsTV;
            // The placeholder wording depends on the phone-app preference, which defaults to true.
            if (preferences.getBoolean(getString(R.string.PreferencePhoneAppIsInstalled), true)) {
                //If phone is reported to have app installed
                noLessonsTV = (TextView) layoutInflater.inflate(R.layout.no_lessons_tv_template, null);
            } else {
                noLessonsTV = (TextView) layoutInflater.inflate(R.layout.no_lessons_no_app_tv_template, null);
            }
            mainLayout.addView(noLessonsTV);
        }
    }

    void loadTimetable() {
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        // With no stored timetable, "{}" still builds an engine, and every count reads as 0.
        String jsonString = preferences.getString(getString(R.string.TimetableDataPreferencesKey), "{}");
        timetableEngine = new TimetableEngineReadOnly(getActivity(), jsonString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        //Get fragment's root view
        final View rootView = inflater.inflate(R.layout.fragment_timetable_day, container, false);

        layoutInflater = inflater;
        mView = rootView;
        //Get which day this fragment represents
        mDay = getArguments().getInt("day");
        //Retrieve font size preferences

        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        // Font size is in sp and defaults to 12.
        fontSize = prefs.getInt(getString(R.string.PreferenceWearTimetableFontSize), 12);

        Log.v("MELBEVIA_LOG", "Creating timetable fragment for day "+Integer.toString(mDay));
        //Get weekday names array from resources
        String[] weekdays = getActivity().getResources().getStringArray(R.array.weekday_array);
        //Set title view with appropriate text, depending on which day this fragment represents
        TextView mTitleView = rootView.findViewById(R.id.dayNameTextView);
        // weekday_array is indexed from 0 while days start at 1.
        mTitleView.setText(weekdays[mDay-1]);

        ScrollView scrollView = rootView.findViewById(R.id.scrollView);
        scrollView.setVerticalScrollBarEnabled(false);


        //Create a click listener to close the activity if tapped somewhere outside elements
        LinearLayout mainLayout = rootView.findViewById(R.id.mainLayout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the background, outside any row, closes the host activity.
                getActivity().finish();
            }
        });

        loadTimetable();

        IntentFilter newFilter = new IntentFilter(Intent.ACTION_SEND);
        //Set up a message receiver for listening for timetable update broadcasts
        messageReceiver = new MessageReceiver();
        // The receiver only acts while listenForUpdates is true, between onResume and onPause.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(messageReceiver, newFilter);

        return rootView;
    }

    //Listens for timetable update broadcasts so the fragment can refresh its UI state.
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Senders must include a "message" string extra, because equals is called on it.
            if ((listenForUpdates) && (intent.getStringExtra("message").equals("Timetable Updated"))) {
                // Reload before repopulating so the rows read the new JSON.
                loadTimetable();
                populateTimetable();
                Log.v("MELBEVIA_LOG","TimetableDayFragment reloaded timetable because it was updated.");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("MELBEVIA_LOG", "Populating timetable fragment for day "+Integer.toString(mDay));
        // Rows are rebuilt on every resume from the timetable as it is now, and listening starts
        // only after that first build.
        loadTimetable();
        populateTimetable();
        listenForUpdates = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Update broadcasts that arrive while paused are ignored.
        listenForUpdates = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(messageReceiver);
    }
}
