package eu.melbevia.classtime;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app-wide singletons: the timetable manager, the wear link and the analytics tracker.
 * As a Configuration.Provider it lets WorkManager initialize on first use.
 */
public class ClassTimeApplication extends Application implements Configuration.Provider {
    private TimetableManager timetableManager;
    private WearCommunication wearCommunication;
    private final Tracker tracker = new Tracker();
    private boolean twentyFourHourTime;

    @Override
    public void onCreate() {
        super.onCreate();
        updateSettings();
    }

    TimetableManager getTimetableManager() {
        if (timetableManager == null) {
            timetableManager = new TimetableManager(this);
        }
        return timetableManager;
    }

    WearCommunication getWearCommunication() {
        if (wearCommunication == null) {
            wearCommunication = new WearCommunication(this);
        }
        return wearCommunication;
    }

    Tracker getTracker() {
        return tracker;
    }

    /**
     * The hour as is with 24-hour time, else on a 12-hour clock: 0 gives 12 and 13 gives 1.
     */
    int hourFormatter(int hour) {
        if (twentyFourHourTime) {
            return hour;
        }
        return hour % 12 == 0 ? 12 : hour % 12;
    }

    void updateSettings() {
        twentyFourHourTime = getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.Preference24HourTime), true);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
