/*
 * A ViewPager that shows each intercepted touch to a host activity first: if the activity's
 * listener claims the event, the pager intercepts it without checking for a swipe.
 */
package eu.melbevia.classtime;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TouchEventViewPager extends ViewPager {

    public interface onInterceptTouchEventListener {
        boolean onInterceptedTouchEvent(MotionEvent event);
    }

    onInterceptTouchEventListener listener;

    public TouchEventViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before any touch arrives, since listener stays null until then; an activity
     * not implementing the interface makes the cast fail.
     */
    public void attachListener(Activity activity) {
        try {
            listener = (onInterceptTouchEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener's result wins: the pager's own interception only runs when the listener
        // returns false.
        return (listener.onInterceptedTouchEvent(ev) || super.onInterceptTouchEvent(ev));
    }
}
