/*
 * Receives a broadcast and only writes a verbose log line; the intent's contents are never read.
 */
package eu.melbevia.classtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeChangedReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("MELBEVIA_LOG", "Time changed");
    }
}
