/*
 * Builds a FrameLayout with a ViewPager filling it and a row of ImageView dots pinned
 * bottom-centre over it. setPagerAdapter creates one dot per page. updateCircles gives the dot at
 * the pager's current item the selected drawable and every other dot the unselected one. A page
 * selection from a swipe or setCurrentItem goes through the pager's listener, which refreshes the
 * dots and passes the position to the optional BriratecPagerListener.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briratec.app.android.R;

/**
 * Swipeable pages with a row of dots at the bottom that marks the page shown.
 */
public class BriratecPager extends FrameLayout {

    public interface BriratecPagerListener {
        void onPositionChanged(int position);
    }

    private final ViewPager viewPager;
    private final LinearLayout circles;
    /**
     * Used until setCircleId replaces them.
     */
    private int selectedCircleId = R.drawable.small_green_circle;
    private int unselectedCircleId = R.drawable.small_green_transparent_circle;
    private BriratecPagerListener listener;

    public BriratecPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        circles = new LinearLayout(context);
        // 8 dp in pixels: at density 2 this is 16 px on each side of the dot row.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        circles.setPadding(padding, padding, padding, padding);
        addView(circles, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCircles();
                if (listener != null) {
                    // The listener is optional and hears only selection changes the pager reports.
                    listener.onPositionChanged(position);
                }
            }
        });
    }

    public void setCircleId(int selectedDrawable, int unselectedDrawable) {
        selectedCircleId = selectedDrawable;
        unselectedCircleId = unselectedDrawable;
        updateCircles();
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        // Old dots are dropped and the count is read once here, so a later change in the adapter's
        // count adds or removes no dots.
        circles.removeAllViews();
        // 4 dp on each side, so neighbouring dots are 8 dp apart.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView circle = new ImageView(getContext());
            circle.setPadding(padding, 0, padding, 0);
            circles.addView(circle);
        }
        updateCircles();
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        // Refreshing here as well keeps the dots right whether or not the pager reports a change.
        updateCircles();
    }

    public void setListener(BriratecPagerListener listener) {
        this.listener = listener;
    }

    private void updateCircles() {
        for (int i = 0; i < circles.getChildCount(); i++) {
            ((ImageView) circles.getChildAt(i)).setImageResource(
                    i == viewPager.getCurrentItem() ? selectedCircleId : unselectedCircleId);
        }
    }
}
