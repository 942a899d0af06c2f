package eu.melbevia.classtime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

/**
 * Runs on each alarm. It redraws every timetable widget, either as the lesson list or as a
 * purchase prompt.
 */
public class TimetableAppWidgetAlarmManagerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked on every update, so the widget switches as soon as the purchase state changes.
        Purchases purchases = new Purchases(context);
        if (purchases.isTimetableWidgetPurchased()) {

            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.timetable_appwidget_remoteviews);

            // Set up the intent that starts the TimetableAppWidgetService, which will provide the views for this collection.
            Intent createdByBroadcastIntent = intent;
            // From here intent is the service intent; the broadcast that triggered this update is
            // kept in createdByBroadcastIntent.
            intent = new Intent(context, TimetableAppWidgetService.class);
            // Putting the intent's own URI in its data makes intents with different contents
            // compare as different, because intent matching ignores extras.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService  through the specified intent.
            // This is how you populate the data.
            updateViews.setRemoteAdapter(R.id.listView, intent);

            // The empty view is displayed when the collection has no items.
            // It should be a sibling of the collection view.
            updateViews.setEmptyView(R.id.listView, R.id.placeholderLinearLayout);

            // This section makes it possible for items to have individualized behavior.
            // It does this by setting up a pending intent template. Individuals items of a collection
            // cannot set up their own pending intents. Instead, the collection as a whole sets
            // up a pending intent template, and the individual items set a fillInIntent
            // to create unique behavior on an item-by-item basis.
            Intent clickIntent = new Intent(context, TimetableAppWidgetProvider.class);
            // Set the action for the intent.
            // When the user touches a particular view, it will have the effect of
            // broadcasting the "click" action.
            clickIntent.setAction("click");
            clickIntent.setData(Uri.parse(createdByBroadcastIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per distinct data
            // and refreshes its contents on every update.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setPendingIntentTemplate(R.id.listView, pendingIntent);

            ComponentName componentName = new ComponentName(context, TimetableAppWidgetProvider.class);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            // Updates every instance of the provider at once, then tells their lists to reload
            // rows from the service.
            appWidgetManager.updateAppWidget(componentName, updateViews);

            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
        } else {
            RemoteViews notBoughtViews = new RemoteViews(context.getPackageName(),R.layout.timetable_notbought);

            Intent purchaseIntent = new Intent(context, PurchaseActivity.class);
            purchaseIntent.setAction("ACTION_VIEW_TIMETABLE_WIDGET");

            // When the widget is not bought, a tap anywhere on it opens PurchaseActivity with the
            // custom action.
            PendingIntent pendingIntent = TaskStackBuilder
                    .create(context)
                    .addNextIntent(purchaseIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            notBoughtViews.setOnClickPendingIntent(R.id.mainLayout, pendingIntent);
            ComponentName componentName = new ComponentName(context, TimetableAppWidgetProvider.class);
            AppWidgetManager.getInstance(context).updateAppWidget(componentName, notBoughtViews);
        }
    }
}
