package eu.melbevia.classtime;

import android.content.BroadcastReceiver;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared by the tests: the app's clock and a look at the texts on screen.
 */
class TestSupport {

    /**
     * Sets the clock that android.text.format.Time reads, in UTC. "2026-12-14 08:20:00" is a
     * Monday. Within a test the clock only moves forward.
     */
    static void setNow(String dateTime) {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (!SystemClock.setCurrentTimeMillis(format.parse(dateTime).getTime())) {
                throw new IllegalStateException("The clock cannot go back to " + dateTime);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(dateTime, e);
        }
    }

    static ClassTimeApplication app() {
        return (ClassTimeApplication) RuntimeEnvironment.getApplication();
    }

    /** How many receivers the app's local broadcasts reach, to see that closed screens let theirs go. */
    static int localReceivers() {
        try {
            Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            return ((Map<BroadcastReceiver, ?>) receivers.get(LocalBroadcastManager.getInstance(app()))).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The colour a colour circle (a GradientDrawable) is filled with. */
    static int circleColour(ImageView circle) {
        return ((GradientDrawable) circle.getDrawable()).getColor().getDefaultColor();
    }

    /** The texts of the visible TextViews below view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
