/*
 * Shows and edits the settings of the timetable that the application's TimetableManager currently
 * has selected, plus app-wide options. onCreate fills both timetable list preferences from the
 * manager's names array and copies the selected timetable's name, lesson length, break lengths and
 * day start time into the preference widgets. onSharedPreferenceChanged, registered only between
 * onResume and onPause, writes edits back into the engine or switches, renames and re-indexes
 * timetables, and reports option changes to the analytics tracker. Timetables are referred to in
 * the list preferences by their position in the names array, stored as a string, so the lists are
 * rebuilt after every create, rename or delete. onStop sends the active timetable and a fixed set
 * of preferences to the wear side.
 */
package eu.melbevia.classtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Cached reference to the manager's current timetable; it is refetched after switches and
     * deletes and at the top of every change callback, so it must not be held across those calls.
     */
    TimetableEngine timetableEngine;
    TimetableManager timetableManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump library intercept view inflation for this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Copies the fields of timetableEngine into the preference widgets and their summaries; call
     * it after timetableEngine has been refreshed. EditTextPreference.setText also persists the
     * value, so while the listener is registered this can re-enter onSharedPreferenceChanged and
     * write the same value back into the engine.
     */
    void setSettingsForSelectedTimetable() {
        EditTextPreference timetableNameIgnorePreference = (EditTextPreference) findPreference(getString(R.string.PreferenceSelectedTimetableNameIgnore));
        timetableNameIgnorePreference.setText(timetableEngine.getName());
        timetableNameIgnorePreference.setSummary(timetableEngine.getName());

        NumberPickerPreference lessonLengthPreference = (NumberPickerPreference) findPreference(getString(R.string.PreferenceLessonLength));
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The lesson length is put straight into the preferences file under the preference's key,
        // so the picker shows the engine's value instead of whatever was stored for the previous
        // timetable.
        editor.putInt(getString(R.string.PreferenceLessonLength), timetableEngine.getLessonLength());
        editor.apply();
        lessonLengthPreference.setSummary(Integer.toString(timetableEngine.getLessonLength()) + " " + getString(R.string.minutes));

        EditTextPreference breakLengthsPreference = (EditTextPreference) findPreference(getString(R.string.PreferenceBreakLengths));
        breakLengthsPreference.setText(timetableEngine.getBreakLengths());
        breakLengthsPreference.setSummary(timetableEngine.getBreakLengths());

        EditTextPreference dayStartTimePreference = (EditTextPreference) findPreference(getString(R.string.PreferenceDayStartTime));
        // The engine keeps the start time as a minute count; the preference holds its text form,
        // which onSharedPreferenceChanged parses back as hours:minutes.
        dayStartTimePreference.setText(timetableEngine.minutesToTime(timetableEngine.getDayStartTime()));
        dayStartTimePreference.setSummary(timetableEngine.minutesToTime(timetableEngine.getDayStartTime()));
        
        
        JSONArray timetablesArray = timetableManager.getTimetablesArray();
        ListPreference nextWeekTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceNextWeekTimetable));
        // The next-week choice is stored as an index string, with "-1" meaning none; a missing or
        // empty value is mapped to -1 so parseInt gets a number.
        String nextWeekTimetableString = preferences.getString(getString(R.string.PreferenceNextWeekTimetable), "-1");
        if (nextWeekTimetableString.equals("")) nextWeekTimetableString = "-1";
        int nextWeekTimetable = Integer.parseInt(nextWeekTimetableString);
        // Only a real index gets a summary; for example "2" shows the third name, and optString
        // returns "" for an index past the end.
        if (nextWeekTimetable > -1) {
            nextWeekTimetablePreference.setSummary(timetablesArray.optString(nextWeekTimetable));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before the preferences are inflated so their views pick it up.
        setTheme(R.style.AppThemeCT);
        addPreferencesFromResource(R.xml.preferences);

        timetableManager = ((ClassTimeApplication) getApplication()).getTimetableManager();
        timetableEngine = timetableManager.getTimetable();
        
        // The list entries must exist before the summaries and values below refer to timetables by
        // index.
        makeTimetableList();
        ListPreference selectedTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceSelectedTimetableName));
        selectedTimetablePreference.setSummary(timetableEngine.getName());
     
        setSettingsForSelectedTimetable();

        Preference createNewTimetablePreference = findPreference(getString(R.string.PreferenceCreateNewTimetable));
        createNewTimetablePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The new timetable is created with the default name from resources and becomes
                // the last entry of the rebuilt list.
                timetableManager.createNewTimetable(getString(R.string.NewTimetableDefaultName));
                makeTimetableList();
                ListPreference selectedTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceSelectedTimetableName));
                // Selecting the last index persists it, and the registered listener then switches
                // the manager and refreshes timetableEngine, which is why the name summary below
                // reads timetableEngine only after this call.
                selectedTimetablePreference.setValueIndex(selectedTimetablePreference.getEntryValues().length - 1);
                
                EditTextPreference timetableNameIgnorePreference = (EditTextPreference) findPreference(getString(R.string.PreferenceSelectedTimetableNameIgnore));
                timetableNameIgnorePreference.setSummary(timetableEngine.getName());
                
                ((ClassTimeApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Timetable count change")
                        .setAction("Timetable created")
                        .setValue(timetableManager.getTimetablesArray().length())
                        .build());
                // The analytics value is the timetable count after the creation.
                return true;
            }
        });
        Preference deleteThisTimetablePreference = findPreference(getString(R.string.PreferenceDeleteThisTimetable));
        deleteThisTimetablePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
                // The selected timetable is stored as its index string; it is captured here,
                // before the dialog opens, and used to find the name to delete.
                final String selectedTimetableKey = preferences.getString(getString(R.string.PreferenceSelectedTimetableName), "");
                final JSONArray timetableNamesArray = timetableManager.getTimetablesArray();
                // Deletion is offered only while more than one timetable exists; otherwise a
                // message explains that one must remain.
                if (timetableNamesArray.length() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
                    builder.setTitle(getString(R.string.AreYouSure)).setMessage(getString(R.string.DeletingTimetable, timetableEngine.getName())).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The timetable is deleted by the name found at the captured index,
                            // then timetableEngine is refetched from the manager.
                            timetableManager.deleteTimetable(timetableNamesArray.optString(Integer.parseInt(selectedTimetableKey)));
                            timetableEngine = timetableManager.getTimetable();

                            makeTimetableList();
                            ListPreference selectedTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceSelectedTimetableName));
                            // After the deletion the list is rebuilt and the first entry is
                            // selected, persisting index 0.
                            selectedTimetablePreference.setValueIndex(0);

                            // Switches explicitly to the engine's timetable and refreshes all
                            // per-timetable settings, whether or not the index change above
                            // reached the listener.
                            updateChangedTimetable(timetableEngine.getName());
                            
                            EditTextPreference timetableNameIgnorePreference = (EditTextPreference) findPreference(getString(R.string.PreferenceSelectedTimetableNameIgnore));
                            timetableNameIgnorePreference.setSummary(timetableEngine.getName());
                            
                            // The next-week index is cleared because, after the deletion, a stored
                            // index may name a different timetable or none.
                            unsetNextTimetable(preferences);
                            ((ClassTimeApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Timetable count change")
                                    .setAction("Timetable deleted")
                                    .setValue(timetableManager.getTimetablesArray().length())
                                    .build());
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
                    builder.setMessage(getString(R.string.YouNeedToHaveAtLeastOneTimetable)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                return true;
            }
        });
    }

    /**
     * Fills both list preferences with the same data: entries are the timetable names and values
     * are their positions as strings. For names ["A", "B"] the values are ["0", "1"], so every
     * stored selection is a position in the manager's array.
     */
    void makeTimetableList() {
        ListPreference selectedTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceSelectedTimetableName));
        ListPreference nextWeekTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceNextWeekTimetable));

        JSONArray timetablesArray = timetableManager.getTimetablesArray();
        CharSequence[] entries = new CharSequence[timetablesArray.length()];
        CharSequence[] values = new CharSequence[timetablesArray.length()];
        for (int i = 0; i < timetablesArray.length(); i++) {
            entries[i] = timetablesArray.optString(i);
            values[i] = Integer.toString(i);
        }
        selectedTimetablePreference.setEntries(entries);
        selectedTimetablePreference.setEntryValues(values);
        nextWeekTimetablePreference.setEntries(entries);
        nextWeekTimetablePreference.setEntryValues(values);
    }

    /**
     * Switches the manager to the named timetable, refetches the engine, updates the
     * selected-timetable summary and then reloads every per-timetable setting.
     */
    void updateChangedTimetable(String name) {
        timetableManager.switchTimetableTo(name);
        timetableEngine = timetableManager.getTimetable();

        ListPreference timetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceSelectedTimetableName));
        Log.v("MELBEVIA_LOG", "Updating settings activity for changed timetable: " + timetableEngine.getName());
        timetablePreference.setSummary(timetableEngine.getName());

        setSettingsForSelectedTimetable();
    }
    
    /**
     * Clears the next-week summary and stores "-1", the "none" value that
     * setSettingsForSelectedTimetable checks for.
     */
    void unsetNextTimetable(SharedPreferences preferences) {
        ListPreference nextTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceNextWeekTimetable));
        nextTimetablePreference.setSummary("");
        preferences.edit().putString(getString(R.string.PreferenceNextWeekTimetable), "-1").apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A time correction reloads the manager's engine, so edits go to the one active now
        timetableEngine = timetableManager.getTimetable();
        // A new selection is an index string; the name at that index is used to switch timetables.
        if (key.equals(getString(R.string.PreferenceSelectedTimetableName))) {
            int timetableNumber = Integer.parseInt(sharedPreferences.getString(key, ""));
            JSONArray timetablesArray = timetableManager.getTimetablesArray();
            Log.v("MELBEVIA_LOG", "Selected timetable preference changed to: " + timetablesArray.optString(timetableNumber));
            updateChangedTimetable(timetablesArray.optString(timetableNumber));
            // A timetable cannot also be its own next-week timetable, so a matching next-week
            // choice is cleared.
            if (Integer.toString(timetableNumber).equals(sharedPreferences.getString(getString(R.string.PreferenceNextWeekTimetable), ""))) {
                unsetNextTimetable(sharedPreferences);
            }
        }
        else if (key.equals(getString(R.string.PreferenceNextWeekTimetable))) {
            int timetableNumber = Integer.parseInt(sharedPreferences.getString(key, ""));
            JSONArray timetablesArray = timetableManager.getTimetablesArray();
            ListPreference nextWeekTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceNextWeekTimetable));
            // Choosing the currently selected timetable as next week's is undone by resetting the
            // choice to none.
            if (Integer.toString(timetableNumber).equals(sharedPreferences.getString(getString(R.string.PreferenceSelectedTimetableName), ""))) {
                unsetNextTimetable(sharedPreferences);
            }
            else {
                nextWeekTimetablePreference.setSummary(timetablesArray.optString(timetableNumber));

                // Builds midnight of the coming Monday in local time: HOUR 0 with AM_PM set to AM
                // gives 00:00, and seconds and milliseconds are zeroed.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.AM_PM, Calendar.AM);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Sunday gives (7 - 1 + 2) % 7 =
                // 1 day, Wednesday gives (7 - 4 + 2) % 7 = 5, and Monday gives 0, which is raised
                // to 7 so the next Monday is always in the future.
                int daysToNextMonday = (7 - calendar.get(Calendar.DAY_OF_WEEK) + 2) % 7;
                if (daysToNextMonday == 0) daysToNextMonday = 7;
                calendar.add(Calendar.DAY_OF_YEAR, daysToNextMonday);
                Date nextMondayDate = calendar.getTime();
                // The Monday is stored as epoch milliseconds under the next-week reference time
                // key.
                sharedPreferences.edit().putLong(getString(R.string.PreferenceNextWeekTimetableReferenceTime), nextMondayDate.getTime()).apply();

                Intent intent = new Intent(getApplicationContext(), BackgroundService.class);
                intent.putExtra("Action", 1);
                // The background service is started with an Action extra of 1 after the reference
                // time has been stored.
                startService(intent);
            }
        }
        else if (key.equals(getString(R.string.PreferenceSelectedTimetableNameIgnore))) {
            String timetableName = sharedPreferences.getString(key, "");
            // An empty name is replaced by a single space before the rename.
            if (timetableName.equals("")) timetableName = " ";
            timetableManager.renameTimetable(timetableName);
            // Rebuilding the lists makes the new name appear among the entries; the summaries are
            // then set from timetableEngine.
            makeTimetableList();
            EditTextPreference timetableNameIgnorePreference = (EditTextPreference) findPreference(getString(R.string.PreferenceSelectedTimetableNameIgnore));
            timetableNameIgnorePreference.setSummary(timetableEngine.getName());
            ListPreference selectedTimetablePreference = (ListPreference) findPreference(getString(R.string.PreferenceSelectedTimetableName));
            selectedTimetablePreference.setSummary(timetableEngine.getName());
        }
        else if (key.equals(getString(R.string.PreferenceLessonLength))) {
            // A missing value falls back to 45 minutes.
            int lessonLength = sharedPreferences.getInt(key, 45);
            timetableEngine.setLessonLength(lessonLength);
        }
        else if (key.equals(getString(R.string.PreferenceBreakLengths))) {
            String breakLengthsString = sharedPreferences.getString(key, "");
            timetableEngine.setBreaksString(breakLengthsString);
        }
        else if (key.equals(getString(R.string.PreferenceDayStartTime))) {
            int minutes = 0;
            // Only text with exactly one colon is parsed; for example "8:15" gives 8 * 60 + 15 =
            // 495 minutes, and the early return skips the reset below.
            if (sharedPreferences.getString(key, "0").split(":").length == 2) {
                String hoursString = sharedPreferences.getString(key, "0").split(":")[0];
                String minutesString = sharedPreferences.getString(key, "0").split(":")[1];
                try {
                    minutes = Integer.parseInt(hoursString) * 60 + Integer.parseInt(minutesString);
                    timetableEngine.setDayStartTime(minutes);
                    return;
                }
                catch (NumberFormatException e) {}
            }
            // Anything else, such as "815", "8:1x" or "1:2:3", resets the preference text and the
            // engine to the DefaultDayStartTime resource, which is split at its colon the same
            // way. Because setText persists, this can reach the listener again with the default
            // text.
            EditTextPreference dayStartTimePreference = (EditTextPreference) findPreference(getString(R.string.PreferenceDayStartTime));
            dayStartTimePreference.setText(getString(R.string.DefaultDayStartTime));
            dayStartTimePreference.setSummary(getString(R.string.DefaultDayStartTime));
            String hoursString = getString(R.string.DefaultDayStartTime).split(":")[0];
            String minutesString = getString(R.string.DefaultDayStartTime).split(":")[1];
            timetableEngine.setDayStartTime(Integer.parseInt(hoursString) * 60 + Integer.parseInt(minutesString));
        }
        else if (key.equals(getString(R.string.Preference24HourTime))) {
            // Update other preference values
            ((ClassTimeApplication) getApplication()).updateSettings();
        }
        else if (key.equals(getString(R.string.PreferenceTimetableShowRoomText))) {
            ((ClassTimeApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Application settings")
                    .setAction("Show room text")
                    .setLabel(Boolean.toString(sharedPreferences.getBoolean(key, false)))
                    .setValue(sharedPreferences.getBoolean(key, false) ? 1L : 0L)
                    .build());
        }
        else if (key.equals(getString(R.string.PreferenceShowSaturdayAndSunday))) {
            ((ClassTimeApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Application settings")
                    .setAction("Show Saturday and Sunday")
                    .setLabel(Boolean.toString(sharedPreferences.getBoolean(key, false)))
                    .setValue(sharedPreferences.getBoolean(key, false) ? 1L : 0L)
                    .build());
        }
        else if (key.equals(getString(R.string.DaysCubeTransformPreference))) {
            ((ClassTimeApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Application settings")
                    .setAction("Use cube animation")
                    .setLabel(Boolean.toString(sharedPreferences.getBoolean(key, false)))
                    .setValue(sharedPreferences.getBoolean(key, false) ? 1L : 0L)
                    .build());
        }
        else if (key.equals(getString(R.string.Preference24HourTime))) {
            ((ClassTimeApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Application settings")
                    .setAction("Use 24 hour time")
                    .setLabel(Boolean.toString(sharedPreferences.getBoolean(key, false)))
                    .setValue(sharedPreferences.getBoolean(key, false) ? 1L : 0L)
                    .build());
        }
        else if (key.equals(getString(R.string.PreferenceTimetableSwitchButtonIncrementalMode))) {
            ((ClassTimeApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Application settings")
                    .setAction("Timetable switch button incremental mode")
                    .setLabel(Boolean.toString(sharedPreferences.getBoolean(key, false)))
                    .setValue(sharedPreferences.getBoolean(key, false) ? 1L : 0L)
                    .build());
        }
        else if (key.equals(getString(R.string.PreferenceTimeCorrection))) {
            ((ClassTimeApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Application settings")
                    .setAction("Time correction")
                    .setLabel(Integer.toString(sharedPreferences.getInt(key, 0)))
                    .setValue(sharedPreferences.getInt(key, 0))
                    .build());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only while the activity is in the foreground, so changes made
        // while it is paused are not applied to the engine here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((ClassTimeApplication) getApplication()).getWearCommunication().sendTimetable(timetableEngine.toJSON());
        SharedPreferences prefs = getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        // Each preference is read with its own default and stored under the same resource key, so
        // the wear side receives a value even for options never set on the phone.
        JSONObject wearPreferencesJSON = new JSONObject();
        try {
            wearPreferencesJSON.put(getString(R.string.PreferenceShowSaturdayAndSunday), prefs.getBoolean(getString(R.string.PreferenceShowSaturdayAndSunday), false));
            wearPreferencesJSON.put(getString(R.string.PreferenceTimeCorrection), prefs.getInt(getString(R.string.PreferenceTimeCorrection), 0));
            wearPreferencesJSON.put(getString(R.string.Preference24HourTime), prefs.getBoolean(getString(R.string.Preference24HourTime), true));
            wearPreferencesJSON.put(getString(R.string.PreferenceWearKeepScreenOn), prefs.getBoolean(getString(R.string.PreferenceWearKeepScreenOn), false));
            wearPreferencesJSON.put(getString(R.string.PreferenceWearTimetableFontSize), prefs.getInt(getString(R.string.PreferenceWearTimetableFontSize), 12));
            wearPreferencesJSON.put(getString(R.string.PreferenceWearNotificationEnabled), prefs.getBoolean(getString(R.string.PreferenceWearNotificationEnabled), true));
            wearPreferencesJSON.put(getString(R.string.PreferenceWearNotificationStartMinutesBeforeLessons), prefs.getInt(getString(R.string.PreferenceWearNotificationStartMinutesBeforeLessons), 60));
            ((ClassTimeApplication) getApplication()).getWearCommunication().sendPreferences(wearPreferencesJSON.toString());
        } catch (JSONException e) {
            // If building the JSON fails, the trace is printed and the preferences are not sent;
            // the timetable has already been sent.
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracker tracker = ((ClassTimeApplication) getApplication()).getTracker();
        tracker.setScreenName("Settings Activity");
        // An app-view hit is sent each time the activity becomes visible.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

}
