/*
 * Adds a progress ring on the left of the double tile and a second info text view. onMeasure and
 * onLayout call super first, so the icon, shadow and parent text are already sized and placed.
 * They then size the ring from 275 design units and move the text to a left margin of 350 to clear
 * the ring. Subclasses fill the ring with fillRingProgress and use getLeftViewMargin to centre
 * their own views on it.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actiiv.app.android.R;
import com.briratec.app.android.customviews.DoubleTileTextView;
import com.briratec.app.android.customviews.RingCounterView;
import com.briratec.app.util.ScaleUtil;

public abstract class DoubleTileWithRing extends DoubleTile {

    private static final String TAG = "DoubleTile";

    //Progress ring on the left side of the tile
    private RingCounterView ringProgress;

    private ImageView rightIcon;
    private TextView topShadow;
    private DoubleTileTextView tileInfoText;

    /**
     * Initialize DoubleTileWithRing
     */
    public DoubleTileWithRing(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The ring is drawn in white and receives the tile's own attrs.
        ringProgress = new RingCounterView(context, attrs);
        ringProgress.setColor(255,255,255);
        addView(ringProgress);

        tileInfoText = new DoubleTileTextView(getContext());
        tileInfoText.setContentDescription(getResources().getString(R.string.activity_tile_text_cont_desc));
        addView(tileInfoText);
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ringProgress.measure(
                ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 275),
                ScaleUtil.getScaledDimension(getMeasuredHeight(), getMockWindowHeight(), 275));

        tileInfoText.measure(
                ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 675),
                ScaleUtil.getScaledDimension(getMeasuredHeight(), getMockWindowHeight(), 134)
        );

    }

    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int mockWindowWidth = getMockWindowWidth();
        int ringLeftMargin = ScaleUtil.getScaledDimension(getMeasuredWidth(), mockWindowWidth, 55);
        int textLeftMargin = ScaleUtil.getScaledDimension(getMeasuredWidth(), mockWindowWidth, 350);
        int textToRingSpacing = ScaleUtil.getScaledDimension(getMeasuredHeight(), getMockWindowHeight(), 115);

        ringProgress.layout(
                ringLeftMargin,
                getMeasuredHeight() / 2 - ringProgress.getMeasuredHeight() / 2,
                ringLeftMargin + ringProgress.getMeasuredWidth(),
                getMeasuredHeight() / 2 + ringProgress.getMeasuredHeight() / 2
        );
        // This moves the parent's text view from the 170 margin set in super.onLayout to 350, so
        // both text views occupy the slot right of the ring.
        layoutTileInfo(textLeftMargin);

        tileInfoText.layout(
                textLeftMargin,
                getMeasuredHeight() / 2 - tileInfoText.getMeasuredHeight() / 2,
                textLeftMargin + tileInfoText.getMeasuredWidth(),
                getMeasuredHeight() / 2 + tileInfoText.getMeasuredHeight() / 2
        );

    }
    protected int getLeftViewMargin(View leftView) {
        // With no view there is nothing to centre, and the margin is 0.
        if(leftView == null) {
            return 0;
        }
        // Centres a view horizontally on the ring using measured widths, so call it only after
        // measuring. A ring of 275, a view of 77 and a margin of 55 give 137 - 38 + 55 = 154.
        int ringLeftMargin = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 55);
        return ringProgress.getMeasuredWidth() / 2 - leftView.getMeasuredWidth() / 2 + ringLeftMargin;
    }
    protected void fillRingProgress(int degrees) {
        // Degrees go straight to the ring, so callers convert from percent themselves, as
        // setBatteryPercent does.
        ringProgress.setDegreesFilled(degrees);
    }
}
