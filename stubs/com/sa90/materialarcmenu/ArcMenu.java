/*
 * Stand-in for the arc menu library, which no registry here serves: a menu button that opens and
 * closes the item buttons given as its children, laid out on a quarter circle above and to the
 * right of the button. Only the members the app calls are here.
 */
package com.sa90.materialarcmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ArcMenu extends ViewGroup implements View.OnClickListener {

    private static final int RADIUS_DP = 112;

    private final Button menuButton;
    private final int radius;
    private boolean open;

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RADIUS_DP,
                context.getResources().getDisplayMetrics());
        // The menu button is a plain Button labelled Menu, where the library shows a floating
        // action button.
        menuButton = new Button(context);
        menuButton.setText("Menu");
        menuButton.setOnClickListener(this);
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showItems();
    }

    @Override
    public void onClick(View v) {
        toggleMenu();
    }

    public boolean isMenuOpened() {
        return open;
    }

    /**
     * Opens the menu when it is closed and closes it when it is open.
     */
    public void toggleMenu() {
        // Items appear or vanish at once on each toggle, with none of the open and close animation
        // the library plays.
        open = !open;
        showItems();
    }

    private void showItems() {
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(open ? VISIBLE : GONE);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = menuButton.getMeasuredWidth();
        int height = menuButton.getMeasuredHeight();
        if (open) {
            int item = 0;
            for (int i = 1; i < getChildCount(); i++) {
                item = Math.max(item, Math.max(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight()));
            }
            width = Math.max(width, width / 2 + radius + item / 2);
            height = Math.max(height, height / 2 + radius + item / 2);
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int buttonTop = b - t - menuButton.getMeasuredHeight();
        menuButton.layout(0, buttonTop, menuButton.getMeasuredWidth(), b - t);
        int centerX = menuButton.getMeasuredWidth() / 2;
        int centerY = buttonTop + menuButton.getMeasuredHeight() / 2;
        int items = getChildCount() - 1;
        for (int i = 1; i < getChildCount(); i++) {
            View item = getChildAt(i);
            double angle = items < 2 ? 0 : Math.PI / 2 * (i - 1) / (items - 1);
            int x = centerX + (int) (radius * Math.sin(angle)) - item.getMeasuredWidth() / 2;
            int y = centerY - (int) (radius * Math.cos(angle)) - item.getMeasuredHeight() / 2;
            item.layout(x, y, x + item.getMeasuredWidth(), y + item.getMeasuredHeight());
        }
    }
}
