/*
 * Gives the widget's list a TimetableRemoteViewsFactory built on the application context, without
 * reading the incoming intent.
 */
package eu.melbevia.classtime;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TimetableAppWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TimetableRemoteViewsFactory(this.getApplicationContext());
    }
}
