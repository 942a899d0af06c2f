/*
 * Re-registers the periodic notification job whenever this receiver gets a broadcast, relying on
 * the scheduler's KEEP policy to avoid duplicates.
 */
package eu.melbevia.classtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs on reboot.
 * Currently schedules the BackgroundServiceStarter.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundServiceScheduler scheduler = new BackgroundServiceScheduler();
        scheduler.schedule(context);
    }
}
