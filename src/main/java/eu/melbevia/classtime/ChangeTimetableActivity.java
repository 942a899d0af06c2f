/*
 * Shows the name of the current timetable, with one button to cycle to the next timetable and one
 * to close. A change request goes through the wear communication once when the screen is created,
 * and again on each press of the change button. The name is read fresh from the stored timetable
 * data at creation and again whenever a "Timetable Updated" local broadcast arrives.
 */
package eu.melbevia.classtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ChangeTimetableActivity extends Activity {

    private MessageReceiver messageReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_timetable);

        // Set the timetable name
        updateTimetableName();
        ((ClassTimeApplication) this.getApplication()).getWearCommunication().changeTimetable();

        // OK button
        findViewById(R.id.okImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Change timetable button
        findViewById(R.id.changeTimetableImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClassTimeApplication) getApplication()).getWearCommunication().changeTimetable();
            }
        });

        // Register for broadcasts
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new ChangeTimetableActivity.MessageReceiver();
        // Registered in onCreate and unregistered in onDestroy, so name updates reach the views
        // only while the activity exists.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    }

    private void updateTimetableName() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        String timetableDataJSON = sharedPreferences.getString(getString(R.string.TimetableDataPreferencesKey), "{}");
        // The engine is built from stored JSON, falling back to "{}" when none has arrived.
        TimetableEngineReadOnly timetableEngine = new TimetableEngineReadOnly(this, timetableDataJSON);
        ((TextView)findViewById(R.id.timetableNameTextView)).setText(timetableEngine.getName());
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get message type
            String messageStatus = intent.getStringExtra("message");

            // Other messages on the same ACTION_SEND action are ignored here.
            if (messageStatus.equals("Timetable Updated")) {
                Log.v("MELBEVIA_LOG", "ChangeTimetableActivity updating timetable name");
                updateTimetableName();
            }
        }
    }

}
