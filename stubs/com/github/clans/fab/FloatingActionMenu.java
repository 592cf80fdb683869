package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for Clans' FloatingActionMenu: a column of the FloatingActionButtons declared inside it
 * above a menu button of its own. Field mMenuOpened tells whether the menu is open; toggle(animate)
 * toggles it (the menu button does the same on a click). Open shows the buttons that are not GONE,
 * closed hides them.
 */
public class FloatingActionMenu extends LinearLayout {
    public boolean mMenuOpened;
    private final FloatingActionButton menuButton;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        menuButton = new FloatingActionButton(context, null);
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setContentDescription("Menu");
        menuButton.setOnClickListener(v -> toggle(true));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child instanceof FloatingActionButton && child != menuButton) {
                ((FloatingActionButton) child).hide(false);
            }
        }
    }

    /** Opens a closed menu, closes an open one. */
    public void toggle(boolean animate) {
        mMenuOpened = !mMenuOpened;
        menuButton.setRotation(mMenuOpened ? 45f : 0f);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child instanceof FloatingActionButton && child != menuButton) {
                if (mMenuOpened) {
                    ((FloatingActionButton) child).show(animate);
                } else {
                    ((FloatingActionButton) child).hide(animate);
                }
            }
        }
    }
}
