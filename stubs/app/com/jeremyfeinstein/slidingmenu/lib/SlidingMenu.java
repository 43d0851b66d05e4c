// Replacement for the SlidingMenu library: a FrameLayout holding a menu behind the content, which moves aside to show it (at once, no sliding animation).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private Drawable secondaryShadow;
    private float fadeDegree;
    private boolean menuShowing;
    private float downX;
    private boolean closeOnUp;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        above = new FrameLayout(activity);
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    /**
     * Any value but LEFT acts as RIGHT in this stub; the library also has LEFT_RIGHT, a menu on
     * each side, which this stub lacks.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateBehindLayout();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    public void setSecondaryShadowDrawable(int resId) {
        secondaryShadow = getResources().getDrawable(resId);
    }

    /** How much of the content stays in view beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        updateBehindLayout();
    }

    /** How dark the menu starts when it is shown (0 none, 1 black); it brightens as it comes in. */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** SLIDING_CONTENT: takes the activity's content view; SLIDING_WINDOW: the whole window below the decor. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // Any slideStyle but SLIDING_WINDOW is taken as SLIDING_CONTENT here, where the library
        // throws IllegalArgumentException for a value that is neither.
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        parent.removeView(content);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        above.addView(content);
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        menuShowing = true;
        behind.setVisibility(VISIBLE);
        behind.setAlpha(1f - fadeDegree);
        behind.animate().alpha(1f).setDuration(250);
        above.setTranslationX((mode == LEFT ? 1 : -1) * (getWidth() - behindOffset));
        invalidate();
    }

    public void showContent() {
        menuShowing = false;
        above.setTranslationX(0);
        behind.setVisibility(INVISIBLE);
        invalidate();
    }

    private void updateBehindLayout() {
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.leftMargin = mode == LEFT ? 0 : behindOffset;
        lp.rightMargin = mode == LEFT ? behindOffset : 0;
        behind.setLayoutParams(lp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (menuShowing) {
            above.setTranslationX((mode == LEFT ? 1 : -1) * (w - behindOffset));
        }
    }

    /** The shadow falls on the menu along the content's edge. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Drawable d = mode == LEFT ? shadow : secondaryShadow;
        if (menuShowing && d != null) {
            int edge = (int) above.getTranslationX() + (mode == LEFT ? 0 : getWidth());
            d.setBounds(mode == LEFT ? edge - shadowWidth : edge, 0, mode == LEFT ? edge : edge + shadowWidth, getHeight());
            d.draw(canvas);
        }
    }

    /**
     * With the menu open, a tap on the content beside it closes it. With it closed, a swipe from
     * the content's edge (TOUCHMODE_MARGIN) or from anywhere on it (TOUCHMODE_FULLSCREEN) opens it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = mode == LEFT ? ev.getX() : getWidth() - ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                closeOnUp = menuShowing && x >= getWidth() - behindOffset;
                return closeOnUp;
            case MotionEvent.ACTION_MOVE:
                boolean fromEdge = touchModeAbove == TOUCHMODE_FULLSCREEN
                        || (touchModeAbove == TOUCHMODE_MARGIN && downX < getWidth() / 20f);
                // The menu opens whole once a move passes the touch slop; in the library the
                // content follows the finger and can also be dragged back to close it, which this
                // stub does not do.
                if (!menuShowing && fromEdge && x - downX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    showMenu();
                    return true;
                }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (closeOnUp && ev.getAction() == MotionEvent.ACTION_UP) {
            closeOnUp = false;
            showContent();
        }
        return true;
    }
}
