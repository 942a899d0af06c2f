package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the app store's billing service. It is ready at once and answers unpaid: nothing
 * can be bought, consumed or restored here, and no item is ever purchased.
 */
public class BillingProcessor {
    public boolean isInitialized() {
        return true;
    }

    public boolean purchase(Activity activity, String productId) {
        Log.v("Billing", "No store here: " + productId + " was not bought");
        return false;
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    public boolean consumePurchase(String productId) {
        return false;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
