/*
 * Reads and writes purchase flags as booleans in the app's shared preferences file named by
 * PreferencesFileKey, with one key per product. A flag that was never written reads as false, and
 * the setters only ever write true.
 */
package eu.melbevia.classtime;

import android.content.Context;
import android.content.SharedPreferences;

// Provide simple access to checking for bought items
public class Purchases {
    /**
     * Used only to reach the application context and string resources.
     */
    private Context context;

    Purchases(Context context) {
        this.context = context;
    }

    boolean isTimetableWidgetPurchased() {
        return isPurchased(R.string.PreferenceTimetableWidgetPurchased);
    }

    void setTimetableWidgetPurchased() {
        setPurchased(R.string.PreferenceTimetableWidgetPurchased);
    }

    boolean isNotificationColorsPurchased() {
        return isPurchased(R.string.PreferenceNotificationColorsPurchased);
    }

    void setNotificationColorsPurchased() {
        setPurchased(R.string.PreferenceNotificationColorsPurchased);
    }

    /**
     * Takes a string resource id; the resolved string is the preference key.
     */
    private boolean isPurchased(int preference) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getString(preference), false);
    }

    private void setPurchased(int purchaseName) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(context.getString(purchaseName), true).apply();
    }
}
