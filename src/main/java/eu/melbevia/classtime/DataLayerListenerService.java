/*
 * Receives messages from the paired phone and dispatches them by path. Timetable data and
 * preference payloads are written into the shared preferences file that BackgroundService and the
 * activities read. Most handlers then send a local ACTION_SEND broadcast whose "message" extra
 * tells running components what changed. Other paths open the timetable screen, start
 * BackgroundService, or switch to the next timetable and send it back. Any unrecognized path is
 * broadcast unchanged as the message.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataLayerListenerService extends WearableListenerService {

    @Override
    public void onPeerConnected(Node peer) {
        Log.v("MELBEVIA_LOG", "Host connected");
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.v("MELBEVIA_LOG", "Host disconnected");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        Log.v("MELBEVIA_LOG", "Message received: " + messageEvent.getPath());
        // The payload bytes are decoded with the platform default charset, here and in every
        // handler below.
        Log.v("MELBEVIA_LOG", "Payload: " + new String(messageEvent.getData()));

        if (messageEvent.getPath().equals("/timetable-data")) {

            // Save the new timetable
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored as raw, unparsed JSON. Readers build a TimetableEngineReadOnly from it.
            editor.putString(getString(R.string.TimetableDataPreferencesKey), new String(messageEvent.getData()));
            editor.apply();
            Log.v("MELBEVIA_LOG", "Updated timetable data sent from mobile");

            // Send a broadcast to Activities
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // BackgroundService reloads its engine and ticks on this message, and
            // ChangeTimetableActivity refreshes the timetable name.
            intent.putExtra("message", "Timetable Updated");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else if (messageEvent.getPath().equals("/start/MainActivity")) {

            // Open timetable
            Intent anotherActivityIntent = new Intent(this, TimetableActivity.class);
            // NEW_TASK is needed because the activity is started from a service context, which has
            // no task of its own.
            anotherActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(anotherActivityIntent);

        } else if (messageEvent.getPath().equals("/preferences")) {

            // Get the preferences from the phone
            try {
                // getBoolean and getInt throw JSONException on a missing or mistyped key. In that
                // case apply is never reached, so nothing from this message is saved.
                JSONObject allPreferences = new JSONObject(new String(messageEvent.getData()));

                // Save to shared preferences
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getString(R.string.PreferenceShowSaturdayAndSunday), allPreferences.getBoolean(getString(R.string.PreferenceShowSaturdayAndSunday)));
                editor.putInt(getString(R.string.PreferenceTimeCorrection), allPreferences.getInt(getString(R.string.PreferenceTimeCorrection)));
                editor.putBoolean(getString(R.string.Preference24HourTime), allPreferences.getBoolean(getString(R.string.Preference24HourTime)));
                editor.putBoolean(getString(R.string.PreferenceWearKeepScreenOn), allPreferences.getBoolean(getString(R.string.PreferenceWearKeepScreenOn)));
                editor.putInt(getString(R.string.PreferenceWearTimetableFontSize), allPreferences.getInt(getString(R.string.PreferenceWearTimetableFontSize)));
                editor.putBoolean(getString(R.string.PreferenceWearNotificationEnabled), allPreferences.getBoolean(getString(R.string.PreferenceWearNotificationEnabled)));
                editor.putInt(getString(R.string.PreferenceWearNotificationStartMinutesBeforeLessons), allPreferences.getInt(getString(R.string.PreferenceWearNotificationStartMinutesBeforeLessons)));
                editor.apply();

                // Update application settings
                ((ClassTimeApplication) getApplication()).updateSettings();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (messageEvent.getPath().equals("/changed-day-tab")) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("message", "Day Tab Changed");
            // The day is passed on as the raw payload string.
            intent.putExtra("day", new String(messageEvent.getData()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else if (messageEvent.getPath().equals("/start/wear-notification")) {

            Intent serviceStartIntent = new Intent(this, BackgroundService.class);
            // If BackgroundService is already running, this start carries no Action extra, so the
            // service only logs it.
            startService(serviceStartIntent);

        } else if (messageEvent.getPath().equals("/watchface-preferences")) {

            try {
                // Same all-or-nothing rule: one missing key skips apply and the broadcast.
                JSONObject watchfacePreferences = new JSONObject(new String(messageEvent.getData()));
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(getString(R.string.WatchfaceScreenMarginPreference), watchfacePreferences.getInt(getString(R.string.WatchfaceScreenMarginPreference)));
                editor.putInt(getString(R.string.WatchfaceUpperTextMarginPreference), watchfacePreferences.getInt(getString(R.string.WatchfaceUpperTextMarginPreference)));
                editor.putInt(getString(R.string.WatchfaceLowerTextMarginPreference), watchfacePreferences.getInt(getString(R.string.WatchfaceLowerTextMarginPreference)));
                editor.putInt(getString(R.string.WatchfaceTimeFontSizePreference), watchfacePreferences.getInt(getString(R.string.WatchfaceTimeFontSizePreference)));
                editor.putInt(getString(R.string.WatchfaceMainFontSizePreference), watchfacePreferences.getInt(getString(R.string.WatchfaceMainFontSizePreference)));
                editor.putInt(getString(R.string.WatchfaceOtherFontSizePreference), watchfacePreferences.getInt(getString(R.string.WatchfaceOtherFontSizePreference)));
                editor.putInt(getString(R.string.WatchfaceProgressCircleWidthPreference), watchfacePreferences.getInt(getString(R.string.WatchfaceProgressCircleWidthPreference)));
                editor.putString(getString(R.string.WatchfaceBackgroundColorPreference), watchfacePreferences.getString(getString(R.string.WatchfaceBackgroundColorPreference)));
                editor.putString(getString(R.string.WatchfaceProgressCircleBackgroundColorPreference), watchfacePreferences.getString(getString(R.string.WatchfaceProgressCircleBackgroundColorPreference)));
                editor.putString(getString(R.string.WatchfaceProgressCircleColorPreference), watchfacePreferences.getString(getString(R.string.WatchfaceProgressCircleColorPreference)));
                editor.putString(getString(R.string.WatchfaceTextColorPreference), watchfacePreferences.getString(getString(R.string.WatchfaceTextColorPreference)));
                editor.putBoolean(getString(R.string.WatchfaceRoundProgressBarPreference), watchfacePreferences.getBoolean(getString(R.string.WatchfaceRoundProgressBarPreference)));
                editor.apply();

                // Send a broadcast to Activities
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra("message", "Watchface Updated");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (messageEvent.getPath().equals("/changeTimetable")) {

            // Switch to the timetable after the current one, wrapping from the last to the first
            TimetableManager timetableManager = ((ClassTimeApplication) getApplication()).getTimetableManager();
            JSONArray timetables = timetableManager.getTimetablesArray();
            // Stays 0 if the current name is not in the array. With duplicate names, the last
            // match wins.
            int current = 0;
            for (int i = 0; i < timetables.length(); i++) {
                if (timetables.optString(i).equals(timetableManager.getTimetable().getName())) {
                    current = i;
                }
            }
            // Wraps around. For example, with 3 timetables and the current one at index 2, next is
            // (2 + 1) % 3 = 0.
            int next = (current + 1) % timetables.length();
            timetableManager.switchTimetableTo(timetables.optString(next));

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
            // Stored as an index string, the same format applyNextWeekTimetable uses.
            sharedPreferences.edit().putString(getString(R.string.PreferenceSelectedTimetableName), Integer.toString(next)).apply();

            // Answer the watch with the new timetable
            ((ClassTimeApplication) getApplication()).getWearCommunication().sendTimetable(timetableManager.getTimetable().toJSON());

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // "Timetable Changed" is not "Timetable Updated", so BackgroundService's receiver does
            // not reload on it.
            intent.putExtra("message", "Timetable Changed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else {

            // Broadcast to activities
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The path itself becomes the message, so a path such as WF1 or WF0 reaches
            // BackgroundService's receiver unchanged.
            intent.putExtra("message", messageEvent.getPath());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }
    }

}
