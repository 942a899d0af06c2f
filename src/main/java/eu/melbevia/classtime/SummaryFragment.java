/*
 * Shows a live summary of the school day: a six-digit animated clock, the lesson or break now
 * running, the time left, the next or first lesson with its room, and a progress bar. Each refresh
 * parses a status JSON string from the timetable engine and picks one panel by its
 * "lessonsProgress" value: "in", "none", "before" or "after". onResume fetches the engine and
 * starts a handler loop that calls populateInformation every 100 ms, and onPause removes that
 * loop. onTimetableChanged only swaps the engine reference, so a new timetable appears on the next
 * tick. onCreateView registers the fragment with MainActivity, wires the floating button and loads
 * a banner web view.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.adnansm.timelytextview.TimelyView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.ObjectAnimator;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends Fragment implements MainActivity.OnTimetableChangedListener{
    /**
     * Assigned in onResume and onTimetableChanged. populateInformation dereferences it on every
     * tick, so onResume assigns it before the first redraw and before the timer starts.
     */
    TimetableEngine timetableEngine;
    /**
     * Holds only the last animator started. Each digit's animator is started and then overwritten,
     * so after a tick this points at the seconds-units animation.
     */
    private volatile ObjectAnimator objectAnimator = null;    //Animacja zegara
    int hour;   //Ostatnia godzina, by wiedzieć ile klatek animacji odtworzyć
    int minute; //Ostatnia minuta, by wiedzieć ile klatek animacji odtworzyć
    /**
     * Starts at -1 so the first status never matches it and the first tick animates every digit.
     * On that tick hour and minute are still 0, so those digits animate from 0. The seconds digits
     * animate from -1 / 10 = 0 for tens and -1 % 10 = -1 for units.
     */
    int second = -1;
    Handler timerHandler = new Handler();
    /**
     * Self-reposting loop: each run redraws, then schedules itself 100 ms later on the same
     * handler. It keeps running until onPause removes it. Checking about ten times a second keeps
     * the clock close to the real second change, while the animation itself fires only once per
     * change.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            populateInformation();
            timerHandler.postDelayed(this, 100);
        }
    };
    /**
     * The framework recreates fragments through a public no-argument constructor, so one must
     * exist.
     */
    public SummaryFragment() {
    }

    @Override
    public void onTimetableChanged(String timetableName) {
        // The callback can arrive while the fragment is detached. With no activity there is no
        // application to read the manager from, so the change is skipped here and onResume fetches
        // the engine again.
        if (getActivity() != null) {
            Log.v("APP_LOG", "Summary fragment reporting timetable change to " + timetableName);
            // Only the reference changes here; the screen catches up on the next timer tick.
            timetableEngine = ((ClassTimeApplication)getActivity().getApplication()).getTimetableManager().getTimetable();
        }
    }

    /**
     * Redraws everything from one status snapshot. Both content panels are hidden first, and only
     * the panel matching lessonsProgress is shown again. A value outside the four handled ones
     * therefore leaves just the clock visible. A JSONException, such as a missing lessonsProgress
     * key, is printed and ends this redraw, and the loop still reschedules.
     */
    void populateInformation() {
        LinearLayout lessonsInfoLayout = getActivity().findViewById(R.id.lessonsInfoLayout);
        lessonsInfoLayout.setVisibility(View.GONE);
        LinearLayout noLessonsLayout = getActivity().findViewById(R.id.noLessonsLayout);
        noLessonsLayout.setVisibility(View.GONE);

        LinearLayout timeLayout = getActivity().findViewById(R.id.timeLeftLinearLayout);
        timeLayout.setVisibility(View.VISIBLE);

        try {
            JSONObject statusJSON = new JSONObject(timetableEngine.getStatusJson());
            // The "00:00:00" default keeps the three splits below valid when the key is absent.
            String timeWholeString = statusJSON.optString("time", "00:00:00"); //Cały czas jako string h:mm:ss
            // The hour goes through the application's hourFormatter, and both the displayed digits
            // and the stored hour use the formatted value. Example: "14:05:09" gives minuteCurrent
            // 5 and secondCurrent 9, while hourCurrent is whatever hourFormatter returns for 14.
            int hourCurrent = ((ClassTimeApplication)getActivity().getApplication()).hourFormatter(Integer.parseInt(timeWholeString.split(":")[0]));
            int minuteCurrent = Integer.parseInt(timeWholeString.split(":")[1]);
            int secondCurrent = Integer.parseInt(timeWholeString.split(":")[2]);

            // Animates only when the second has changed, so one tick in about ten draws the clock.
            // The stored hour, minute and second become the starting digits of the next animation.
            if (second != secondCurrent) {
                TimelyView  timelyViewHourTens = getActivity().findViewById(R.id.timeTextViewHour),  //Zegar z dziesiątkami godzin
                            timelyViewHourUnits = getActivity().findViewById(R.id.timeTextViewHour2),  //Zegar z jedynkami godzin
                            timelyViewMinuteTens = getActivity().findViewById(R.id.timeTextViewMinute),  //Zegar z dziesiątkami minut
                            timelyViewMinuteUnits = getActivity().findViewById(R.id.timeTextViewMinute2),  //Zegar z jedynkami minut
                            timelyViewSecondTens = getActivity().findViewById(R.id.timeTextViewSecond),  //Zegar z dziesiątkami sekund
                            timelyViewSecondUnits = getActivity().findViewById(R.id.timeTextViewSecond2);  //Zegar z jedynkami sekund

                //Animacja zegara
                objectAnimator = timelyViewHourTens.animate(hour / 10, hourCurrent / 10);
                // Each digit view animates from its old digit to its new one over 250 ms, well
                // inside the one-second gap between changes. Tens come from / 10 and units from %
                // 10: going from second 09 to 10 animates tens 0 to 1 and units 9 to 0.
                objectAnimator.setDuration(250);
                objectAnimator.start();
                objectAnimator = timelyViewHourUnits.animate(hour % 10, hourCurrent % 10);
                objectAnimator.setDuration(250);
                objectAnimator.start();

                objectAnimator = timelyViewMinuteTens.animate(minute / 10, minuteCurrent / 10);
                objectAnimator.setDuration(250);
                objectAnimator.start();
                objectAnimator = timelyViewMinuteUnits.animate(minute % 10, minuteCurrent % 10);
                objectAnimator.setDuration(250);
                objectAnimator.start();

                objectAnimator = timelyViewSecondTens.animate(second / 10, secondCurrent / 10);
                objectAnimator.setDuration(250);
                objectAnimator.start();
                objectAnimator = timelyViewSecondUnits.animate(second % 10, secondCurrent % 10);
                objectAnimator.setDuration(250);
                objectAnimator.start();

                // Saved only after all six animations have started, because the animate calls
                // above need the old values.
                hour = hourCurrent;
                minute = minuteCurrent;
                second = secondCurrent;
            }

            //Info o stanie lekcji
            if (statusJSON.getString("lessonsProgress").equals("in")) {
                //Odkryj zawartość
                lessonsInfoLayout.setVisibility(View.VISIBLE);

                //Info o lekcji lub przerwie
                if (statusJSON.optString("lessonOrBreak").equals("lesson")) {
                    // Nazwa przedmiotu
                    TextView currentLessonTextView = getActivity().findViewById(R.id.currentLessonTextView);
                    // A missing key shows the placeholder "NOT SET". The rows below are hidden
                    // only when a key is present but empty.
                    currentLessonTextView.setText(statusJSON.optString("lessonName", "NOT SET"));

                    //Rodzaj lekcji
                    TextView currentTypeTextView = getActivity().findViewById(R.id.currentTypeTextView);
                    // An empty lessonType hides the row. A missing key yields "NOT SET", which is
                    // non-empty, so the row stays visible.
                    if (statusJSON.optString("lessonType", "NOT SET").length() > 0) {
                        currentTypeTextView.setText(statusJSON.optString("lessonType", "NOT SET"));
                        currentTypeTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTypeTextView.setText("");
                        currentTypeTextView.setVisibility(View.GONE);
                    }

                    //Nauczyciel
                    TextView currentTeacherTextView = getActivity().findViewById(R.id.currentTeacherTextView);
                    // Same rule for the teacher, with the WithTeacher string added before the
                    // name.
                    if (statusJSON.optString("lessonTeacher", "NOT SET").length() > 0) {
                        currentTeacherTextView.setText(getString(R.string.WithTeacher) + " " + statusJSON.optString("lessonTeacher", "NOT SET"));
                        currentTeacherTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTeacherTextView.setText("");
                        currentTeacherTextView.setVisibility(View.GONE);
                    }

                    //Sala
                    TextView currentLocationTextView = getActivity().findViewById(R.id.currentLocationTextView);
                    if (statusJSON.optString("lessonLocation", "NOT SET").length() > 0) {
                        currentLocationTextView.setText(getString(R.string.InRoom) + " " + statusJSON.optString("lessonLocation", "NOT SET"));
                        currentLocationTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentLocationTextView.setText("");
                        currentLocationTextView.setVisibility(View.GONE);
                    }
                }
                else {                                                                      //Jeśli przerwa
                    // During a break the title shows the Break string, and the type, teacher and
                    // location rows are cleared and hidden.
                    TextView currentLessonTextView = getActivity().findViewById(R.id.currentLessonTextView);
                    currentLessonTextView.setText(getActivity().getString(R.string.Break));

                    //Typ lekcji
                    TextView currentTypeTextView = getActivity().findViewById(R.id.currentTypeTextView);
                    currentTypeTextView.setText("");
                    currentTypeTextView.setVisibility(View.GONE);

                    //Nauczyciel
                    TextView currentTeacherTextView = getActivity().findViewById(R.id.currentTeacherTextView);
                    currentTeacherTextView.setText("");
                    currentTeacherTextView.setVisibility(View.GONE);

                    //Sala
                    TextView currentLocationTextView = getActivity().findViewById(R.id.currentLocationTextView);
                    currentLocationTextView.setText("");
                    currentLocationTextView.setVisibility(View.GONE);
                }

                // Czas do następnej lekcji / za ile końiec lekcji
                TextView timeLeftTextView = getActivity().findViewById(R.id.timeLeftTextView);
                // Below 60 minutes the text is minutes:seconds with seconds padded to two digits.
                // For example, nextInMinutes "7" and nextInSeconds "5" give "7:05". From 60
                // minutes on, niceTime shows hours and minutes and the seconds are dropped.
                int minutesLeft = Integer.parseInt(statusJSON.optString("nextInMinutes", "0"));
                if (minutesLeft >= 60) {
                    timeLeftTextView.setText(niceTime(minutesLeft));
                }
                else {
                    timeLeftTextView.setText(statusJSON.optString("nextInMinutes", "NOT SET") + ":" + String.format("%02d", Integer.parseInt(statusJSON.optString("nextInSeconds", "NOT SET"))));
                }

                //Text pod pozostałym czasem
                TextView leftToEndTextView = getActivity().findViewById(R.id.leftToEndTextView);
                leftToEndTextView.setText(getActivity().getString(R.string.leftToEnd));


                //Tekst "Następna lekcja"
                TextView nextLessonTextView = getActivity().findViewById(R.id.nextFirstTextView);
                nextLessonTextView.setText(getActivity().getString(R.string.NextLesson));
                // Any value other than the exact string "false" counts as the last lesson. The
                // next-lesson line then shows LessonsFinished and the room is blanked.
                if (statusJSON.optString("thisIsLastLesson", "false").equals("false")) {
                    // Nazwa następnej lekcji
                    TextView nextLessonTextView2 = getActivity().findViewById(R.id.nextLessonTextView);
                    nextLessonTextView2.setText(statusJSON.optString("nextLessonName", "NOT SET"));

                    //Numer sali następnej lekcji
                    String nextLessonRoom = statusJSON.optString("nextLessonRoom", "NOT SET");
                    // An empty room blanks both the "in room" label and the room text, so the
                    // label never appears on its own.
                    if (nextLessonRoom.length() > 0){
                        TextView inTextTextView = getActivity().findViewById(R.id.roomInTextTextView);
                        inTextTextView.setText(getString(R.string.InRoom));
                        TextView roomTextView = getActivity().findViewById(R.id.nextLessonRoomTextView);
                        roomTextView.setText(nextLessonRoom);
                    }
                    else {
                        TextView inTextTextView = getActivity().findViewById(R.id.roomInTextTextView);
                        inTextTextView.setText("");
                        TextView roomTextView = getActivity().findViewById(R.id.nextLessonRoomTextView);
                        roomTextView.setText("");
                    }
                }
                else {
                    TextView nextLessonTextView2 = getActivity().findViewById(R.id.nextLessonTextView);
                    nextLessonTextView2.setText(getString(R.string.LessonsFinished));
                    TextView inTextTextView = getActivity().findViewById(R.id.roomInTextTextView);
                    inTextTextView.setText("");
                    TextView roomTextView = getActivity().findViewById(R.id.nextLessonRoomTextView);
                    roomTextView.setText("");
                }

                //Progress bar
                NumberProgressBar progressBar = getActivity().findViewById(R.id.progressBar);
                // Max is set before progress, and a missing key gives 0 for either.
                progressBar.setMax(statusJSON.optInt("lessonProgressMax", 0));
                progressBar.setProgress(statusJSON.optInt("lessonProgress", 0));
                progressBar.setVisibility(View.VISIBLE);
            }
            else if (statusJSON.getString("lessonsProgress").equals("none")) {
                noLessonsLayout.setVisibility(View.VISIBLE);

                TextView noLessonsTextView = getActivity().findViewById(R.id.noLessonsTextView);
                // The weekday comes from the device clock in its current time zone, not from the
                // status JSON. Saturday and Sunday show Weekend; any other day shows
                // NoLessonsToday.
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                if (time.weekDay == Time.SATURDAY || time.weekDay == Time.SUNDAY) {
                    noLessonsTextView.setText(getActivity().getString(R.string.Weekend));
                }
                else {
                    noLessonsTextView.setText(getActivity().getString(R.string.NoLessonsToday));
                }

                // Typ lekcji
                TextView currentTypeTextView = getActivity().findViewById(R.id.currentTypeTextView);
                // Detail rows are cleared so values from an earlier "in" state do not linger on
                // the hidden lesson panel.
                currentTypeTextView.setText("");
                currentTypeTextView.setVisibility(View.GONE);

                //Nauczyciel
                TextView currentTeacherTextView = getActivity().findViewById(R.id.currentTeacherTextView);
                currentTeacherTextView.setText("");
                currentTeacherTextView.setVisibility(View.GONE);

                //Sala
                TextView currentLocationTextView = getActivity().findViewById(R.id.currentLocationTextView);
                currentLocationTextView.setText("");
                currentLocationTextView.setVisibility(View.GONE);

            }
            else if (statusJSON.getString("lessonsProgress").equals("before")) {
                //Odkryj zawartość
                lessonsInfoLayout.setVisibility(View.VISIBLE);

                // Napis "Przed lekcjami"
                TextView currentLessonTextView = getActivity().findViewById(R.id.currentLessonTextView);
                // Before the first lesson the lesson panel is reused. The title reads
                // BeforeLessons and the countdown targets the first lesson, using the same
                // formatting rule as the "in" branch.
                currentLessonTextView.setText(getActivity().getString(R.string.BeforeLessons));

                // Czas do pierwszej lekcji
                TextView timeLeftTextView = getActivity().findViewById(R.id.timeLeftTextView);
                int minutesLeft = Integer.parseInt(statusJSON.optString("nextInMinutes", "0"));
                if (minutesLeft >= 60) {
                    timeLeftTextView.setText(niceTime(minutesLeft));
                }
                else {
                    timeLeftTextView.setText(statusJSON.optString("nextInMinutes", "NOT SET") + ":" + String.format("%02d", Integer.parseInt(statusJSON.optString("nextInSeconds", "NOT SET"))));
                }

                //Text pod zostałym czasem
                TextView leftToEndTextView = getActivity().findViewById(R.id.leftToEndTextView);
                leftToEndTextView.setText(getActivity().getString(R.string.ToFirst));


                //Tekst "Pierwsza lekcja"
                TextView nextLessonTextView = getActivity().findViewById(R.id.nextFirstTextView);
                nextLessonTextView.setText(getActivity().getString(R.string.FirstLesson));

                // Nazwa pierwszej lekcji
                TextView nextLessonTextView2 = getActivity().findViewById(R.id.nextLessonTextView);
                nextLessonTextView2.setText(statusJSON.optString("nextLessonName", "NOT SET"));

                //Numer sali pierwszej lekcji
                String nextLessonRoom = statusJSON.optString("nextLessonRoom", "NOT SET");
                if (nextLessonRoom.length() > 0){
                    TextView inTextTextView = getActivity().findViewById(R.id.roomInTextTextView);
                    inTextTextView.setText(getString(R.string.InRoom));
                    TextView roomTextView = getActivity().findViewById(R.id.nextLessonRoomTextView);
                    roomTextView.setText(nextLessonRoom);
                }
                else {
                    TextView inTextTextView = getActivity().findViewById(R.id.roomInTextTextView);
                    inTextTextView.setText("");
                    TextView roomTextView = getActivity().findViewById(R.id.nextLessonRoomTextView);
                    roomTextView.setText("");
                }

                // Typ lekcji
                TextView currentTypeTextView = getActivity().findViewById(R.id.currentTypeTextView);
                currentTypeTextView.setText("");
                currentTypeTextView.setVisibility(View.GONE);

                //Nauczyciel
                TextView currentTeacherTextView = getActivity().findViewById(R.id.currentTeacherTextView);
                currentTeacherTextView.setText("");
                currentTeacherTextView.setVisibility(View.GONE);

                //Sala
                TextView currentLocationTextView = getActivity().findViewById(R.id.currentLocationTextView);
                currentLocationTextView.setText("");
                currentLocationTextView.setVisibility(View.GONE);

                //Progress bar
                NumberProgressBar progressBar = getActivity().findViewById(R.id.progressBar);
                // The bar is hidden here and is made visible again only by the "in" branch.
                progressBar.setVisibility(View.GONE);
            }
            else if (statusJSON.getString("lessonsProgress").equals("after")) {
                // After the last lesson the no-lessons panel is shown with the LessonsFinished
                // text.
                noLessonsLayout.setVisibility(View.VISIBLE);

                TextView noLessonsTextView = getActivity().findViewById(R.id.noLessonsTextView);
                noLessonsTextView.setText(getActivity().getString(R.string.LessonsFinished));

                // Typ lekcji
                TextView currentTypeTextView = getActivity().findViewById(R.id.currentTypeTextView);
                currentTypeTextView.setText("");
                currentTypeTextView.setVisibility(View.GONE);

                //Nauczyciel
                TextView currentTeacherTextView = getActivity().findViewById(R.id.currentTeacherTextView);
                currentTeacherTextView.setText("");
                currentTeacherTextView.setVisibility(View.GONE);

                //Sala
                TextView currentLocationTextView = getActivity().findViewById(R.id.currentLocationTextView);
                currentLocationTextView.setText("");
                currentLocationTextView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below 60 it returns the count with the minutes word. Otherwise it splits the value into
     * whole hours and the remainder, and leaves out zero minutes. Example: 120 gives "2
     * <hoursAbbreviation>", and 135 gives "2 <hoursAbbreviation> 15 <minutes>".
     */
    String niceTime(int time) {     //Czas jako X godzin i X minut lub X minut
        if (time < 60) {
            return time + " " + getString(R.string.minutes);
        }
        else {
            int minutes = time % 60;
            int hours = time / 60;
            String returnString;
            returnString = hours + " " + getString(R.string.hoursAbbreviation);
            if (minutes > 0) {
                returnString += " " + minutes + " " + getString(R.string.minutes);
            }
            return returnString;
        }
    }

    //Funkcja sprawdzająca, czy jest dostęp do internetu
    boolean isInternetConnected(Context context) {
        // Returns true only when an active network exists and is in the CONNECTED state. With no
        // active network it returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    //Ustawienie WebView z banerem
    void initializeWebView(View v) {
        WebView webView = v.findViewById(R.id.bannerWebView);

        //Ustawienia WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        String version = "Unknown";
        try {
            // If the package lookup fails, version keeps "Unknown" and the user agent is still
            // set.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The default user agent is extended with the package name, its version name and a
        // ":bannerWebView" tag.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + getActivity().getPackageName() + "/" + version + ":bannerWebView");
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // On a load error, loading stops and an empty HTML document replaces the page, so
                // the banner area shows nothing.
                view.stopLoading();
                view.clearView();
                view.loadData("<html></html>", "text/html", null);
            }
        });
        // Offline, the WebView reads only from its cache, so a banner cached earlier can still
        // appear. Online it uses the default cache rules.
        if (isInternetConnected(getActivity())) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
        webView.loadUrl("https://classtime.example/in_app/small_banner.html");
        webView.setBackgroundColor(Color.TRANSPARENT); //Przezroczysta tapeta
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated against the container for layout params but not attached to it; the framework
        // attaches the returned view.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_summary, container, false);

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        ((MainActivity)getActivity()).addListenerSummaryFragment(this);

        // Action Button button
        v.findViewById(R.id.floating_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onFloatingActionButtonClicked();
            }
        });

        //Ustaw WebView z banerem
        initializeWebView(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        // The engine is fetched again on every resume, so a timetable changed while paused is
        // picked up. Then one redraw runs at once and the loop is posted with zero delay.
        timetableEngine = ((ClassTimeApplication)getActivity().getApplication()).getTimetableManager().getTimetable();
        populateInformation();
        timerHandler.postDelayed(timerRunnable, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback ends the loop. Otherwise it would keep calling populateInformation
        // after the fragment leaves the screen.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Wyślij do analytics ekran "Summary Fragment"
        Tracker tracker = ((ClassTimeApplication)getActivity().getApplication()).getTracker();
        // A screen view is sent to the application's analytics tracker on every start.
        tracker.setScreenName("Summary Fragment");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.summary, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the change-timetable item is handled here, by delegating to MainActivity. The
        // superclass result is returned for every item, including that one.
        if (id == R.id.action_change_timetable) {
            ((MainActivity)getActivity()).changeTimetableAction();
        }
        return super.onOptionsItemSelected(item);
    }

}
