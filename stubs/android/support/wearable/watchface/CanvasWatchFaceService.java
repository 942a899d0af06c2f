package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;

/**
 * Stand-in for the watch host's canvas watch face service (a device API, not served). The host
 * side (a test, the README's render command) creates the engine, sets its size, visibility,
 * ambient mode and peek card, and reads the frame that invalidate() draws into a bitmap.
 */
public abstract class CanvasWatchFaceService extends Service {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class Engine {
        private final Rect bounds = new Rect(0, 0, 320, 320);
        private final Rect peekCardPosition = new Rect();
        private Bitmap frame;
        private boolean visible, ambient;
        private WatchFaceStyle style;

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            this.style = style;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onVisibilityChanged(boolean visible) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        public Rect getPeekCardPosition() {
            return peekCardPosition;
        }

        /** Draws one frame now, over a bitmap of the watch's size. */
        public void invalidate() {
            if (frame == null) {
                frame = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            }
            onDraw(new Canvas(frame), new Rect(bounds));
        }

        // Host side

        public void setSurfaceSize(int width, int height) {
            bounds.set(0, 0, width, height);
            frame = null;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            onVisibilityChanged(visible);
        }

        public void setAmbientMode(boolean ambient) {
            this.ambient = ambient;
            onAmbientModeChanged(ambient);
        }

        public void setPeekCardPosition(Rect position) {
            peekCardPosition.set(position);
        }

        public Bitmap getFrame() {
            return frame;
        }
    }
}
