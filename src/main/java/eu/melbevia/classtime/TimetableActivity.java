/*
 * Builds the watch's day pager, keeps the screen on when the wear preference asks for it, and
 * stores whether the phone has the app so the day pages can read it. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, moves the pager to the day index sent with
 * each day-tab message.
 */
package eu.melbevia.classtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The watch's timetable screen: one page a day from the timetable received from the phone. It
 * follows the day tab chosen on the phone.
 */
public class TimetableActivity extends FragmentActivity implements TouchEventViewPager.onInterceptTouchEventListener {
    TouchEventViewPager viewPager;
    private final MessageReceiver messageReceiver = new MessageReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable);

        // Final so the phone-check callback below can write its result back into these same
        // preferences.
        final SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        // Off by default, and the flag lasts only for this window.
        if (sharedPreferences.getBoolean(getString(R.string.PreferenceWearKeepScreenOn), false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        TimetablePagerAdapter adapter = new TimetablePagerAdapter(getSupportFragmentManager());
        adapter.setContext(this);
        viewPager = findViewById(R.id.viewPager);
        viewPager.attachListener(this);
        viewPager.setAdapter(adapter);

        // Only local ACTION_SEND broadcasts reach the receiver, so only senders inside this app
        // can move the pager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, new IntentFilter(Intent.ACTION_SEND));

        // TimetableDayFragment words its empty day by whether the phone has the app
        ((ClassTimeApplication) getApplication()).getWearCommunication().checkIfPhoneHasApp(new WearCommunication.PhoneAppCheckCallback() {
            @Override
            public void onResult(boolean isCapable) {
                sharedPreferences.edit().putBoolean(getString(R.string.PreferencePhoneAppIsInstalled), isCapable).apply();
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    /**
     * The pager keeps its own swipes.
     */
    @Override
    public boolean onInterceptedTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * An inner class rather than a static one, so it can reach this activity's pager.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other messages are ignored; the day extra must be a decimal page index, or parseInt
            // throws NumberFormatException.
            if ("Day Tab Changed".equals(intent.getStringExtra("message"))) {
                viewPager.setCurrentItem(Integer.parseInt(intent.getStringExtra("day")));
            }
        }
    }
}
