/*
 * Runs the purchase screen. It starts and binds BackgroundService, then waits on a worker thread
 * until the service's billing processor is initialized. After that it wires the buy and donate
 * buttons and starts a poll that hides buy buttons and thanks the user once a product is owned.
 * Separately, it renders a notification preview from colors saved in shared preferences and opens
 * SelectColorDialogFragment for each color; the dialog reports back through onColorSelected, which
 * saves the choice and rebuilds the preview. The options menu consumes or reloads purchases, and
 * both menu actions do nothing until billing is ready.
 */
package eu.melbevia.classtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nispok.snackbar.Snackbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class PurchaseActivity extends AppCompatActivity implements SelectColorDialogFragment.ColorSelectedListener {
    /**
     * Main-thread handler that runs billingChangedRunnable; it is created in onCreate before
     * bindService, so it already exists when the service connects and posts to it.
     */
    Handler billingUpdatesHandler;
    SharedPreferences sharedPreferences;
    /**
     * Set when the user taps the widget buy button and cleared by the poll once the product shows
     * as owned, so the thank-you dialog appears once per purchase started here and not for a
     * product already owned when the screen opens.
     */
    private boolean buyingTimetableWidget = false;
    /**
     * Same role as buyingTimetableWidget, for the notification colors product.
     */
    private boolean buyingNotificationColors = false;
    /**
     * Holds this activity for the anonymous listeners and runnables below, where this would refer
     * to the inner object instead.
     */
    PurchaseActivity thisActivity;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that view inflation in this activity passes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Set when the binding connects and cleared on disconnect; billing calls go through it, so
     * code that can run before connection checks isBillingProcessorReady first.
     */
    private BackgroundService backgroundService;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder must be a BackgroundService.LocalBinder, or this cast throws
            // ClassCastException.
            backgroundService = ((BackgroundService.LocalBinder) service).getService();
            // The billing processor may still be initializing when the service connects, so a
            // worker thread checks readiness every 10 ms instead of blocking the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isBillingProcessorReady()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged; the loop keeps waiting until billing is
                            // ready.
                            e.printStackTrace();
                        }
                    }
                    // Views may only be touched on the main thread, so the button wiring and the
                    // first poll are handed back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The buttons get their purchase listeners only here, after billing is
                            // ready.
                            billingReady();
                            // Starts the poll; its first check runs as soon as the main looper
                            // reaches it, and it then reposts itself.
                            billingUpdatesHandler.post(billingChangedRunnable);
                        }
                    });
                }
            }).start();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes isBillingProcessorReady return false until the service
            // connects again.
            backgroundService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        thisActivity = this;
        // Bound to the main looper, because onCreate runs on the main thread.
        billingUpdatesHandler = new Handler();

        startService(new Intent(this, BackgroundService.class));  // Make the service live independently from the activity
        // Binding hands this activity the service instance; onServiceConnected is called later,
        // after onCreate has returned.
        bindService(new Intent (this, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);
        sharedPreferences = getSharedPreferences(getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);

        // The preview reads sharedPreferences, so this call must come after it is assigned above.
        setupNotificationColor();

        String action = getIntent().getAction();  // The activity may be opened to show a specific section
        // Only these two action strings are recognized; any other action, or none, leaves the page
        // scrolled to the top.
        if (action != null && action.equals("ACTION_VIEW_NOTIFICATION_COLORS")) {  // After the layout is drawn, scroll to the notification colors
            final ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.post(new Runnable() {
                public void run() {
                    View view = findViewById(R.id.notificationColorsLinearLayout);
                    scrollView.scrollTo(0, view.getTop());
                }
            });
        } else if (action != null && action.equals("ACTION_VIEW_TIMETABLE_WIDGET")) {  // After the layout is drawn, scroll to the widget
            final ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.post(new Runnable() {
                public void run() {
                    View view = findViewById(R.id.timetableWidgetLinearLayout);
                    scrollView.scrollTo(0, view.getTop());
                }
            });
        }
    }

    /**
     * Attaches one click listener per product, each calling the billing processor's purchase with
     * a fixed product id. It runs once, on the main thread, after isBillingProcessorReady has
     * returned true, so backgroundService is set when it starts.
     */
    private void billingReady() {
        findViewById(R.id.buttonBuyTimetableWidget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the purchase flow opens so the poll can tell this
                // purchase apart from one that was already owned.
                buyingTimetableWidget = true;
                backgroundService.billingProcessor.purchase(thisActivity, "timetable_widget");
            }
        });

        findViewById(R.id.buttonBuyNotificationColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyingNotificationColors = true;
                backgroundService.billingProcessor.purchase(thisActivity, "customize_notification_color");
            }
        });

        // Donation buttons set no flag, and the poll checks only the two unlockable products, so
        // nothing on screen changes after a donation.
        findViewById(R.id.buttonDonate3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundService.billingProcessor.purchase(thisActivity, "donate_3_dollars");
            }
        });

        findViewById(R.id.buttonDonate6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundService.billingProcessor.purchase(thisActivity, "donate_6_dollars");
            }
        });

        findViewById(R.id.buttonDonate10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundService.billingProcessor.purchase(thisActivity, "donate_10_dollars");
            }
        });
    }

    /**
     * Builds the notification preview and the three color circles from saved preferences and
     * attaches the color picker listeners. It runs again after every color choice, so each run
     * replaces the previous preview instead of adding another one.
     */
    private void setupNotificationColor() {
        LinearLayout notification_layout = findViewById(R.id.notification_layout);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without attaching to the parent, so it can be fully colored before it is
        // swapped in at the end of this method.
        LinearLayout notification = (LinearLayout) inflater.inflate(R.layout.notification_remoteviews, notification_layout, false);

        ImageView backgroundColorView = findViewById(R.id.imageViewNotificationBackgroundColor);
        ImageView progressBackgroundColorView = findViewById(R.id.imageViewNotificationProgressBackgroundColor);
        ImageView textColorView = findViewById(R.id.imageViewNotificationTextColor);
        // An empty string, the default when nothing was saved, means the built-in color below is
        // used.
        String backgroundColorString = sharedPreferences.getString(getString(R.string.PreferenceNotificationBackgroundColor), "");
        String progressColorString = sharedPreferences.getString(getString(R.string.PreferenceNotificationBackgroundProgressColor), "");
        String textColorString = sharedPreferences.getString(getString(R.string.PreferenceNotificationTextColor), "");

        int backgroundColor = getResources().getColor(R.color.colorPrimary);  // By default use the theme primary color for the notification background
        // Saved values go through Color.parseColor, which throws IllegalArgumentException on a
        // string it cannot parse; values saved by the picker come from its color arrays.
        if (backgroundColorString.length() > 0)
            backgroundColor = Color.parseColor(backgroundColorString);  // If the user selected a different color, use it instead in the circle and in the notification preview
        // mutate gives this drawable its own state, so setting its color does not recolor the
        // other circles that load the same resource.
        GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        shape.setColor(backgroundColor);
        backgroundColorView.setImageDrawable(shape);
        notification.setBackgroundColor(backgroundColor);

        int progressBackgroundColor = getResources().getColor(R.color.colorNotificationProgressBackground);
        if (progressColorString.length() > 0)
            progressBackgroundColor = Color.parseColor(progressColorString);
        shape = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        shape.setColor(progressBackgroundColor);
        progressBackgroundColorView.setImageDrawable(shape);
        notification.findViewById(R.id.progressBackground).setBackgroundColor(progressBackgroundColor);

        // The text defaults to white; unlike the two colors above, it has no color resource.
        int textColor = Color.parseColor("#FFFFFF");
        if (textColorString.length() > 0)
            textColor = Color.parseColor(textColorString);
        shape = (GradientDrawable) getResources().getDrawable(R.drawable.color_selection_circle).mutate();
        shape.setColor(textColor);
        textColorView.setImageDrawable(shape);
        ((TextView)notification.findViewById(R.id.lessonTextView)).setTextColor(textColor);
        ((TextView)notification.findViewById(R.id.percentageTextView)).setTextColor(textColor);
        ((TextView)notification.findViewById(R.id.nextTextView)).setTextColor(textColor);
        ((TextView)notification.findViewById(R.id.leftTextView)).setTextColor(textColor);

        // Each circle opens the picker with its own preference key, and the dialog hands that key
        // back through onColorSelected, which is how the chosen color reaches the right setting.
        backgroundColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  // Display the color picker dialog
                SelectColorDialogFragment dialog = new SelectColorDialogFragment();
                dialog.setIndicatorView(v);
                dialog.setPreferenceKey(getString(R.string.PreferenceNotificationBackgroundColor));
                // The Big set is used for all three notification colors.
                dialog.setColorSet("Big");
                dialog.show(getSupportFragmentManager(), "SelectColorDialogFragment");
            }
        });

        progressBackgroundColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  // Display the color picker dialog
                SelectColorDialogFragment dialog = new SelectColorDialogFragment();
                dialog.setIndicatorView(v);
                dialog.setPreferenceKey(getString(R.string.PreferenceNotificationBackgroundProgressColor));
                dialog.setColorSet("Big");
                dialog.show(getSupportFragmentManager(), "SelectColorDialogFragment");
            }
        });

        textColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  // Display the color picker dialog
                SelectColorDialogFragment dialog = new SelectColorDialogFragment();
                dialog.setIndicatorView(v);
                dialog.setPreferenceKey(getString(R.string.PreferenceNotificationTextColor));
                dialog.setColorSet("Big");
                dialog.show(getSupportFragmentManager(), "SelectColorDialogFragment");
            }
        });

        final CheckBox useLessonColorCheckbox = findViewById(R.id.useLessonColorCheckbox);
        useLessonColorCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; apply writes to disk asynchronously.
                sharedPreferences.edit().putBoolean(getString(R.string.PreferenceUseLessonColorForNotification), isChecked).apply();
            }
        });

        // Clearing first keeps a single preview when this method runs again.
        notification_layout.removeAllViews();
        notification_layout.addView(notification);
    }

    @Override
    public void onColorSelected(String color, View indicatorView, String preferenceKey) {
        sharedPreferences.edit().putString(preferenceKey, color).apply();
        setupNotificationColor();
    }

    /**
     * Checks two product ids on each run. For each owned product it hides the buy button and
     * replaces the info text; if the matching buying flag is set, it clears the flag and shows a
     * thank-you dialog.
     */
    Runnable billingChangedRunnable = new Runnable() {  // Run every 2 seconds to check if the user just purchased something
        @Override
        public void run() {
            if (isBillingProcessorReady()) {
                if (backgroundService.billingProcessor.isPurchased("customize_notification_color")) {
                    findViewById(R.id.buttonBuyNotificationColor).setVisibility(View.GONE);
                    TextView customizeNotificationColorTextView = (TextView) findViewById(R.id.textViewNotificationColorInfo);
                    customizeNotificationColorTextView.setText("\uD83C\uDF89 " + getString(R.string.YouHaveBoughtThis) + " \uD83C\uDF89");
                    if (buyingNotificationColors) {
                        // Cleared before showing the dialog, so later polls, which still see the
                        // product as owned, do not show it again.
                        buyingNotificationColors = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setTitle(getString(R.string.ThankYou));
                        builder.setMessage(getString(R.string.TheNotificationWillNowUseYourColors));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
                if (backgroundService.billingProcessor.isPurchased("timetable_widget")) {
                    findViewById(R.id.buttonBuyTimetableWidget).setVisibility(View.GONE);
                    TextView timetableWidgetTextView = (TextView) findViewById(R.id.textViewTimetableWidgetInfo);
                    timetableWidgetTextView.setText("\uD83C\uDF89 " + getString(R.string.YouHaveBoughtThis) + " \uD83C\uDF89");
                    if (buyingTimetableWidget) {
                        buyingTimetableWidget = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setTitle(getString(R.string.ThankYou));
                        builder.setMessage(getString(R.string.TheTimetableWidgetIsNowUnlocked));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
            // Rescheduled outside the readiness check, so polling goes on while billing is not
            // ready.
            billingUpdatesHandler.postDelayed(this, 2000);
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.purchases, menu);
        return true;
    }

    /**
     * True only when the service is bound, its billing processor exists and it reports itself
     * initialized; the poll and both menu actions check this before making billing calls.
     */
    private boolean isBillingProcessorReady() {
        if (backgroundService == null || backgroundService.billingProcessor == null || !backgroundService.billingProcessor.isInitialized()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Asks for confirmation, then consumes each of the five product ids this screen sells;
            // if billing is not ready, the item does nothing.
            case R.id.action_delete_purchases:
                if (isBillingProcessorReady()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                    builder.setTitle(getString(R.string.DeleteAllPurchasesQuestion));
                    builder.setMessage(getString(R.string.YouWillLoseAllPurchases));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            backgroundService.billingProcessor.consumePurchase("timetable_widget");
                            backgroundService.billingProcessor.consumePurchase("customize_notification_color");
                            backgroundService.billingProcessor.consumePurchase("donate_3_dollars");
                            backgroundService.billingProcessor.consumePurchase("donate_6_dollars");
                            backgroundService.billingProcessor.consumePurchase("donate_10_dollars");
                            Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.DeletedAllPurchases))
                                    .show(thisActivity);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
                break;
            // Reloads owned purchases and then notifies the service that the history was restored,
            // in that order, and shows a snackbar.
            case R.id.action_restore_purchases:
                if (isBillingProcessorReady()) {
                    backgroundService.billingProcessor.loadOwnedPurchasesFromGoogle();
                    backgroundService.onPurchaseHistoryRestored();
                    Snackbar.with(getApplicationContext())
                            .text(getString(R.string.ReloadingPurchasesFromGoogle))
                            .show(this);
                }
                break;
            default:
                break;
        }
        // Both handled items still fall through to the superclass, and its result is what this
        // method returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  // Pass the result back to the billing processor
        // When the billing processor does not claim the result, it goes to the superclass as
        // usual.
        if (!backgroundService.billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

}
