/*
 * The builder records each setting on one style object, and build returns it.
 */
package android.support.wearable.watchface;

import android.app.Service;

/**
 * Stand-in for the watch host's watch face style (a device API, not served): the builder keeps
 * the settings the face asks the host for.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int PEEK_OPACITY_MODE_OPAQUE = 0;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    int cardPeekMode, peekOpacityMode, backgroundVisibility;
    boolean showSystemUiTime, showUnreadCountIndicator;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            style.cardPeekMode = mode;
            return this;
        }

        public Builder setPeekOpacityMode(int mode) {
            style.peekOpacityMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            style.backgroundVisibility = visibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            style.showSystemUiTime = show;
            return this;
        }

        public Builder setShowUnreadCountIndicator(boolean show) {
            style.showUnreadCountIndicator = show;
            return this;
        }

        /**
         * Returns the same object on every call, unlike the real builder, so setters called after
         * build change an already built style.
         */
        public WatchFaceStyle build() {
            return style;
        }
    }
}
