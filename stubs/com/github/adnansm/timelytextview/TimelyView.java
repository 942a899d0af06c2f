package com.github.adnansm.timelytextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Stand-in for the TimelyTextView library's digit view (not served): it draws one digit and
 * animates a change by sliding the old digit out and the new one in.
 */
public class TimelyView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int from, to;
    private float progress = 1f;

    public TimelyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The animator runs the "progress" property from 0 to 1, moving from one digit to the other. */
    public ObjectAnimator animate(int start, int end) {
        from = start;
        to = end;
        return ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(getHeight() * 0.8f);
        float baseline = getHeight() * 0.8f;
        float shift = getHeight() * progress;
        paint.setAlpha((int) (255 * (1 - progress)));
        canvas.drawText(Integer.toString(from), getWidth() / 2f, baseline - shift, paint);
        paint.setAlpha((int) (255 * progress));
        canvas.drawText(Integer.toString(to), getWidth() / 2f, baseline + getHeight() - shift, paint);
    }
}
