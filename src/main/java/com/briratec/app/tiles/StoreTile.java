/*
 * Draws a half-width tile with a title text child at the top left and a picture drawn straight
 * onto the canvas. The title goes through normal child measure and layout, while the picture's
 * bounds are recomputed from the tile's current width and height on each onDraw. Tile.onClick uses
 * getFragmentType to open the in-app purchases screen.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.ScaleUtil;

/**
 * Half-width tile with the store title and picture; tapping it opens the in-app store.
 */
public class StoreTile extends Tile {

    private final TextView titleView;
    private final Drawable storeDrawable;

    public StoreTile(Context context, AttributeSet attrs) {
        super(context, attrs, Tile.Size.HALF_WIDTH);

        titleView = new TextView(context);
        titleView.setTypeface(TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS_LIGHT.getName()));
        titleView.setText(R.string.store_tile_title);
        // The one-argument setTextSize takes sp.
        titleView.setTextSize(24);
        titleView.setTextColor(getResources().getColor(android.R.color.black));
        addView(titleView);

        // Loaded once; onDraw only moves and resizes it.
        storeDrawable = getResources().getDrawable(R.drawable.store_tile_icon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The title may use up to the full measured width, padding included.
        titleView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placed at the padding's top-left corner, at its measured size.
        titleView.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + titleView.getMeasuredWidth(), getPaddingTop() + titleView.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs at all because Tile's constructor calls setWillNotDraw(false).
        super.onDraw(canvas);
        // The picture is 180 of a 300 mock tile, centred below the title.
        int size = ScaleUtil.getScaledDimension(getHeight(), 300, 180);
        // Half the tile width minus half the picture size centres it horizontally.
        int left = getWidth() / 2 - size / 2;
        // The top offset scales with the height alone and does not depend on the title's height.
        int top = ScaleUtil.getScaledDimension(getHeight(), 300, 90);
        storeDrawable.setBounds(left, top, left + size, top + size);
        storeDrawable.draw(canvas);
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.IN_APP_PURCHASES;
    }
}
