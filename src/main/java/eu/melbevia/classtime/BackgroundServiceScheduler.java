/*
 * Registers BackgroundServiceStarter with WorkManager as a unique periodic job named
 * "serviceStarter" that runs every 30 minutes.
 */
package eu.melbevia.classtime;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class BackgroundServiceScheduler {

    public void schedule(Context context) {
        PeriodicWorkRequest starterRequest = new PeriodicWorkRequest.Builder(
                BackgroundServiceStarter.class,
                30,
                TimeUnit.MINUTES
        ).build();
        // KEEP leaves an already registered job untouched, so repeated calls neither reset nor
        // duplicate it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "serviceStarter",
                ExistingPeriodicWorkPolicy.KEEP,
                starterRequest
        );
    }
}
