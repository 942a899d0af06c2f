/*
 * A full-screen view, opened from the watch notification, that shows a live countdown, lesson
 * progress and the next lesson. While the activity is started, a handler re-runs
 * populateInformation about three times a second. Each run rebuilds a TimetableEngineReadOnly from
 * the stored timetable JSON and arranges the views by the status's lessonsProgress. onCreate only
 * sets the header from the intent title and opens the preferences; the timer starts in onStart and
 * stops in onStop.
 */
package eu.melbevia.classtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends Activity {

    TimetableEngineReadOnly timetableEngine;
    SharedPreferences sharedPreferences;
    Handler timerHandler = new Handler();
    /**
     * Re-posts itself every 333 ms. The Handler is created with the activity on the main thread,
     * so each run can touch views directly.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            populateInformation();
            timerHandler.postDelayed(this, 333);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated by this activity pass through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reads the stored data on every run, so new timetable data from the phone shows up within one
     * timer step without needing a broadcast.
     */
    private void populateInformation() {

        try {
            // Load saved timetable data
            String timetableDataJSON = sharedPreferences.getString(getString(R.string.TimetableDataPreferencesKey), "{}");
            timetableEngine = new TimetableEngineReadOnly(this.getApplicationContext(), timetableDataJSON);
            JSONObject status = new JSONObject(timetableEngine.getStatusJson());

            // Get fields
            TextView mainText = findViewById(R.id.contentTextView);
            CircularProgressBar progressBar = findViewById(R.id.progressBar);

            // During lessons
            if (status.getString("lessonsProgress").equals("in")) {

                // Timer
                mainText.setVisibility(View.VISIBLE);
                // Minutes of 60 or more become hours:minutes before the seconds are added. For
                // example, 75 minutes and 7 seconds shows "1:15:07", while 12 minutes and 7
                // seconds shows "12:07". A non-numeric value is left as it is.
                String minutes = status.optString("nextInMinutes", "NOT SET");
                try {
                    int _minutes = Integer.parseInt(minutes);
                    if (_minutes >= 60) {
                        int hours = _minutes / 60;
                        _minutes = _minutes % 60;
                        minutes = String.valueOf(hours) + ":" + String.format(Locale.US,"%02d", _minutes);
                    }
                } catch (NumberFormatException ignore) {}
                mainText.setText(
                        minutes
                        + ":" + String.format(Locale.US,"%02d", Integer.parseInt(status.optString("nextInSeconds", "NOT SET")))
                        + " " + getString(R.string.leftToEnd));

                // Progress
                progressBar.setVisibility(View.VISIBLE);
                // Integer arithmetic truncates. For example, progress 30 of 45 gives 3000 / 45 =
                // 66 percent. The max defaults to 1 when missing.
                int percentage = status.optInt("lessonProgress", 0) * 100 / status.optInt("lessonProgressMax", 1);
                progressBar.setProgress(percentage);
                TextView percentageTextView = findViewById(R.id.percentageTextView);
                percentageTextView.setVisibility(View.VISIBLE);
                percentageTextView.setText(percentage + "%");

                // Current lesson name
                TextView lessonTextView = findViewById(R.id.titleTextView);
                if (status.optString("lessonOrBreak").equals("lesson")) {
                    lessonTextView.setText(status.optString("lessonName", "NOT SET"));
                } else {
                    lessonTextView.setText(getString(R.string.Break));
                }

                // Next lesson
                TextView nextTextView = findViewById(R.id.nextTextView);
                nextTextView.setText(getString(R.string.Next));
                nextTextView.setVisibility(View.VISIBLE);

                // Next lesson name
                TextView nextLessonTextView = findViewById(R.id.nextLessonTextView);
                nextLessonTextView.setVisibility(View.VISIBLE);
                // The room line shows only when the next lesson has a room
                findViewById(R.id.nextLessonRoomTextView).setVisibility(View.GONE);

                // This is the last lesson of the day
                if (status.optString("thisIsLastLesson", "false").equals("true")) {
                    nextLessonTextView.setText(getString(R.string.LessonsFinished));
                }

                // Normal lesson
                else {
                    nextLessonTextView.setText(status.optString("nextLessonName", ""));

                    // Room
                    String nextLessonRoom = status.optString("nextLessonRoom", "");
                    if (!nextLessonRoom.isEmpty()) {
                        TextView nextLessonRoomTextView = findViewById(R.id.nextLessonRoomTextView);
                        nextLessonRoomTextView.setVisibility(View.VISIBLE);
                        nextLessonRoomTextView.setText("in " + nextLessonRoom);
                    }
                }
            }

            // There are no lessons in the timetable
            else if (status.getString("lessonsProgress").equals("none")) {
            }

            // Before lessons
            else if (status.getString("lessonsProgress").equals("before")) {

                // Subtitle
                mainText.setVisibility(View.VISIBLE);
                mainText.setText("to first");

                // Timer
                TextView lessonTextView = findViewById(R.id.titleTextView);
                lessonTextView.setVisibility(View.VISIBLE);
                // Unlike the lesson countdown, minutes are not split into hours here. For example,
                // 75 minutes and 5 seconds shows "75:05".
                lessonTextView.setText(
                    status.optString("nextInMinutes", "NOT SET")
                            + ":" + String.format(Locale.US,"%02d", Integer.parseInt(status.optString("nextInSeconds", "NOT SET")))
                );

                // Progress
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                TextView percentageTextView = findViewById(R.id.percentageTextView);
                percentageTextView.setVisibility(View.VISIBLE);
                // A dash stands in for the percentage, since no lesson is in progress yet.
                percentageTextView.setText("\u2013");

                // Next lesson
                TextView nextTextView = findViewById(R.id.nextTextView);
                nextTextView.setVisibility(View.VISIBLE);
                nextTextView.setText(getString(R.string.FirstLesson));

                // Next lesson name
                TextView nextLessonTextView = findViewById(R.id.nextLessonTextView);
                nextLessonTextView.setVisibility(View.VISIBLE);
                nextLessonTextView.setText(status.optString("nextLessonName", ""));

                // Room
                // The room line shows only when the next lesson has a room
                findViewById(R.id.nextLessonRoomTextView).setVisibility(View.GONE);
                String nextLessonRoom = status.optString("nextLessonRoom", "");
                if (!nextLessonRoom.isEmpty()) {
                    TextView nextLessonRoomTextView = findViewById(R.id.nextLessonRoomTextView);
                    nextLessonRoomTextView.setVisibility(View.VISIBLE);
                    nextLessonRoomTextView.setText("in " + nextLessonRoom);
                }
            }

            // After lessons
            else if (status.getString("lessonsProgress").equals("after")) {
                ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.LessonsFinished));
                mainText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.percentageTextView).setVisibility(View.GONE);
                findViewById(R.id.nextTextView).setVisibility(View.GONE);
                findViewById(R.id.nextLessonTextView).setVisibility(View.GONE);
                findViewById(R.id.nextLessonRoomTextView).setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // Set the lesson header
        ((TextView)findViewById(R.id.titleTextView)).setText(getIntent().getStringExtra(Intent.EXTRA_TITLE));

        // Get preferences
        sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);

    }

    // Start and resume the timer
    @Override
    public void onStart() {
        super.onStart();
        // Zero delay posts the first refresh at once. It is paired with removeCallbacks in onStop,
        // so each start runs exactly one loop.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    // Stop the timer
    @Override
    public void onStop() {
        super.onStop();
        // Stops the loop while the activity is not visible. onStart starts it again.
        timerHandler.removeCallbacks(timerRunnable);
    }
}
