/*
 * Draws an integer as a row of glyph bitmaps for digits, '-' and '+'. setNumber clamps the value
 * to -99..999, turns it into characters and takes one bitmap per character from a static cache
 * shared by all instances. draw then places the bitmaps side by side, scaled to the height of the
 * bounds and centred horizontally. Intrinsic size is the summed glyph width and the tallest glyph
 * height plus fixed vertical padding.
 */
package com.syravio.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.syravio.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class NumberDrawable extends Drawable {

    private int number = -1;

    private Paint paint;

    private Rect mDstRect[];

    private Bitmap drawable[];

    /**
     * Unscaled top and bottom padding in pixels. It is counted twice in the intrinsic height and
     * scaled by the same factor as the glyphs in applyBounds.
     */
    private int paddingVertical = 66;

    private Resources resources;

    private char chars[];

    /**
     * Only the map is held weakly. After it is collected, the next lookup starts a new map and
     * decodes the glyphs again, while bitmaps still in use stay referenced from each instance's
     * drawable array.
     */
    private static WeakReference<Map<Character, Bitmap>> bitmaps;

    private boolean applyBounds = true;

    /**
     * Integer.toString plus the optional '+' produce only characters that are keys of this map.
     */
    private static Map<Character, Integer> counterImages = new HashMap<Character, Integer>(12);

    private boolean showPlus = false;

    static {
        counterImages.put('0', R.drawable.txt_0);
        counterImages.put('1', R.drawable.txt_1);
        counterImages.put('2', R.drawable.txt_2);
        counterImages.put('3', R.drawable.txt_3);
        counterImages.put('4', R.drawable.txt_4);
        counterImages.put('5', R.drawable.txt_5);
        counterImages.put('6', R.drawable.txt_6);
        counterImages.put('7', R.drawable.txt_7);
        counterImages.put('8', R.drawable.txt_8);
        counterImages.put('9', R.drawable.txt_9);
        counterImages.put('-', R.drawable.txt_minus);
        counterImages.put('+', R.drawable.txt_plus);
    }

    public NumberDrawable(final Resources res, final int number, final boolean showPlus) {
        this.resources = res;
        paint = new Paint();
        setShowPlus(showPlus);
        setNumber(number);
    }

    /**
     * A bitmap is decoded with the Resources of whichever instance first asks for that character,
     * and later instances reuse it.
     */
    private Bitmap getBitmaps(final char number) {
        Map<Character, Bitmap> bitmapMap;
        if (bitmaps == null || bitmaps.get() == null) {
            bitmapMap = new HashMap<Character, Bitmap>(12);
            bitmaps = new WeakReference<Map<Character, Bitmap>>(bitmapMap);
        } else {
            bitmapMap = bitmaps.get();
        }

        Bitmap bitmap = bitmapMap.get(number);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources,
                    counterImages.get(number));
            bitmapMap.put(number, bitmap);
        }

        return bitmap;
    }

    public boolean isShowPlus() {
        return showPlus;
    }

    public void setShowPlus(final boolean showPlus) {
        this.showPlus = showPlus;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.graphics.drawable.Drawable#onBoundsChange(android.graphics.Rect)
     */
    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        applyBounds = true;
    }

    private void applyBounds(final Rect bounds) {
        // The factor is the bounds height over the minimum height, which for a Drawable defaults
        // to the intrinsic height. Example: glyphs 100 tall give 232; bounds 116 tall then give
        // factor 0.5, padding 33 and glyph rects 50 tall.
        final float factor = (float) bounds.height() / (float) getMinimumHeight();
        final int paddingVertical = (int) (this.paddingVertical * factor);
        final int minimumWidth = (int) (getMinimumWidth() * factor);

        for (int i = 0; i < drawable.length; i++) {
            final Bitmap bitmap = drawable[i];
            final Rect rect = mDstRect[i];

            // Each glyph's share of the scaled total width equals its share of the unscaled width.
            // Example: "12" with glyphs 40 and 60 wide at factor 0.5 gives a total of 50 and rects
            // 20 and 30 wide; with centerX 100 they span x 75..95 and 95..125.
            final float factorWidth = (float) bitmap.getWidth() / (float) getIntrinsicWidth();
            final int minimumBitmapWidth = (int) ((float) minimumWidth * factorWidth);

            if (i == 0) {
                rect.left = bounds.centerX() - (minimumWidth / 2);
            } else {
                rect.left = mDstRect[i - 1].right;
            }
            rect.right = rect.left + minimumBitmapWidth;
            rect.top = bounds.top + paddingVertical;
            rect.bottom = bounds.bottom - paddingVertical;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(final Canvas canvas) {
        // The rects are recomputed whenever applyBounds is set, which both onBoundsChange and
        // setNumber do.
        if (applyBounds) {
            applyBounds(getBounds());
        }

        for (int i = 0; i < drawable.length; i++) {
            // A null source rect draws each whole bitmap stretched into its rect.
            canvas.drawBitmap(drawable[i], null, mDstRect[i], paint);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.graphics.drawable.Drawable#getOpacity()
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.graphics.drawable.Drawable#setAlpha(int)
     */
    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
     */
    @Override
    public void setColorFilter(final ColorFilter filter) {
        // Besides the filter, this turns on bitmap filtering and anti-aliasing and sets SRC_ATOP,
        // so glyphs appear only over pixels already drawn beneath them.
        paint.setColorFilter(filter);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.graphics.drawable.Drawable#getIntrinsicWidth()
     */
    @Override
    public int getIntrinsicWidth() {
        int intrinsicWidth = 0;
        if (drawable != null) {
            for (int i = 0; i < drawable.length; i++) {
                if (drawable[i] != null) {
                    intrinsicWidth += drawable[i].getWidth();
                }
            }
        } else {
            intrinsicWidth = 100;
        }

        return intrinsicWidth;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.graphics.drawable.Drawable#getIntrinsicHeight()
     */
    @Override
    public int getIntrinsicHeight() {
        int intrinsicHeight = 0;
        if (drawable != null) {
            for (int i = 0; i < drawable.length; i++) {
                if (drawable[i] != null) {
                    intrinsicHeight = Math.max(intrinsicHeight, drawable[i].getHeight());
                }
            }
        } else {
            intrinsicHeight = 100;
        }

        // The padding is counted on both sides, so glyphs 100 tall give 232.
        return paddingVertical * 2 + intrinsicHeight;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Each call builds new glyph and rect arrays. With showPlus, only positive numbers get a '+':
     * 5 becomes "+5" (two glyphs), while 0 and -3 stay as they are, and 1500 is drawn as 999.
     */
    public void setNumber(int number) {
        if (number > 999) {
            number = 999;
        }

        if (number < -99) {
            number = -99;
        }

        this.number = number;
        String s = Integer.toString(number);
        if (showPlus && number > 0) {
            s = "+" + s;
        }
        this.chars = s.toCharArray();
        this.mDstRect = new Rect[chars.length];
        this.drawable = new Bitmap[chars.length];

        for (int i = 0; i < chars.length; i++) {
            this.drawable[i] = getBitmaps(this.chars[i]);
            this.mDstRect[i] = new Rect();
        }

        applyBounds = true;
    }

}
