/*
 * A counter widget: an image shows the current integer through a NumberDrawable, and two buttons
 * inflated from R.layout.counter cover its left half (decrement) and right half (increment). Taps
 * change the value by 1 and long presses by 5, and both go through setValue, which clamps the
 * value, redraws the number and notifies the change listener. In readOnly mode the buttons are
 * hidden and only the image forwards taps. Measurement fits the view to the aspect ratio of the
 * image's background, and layout stretches the image over the content area with the buttons over
 * the same area.
 */
package com.syravio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.syravio.R;

public class CounterView extends ViewGroup implements OnClickListener, OnLongClickListener {

	/**
	 * Written only by setValue, which clamps it to the bounds in force at that moment; changing
	 * the bounds later does not re-clamp the stored value.
	 */
	private int value = 0;
	private boolean readOnly = false;
	private Integer overlayColor = null;
	/**
	 * NumberDrawable separately limits what it draws to -99..999, so bounds outside that range
	 * change the stored value but not the digits shown.
	 */
	private int minimumValue = -99,
				maximumValue = 999;
	ImageView img;
	Button leftButton;
	Button rightButton;

	private NumberDrawable numberDrawable;
	/**
	 * The click and long-click listeners below are called with this CounterView as the source, not
	 * with the inner button that was touched.
	 */
	private OnViewChangedListener<CounterView> onChangedListener;
	private OnClickListener onClickListener;
	private OnLongClickListener onLongClickListener;

	public CounterView(final Context context) {
		this(context, null);
	}

	public CounterView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * readOnly is read before inflating because it decides whether the buttons get listeners or
	 * are hidden. In the layout editor only inflation runs, so img and the buttons stay null,
	 * which onLayout and the intrinsic size methods check for.
	 */
	public CounterView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.CounterView);

		readOnly = ta.getBoolean(R.styleable.CounterView_readOnly, false);

		inflate(context, R.layout.counter, this);

		if (!isInEditMode()) {
			setClickable(true);

            img = (ImageView)findViewById(R.id.counter_iv);
            img.setFocusable(true);
            
            leftButton = (Button)findViewById(R.id.counter_btn_left);
            if (!readOnly) {
            	leftButton.setOnClickListener(this);
            	leftButton.setOnLongClickListener(this);
            } else {
            	leftButton.setVisibility(GONE);
            }

            rightButton = (Button)findViewById(R.id.counter_btn_right);
            if (!readOnly) {
            	rightButton.setOnClickListener(this);
            	rightButton.setOnLongClickListener(this);
            } else {
            	rightButton.setVisibility(GONE);
            }

            // The image's id matches neither case in onClick, so in readOnly mode a tap only
            // reaches the external click listener.
            if ( readOnly ) { img.setOnClickListener(this); }

			final Drawable bg = ta
					.getDrawable(R.styleable.CounterView_counterBackground);
			if (bg != null) {
				img.setBackgroundDrawable(bg);
			}

			if (ta.hasValue(R.styleable.CounterView_overlayColor)) {
				overlayColor = ta.getColor(
						R.styleable.CounterView_overlayColor, 0);
			}

			ta.recycle();

			// The NumberDrawable is built here, after overlayColor is known, because the tint is
			// only applied when the drawable is first created.
			setImageViewNumber(value, false);
		}
	}

	public int getMinimumValue() {
		return minimumValue;
	}

	public void setMinimumValue(final int minimumValue) {
		this.minimumValue = minimumValue;
	}

	public int getMaximumValue() {
		return maximumValue;
	}

	public void setMaximumValue(final int maximumValue) {
		this.maximumValue = maximumValue;
	}

	public void setValue(final int value) {
		setValue(value, false);
	}

	/**
	 * With the default bounds, setValue(1500) stores 999. The drawable is refreshed even when the
	 * value is unchanged, so a change of showPlus alone still redraws. The listener fires only on
	 * a real change and gets the old and new clamped values.
	 */
	public void setValue(int value, final boolean showPlus) {
		if (value < minimumValue) {
			value = minimumValue;
		} else if (value > maximumValue) {
			value = maximumValue;
		}

		final int previousValue = this.value;
		this.value = value;
		setImageViewNumber(value, showPlus);
		if (previousValue != this.value && onChangedListener != null) {
			onChangedListener.onChanged(this, previousValue, this.value);
		}
	}

	/**
	 * The drawable is created once and reused after that, so the overlay tint passed here only
	 * counts on that first call.
	 */
	private void setImageViewNumber(final int value, final boolean showPlus) {
		if (numberDrawable == null) {
			numberDrawable = new NumberDrawable(getResources(), value, showPlus);
			if (overlayColor != null && overlayColor != 0) {
				numberDrawable.setColorFilter(new PorterDuffColorFilter(
						overlayColor, PorterDuff.Mode.SRC_ATOP));
			}
			img.setImageDrawable(numberDrawable);
		}
		// showPlus has to be set before setNumber, because setNumber builds the glyph list and
		// decides then whether to prefix '+'.
		numberDrawable.setShowPlus(showPlus);
		numberDrawable.setNumber(value);
		img.invalidate();
	}

	public int getValue() {
		return value;
	}

	/**
	 * The external listener is told first, with this view as the source and before the value
	 * changes. Either button then gives a haptic pulse that ignores the system haptic setting and
	 * steps the value by 1, still clamped by setValue.
	 */
	@Override
	public void onClick(final View v) {

		if (onClickListener != null) {
			onClickListener.onClick(this);
		}

		switch (v.getId()) {
		case R.id.counter_btn_left:
			img.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
			setValue(getValue() - 1);
			break;
		case R.id.counter_btn_right:
			img.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
			setValue(getValue() + 1);
			break;
		}
	}

	/**
	 * Returning true consumes the long press, so the button does not also deliver a click. For any
	 * other view it returns false and normal handling goes on.
	 */
	@Override
	public boolean onLongClick(final View v) {
		if (onLongClickListener != null) {
			onLongClickListener.onLongClick(this);
		}

		if ( v==leftButton ) {
			setValue(getValue() - 5);
			return true;
		}
		if ( v==rightButton ) {
			setValue(getValue() + 5);
			return true;
		}

		return false;
	}

	public OnClickListener getOnClickListener() {
		return onClickListener;
	}

	/**
	 * @see android.view.View#setOnClickListener(android.view.View.OnClickListener)
	 */
	public void setOnClickListener(final OnClickListener onClickListener) {
		// The listener is stored here and not passed to View, so it runs only when onClick above
		// is called by a child, never for taps on the group itself.
		this.onClickListener = onClickListener;
	}

	public OnLongClickListener getOnLongClickListener() {
		return onLongClickListener;
	}

	/**
	 * @see android.view.View#setOnLongClickListener(android.view.View.OnLongClickListener)
	 */
	public void setOnLongClickListener(
			final OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	public OnViewChangedListener<CounterView> getOnChangedListener() {
		return onChangedListener;
	}

	public void setOnChangedListener(
			final OnViewChangedListener<CounterView> onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
			final int right, final int bottom) {
		// width and height are the content area inside the padding. Example: left=0, right=220 and
		// padding 10 on each side give width 200, so the left button spans x 10..110 and the right
		// button spans x 110..210, each then shrunk by its own margins.
		int width = right - left - getPaddingRight() - getPaddingLeft();
		int height = bottom - top - getPaddingBottom() - getPaddingTop();

		if (img != null) {
			// Children inflated from XML get MarginLayoutParams through
			// generateLayoutParams(AttributeSet) below, and this cast relies on that.
			final MarginLayoutParams lp = (MarginLayoutParams) img
					.getLayoutParams();
			img.layout(getPaddingLeft() + lp.leftMargin, getPaddingTop() + lp.topMargin,
					getPaddingLeft() + width - lp.rightMargin, getPaddingTop() + height - lp.bottomMargin);
		}

		if (leftButton != null) {
			final MarginLayoutParams lp = (MarginLayoutParams) leftButton
					.getLayoutParams();
			leftButton.layout(getPaddingLeft() + lp.leftMargin, getPaddingTop() + lp.topMargin,
					width / 2 + getPaddingLeft() - lp.rightMargin,
					getPaddingTop() + height - lp.bottomMargin);
		}

		if (rightButton != null) {
			final MarginLayoutParams lp = (MarginLayoutParams) rightButton
					.getLayoutParams();
			rightButton.layout(getPaddingLeft() + width / 2 + lp.leftMargin, getPaddingTop() + lp.topMargin,
					getPaddingLeft() + width - lp.rightMargin,
					getPaddingTop() + height - lp.bottomMargin);
		}
	}

    private int getIntrinsicWidth() {
        // Sizing comes from the image's background (counterBackground), not from the number
        // drawable, so the image needs a background.
        return img != null ? img.getBackground().getIntrinsicWidth() + getPaddingLeft() + getPaddingRight() : 0;
    }

    private int getIntrinsicHeight() {
        return img != null ? img.getBackground().getIntrinsicHeight() + getPaddingTop() + getPaddingBottom() : 0;
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The size from the specs is shrunk on one side to match the background's aspect ratio.
        // Example: a 300x100 background with no padding gives imageRatio 3. An exact 600x300 spec
        // gives viewRatio 2, which is <= 3, so height becomes 600/3 = 200.
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        final float imageRatio = (float)getIntrinsicWidth() / (float)getIntrinsicHeight();
        final float viewRatio = (float) width / (float) height;

        if (viewRatio <= imageRatio) {
            height = (int) ((float) width / imageRatio);
        } else {
            width = (int) ((float) height * imageRatio);
        }

        setMeasuredDimension(width, height);
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#generateLayoutParams(android.util.AttributeSet)
     */
    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#checkLayoutParams(android.view.ViewGroup.LayoutParams)
     */
    @Override
    protected boolean checkLayoutParams(final LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * EXACTLY uses the parent's size, AT_MOST uses the intrinsic size capped at the spec size, and
     * UNSPECIFIED uses the intrinsic size as it is. measureHeight below follows the same rules.
     */
    private int measureWidth(final int measureSpec) {
        int result = 0;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Use the background's intrinsic width plus padding
            result = getIntrinsicWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(final int measureSpec) {
        int result = 0;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Use the background's intrinsic height plus padding
            result = getIntrinsicHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

	/**
	 * Called only when the clamped value actually differs from the previous one.
	 */
	public static interface OnViewChangedListener<T extends View> {
		void onChanged(T view, int previousValue, int newValue);
	}
}
