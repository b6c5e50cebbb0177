/*
 * Stand-in for the material icon library, which no registry here serves: it builds an icon
 * drawable that shows a short sign for each icon in the chosen colour and size, in place of the
 * library's icon font. Only the members the app calls are here.
 */
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class MaterialDrawableBuilder {

    public enum IconValue {
        /**
         * The library's IconValue lists its whole icon font, while this stub has only six
         * constants, so code naming any other icon does not compile against it.
         */
        ACCOUNT_MINUS("-"), ACCOUNT_PLUS("+"), PLAY_CIRCLE_OUTLINE(">"), RELOAD("R"), SHARE("<"), SWORD("X");

        final String sign;

        IconValue(String sign) {
            this.sign = sign;
        }
    }

    private static final int ACTIONBAR_SIZE_DP = 24;

    private final Context context;
    private IconValue icon = IconValue.PLAY_CIRCLE_OUTLINE;
    private int color;
    private int sizePx;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
        setSizeDp(ACTIONBAR_SIZE_DP);
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public MaterialDrawableBuilder setSizeDp(int sizeDp) {
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp,
                context.getResources().getDisplayMetrics());
        return this;
    }

    public MaterialDrawableBuilder setToActionbarSize() {
        return setSizeDp(ACTIONBAR_SIZE_DP);
    }

    public Drawable build() {
        Drawable drawable = new SignDrawable(icon.sign, color, sizePx);
        drawable.setBounds(0, 0, sizePx, sizePx);
        return drawable;
    }

    static class SignDrawable extends Drawable {
        private final String sign;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignDrawable(String sign, int color, int size) {
            this.sign = sign;
            this.size = size;
            paint.setColor(color);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setTextSize(bounds.height());
            float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(sign, bounds.exactCenterX(), baseline, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
