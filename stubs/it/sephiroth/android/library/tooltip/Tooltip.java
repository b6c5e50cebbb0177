/*
 * Stand-in for the tooltip library, which no registry here serves: a popup with the text beside
 * its anchor, shown after its show delay and closed by a touch (once its activate delay has
 * passed) or by its close timeout. Arrow, overlay and floating animation are accepted and not
 * drawn. Only the members the app calls are here.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    public interface TooltipView {
        void show();

        void hide();
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder SLOW = new AnimationBuilder();
    }

    public static final class ClosePolicy {
        private boolean inside;
        private boolean outside;

        /**
         * @param close   a touch on the tooltip closes it
         * @param consume unused by this stand-in
         */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            inside = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outside = close;
            return this;
        }
    }

    public static final class Builder {
        private View anchor;
        private Gravity gravity = Gravity.BOTTOM;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long closeDelay;
        private long activateDelay;
        private long showDelay;
        private CharSequence text;
        private int maxWidth;

        /**
         * The id is ignored here, so a built tooltip carries no identity, unlike the library,
         * which keeps the id on the tooltip.
         */
        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.closeDelay = milliseconds;
            return this;
        }

        public Builder activateDelay(long milliseconds) {
            this.activateDelay = milliseconds;
            return this;
        }

        public Builder showDelay(long milliseconds) {
            this.showDelay = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new PopupTooltip(context, builder);
    }

    private static final class PopupTooltip implements TooltipView, View.OnTouchListener, Runnable {
        private final Builder builder;
        private final PopupWindow popup;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable hide = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };
        private long shownAt;

        PopupTooltip(Context context, Builder builder) {
            this.builder = builder;
            TextView textView = new TextView(context);
            textView.setText(builder.text);
            textView.setMaxWidth(builder.maxWidth);
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(0xFFFFF59D);
            textView.setPadding(16, 16, 16, 16);
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(this);
        }

        @Override
        public void show() {
            handler.postDelayed(this, builder.showDelay);
        }

        /**
         * Shows the popup once the show delay has passed, beside the anchor.
         */
        @Override
        public void run() {
            View anchor = builder.anchor;
            if (anchor.getWindowToken() == null) {
                return;
            }
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int x = 0;
            int y = 0;
            // CENTER and BOTTOM both fall through to offsets 0,0, so the popup hangs below the
            // anchor, lined up with its left edge. The library instead centres the tooltip on the
            // anchor for CENTER and horizontally below it for BOTTOM.
            if (builder.gravity == Gravity.LEFT) {
                x = -content.getMeasuredWidth();
                y = -anchor.getHeight() / 2;
            } else if (builder.gravity == Gravity.RIGHT) {
                x = anchor.getWidth();
                y = -anchor.getHeight() / 2;
            } else if (builder.gravity == Gravity.TOP) {
                y = -anchor.getHeight() - content.getMeasuredHeight();
            }
            popup.showAsDropDown(anchor, x, y);
            shownAt = SystemClock.uptimeMillis();
            if (builder.closeDelay > 0) {
                handler.postDelayed(hide, builder.closeDelay);
            }
        }

        @Override
        public void hide() {
            handler.removeCallbacks(this);
            handler.removeCallbacks(hide);
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
            boolean close = outside ? builder.closePolicy.outside : builder.closePolicy.inside;
            if (close && SystemClock.uptimeMillis() - shownAt >= builder.activateDelay) {
                hide();
            }
            return false;
        }
    }
}
