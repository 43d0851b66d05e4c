/*
 * Creates the two single-line white TypefaceTextView children in code. onMeasure gives each child
 * an exact size. onLayout stacks them from the top-left corner with the label right below the main
 * text. Nothing else changes the layout, so callers only look up the children by id and set their
 * text.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.briratec.app.android.R;

/**
 * Text block of the double-width tiles: a large main text (R.id.main_text) over a small label
 * naming the tile (R.id.tile_type_text). It takes the whole size it is given, whatever the spec
 * mode, and gives the main text the upper 60%.
 */
public class DoubleTileTextView extends ViewGroup {

    private final TypefaceTextView mainText;
    private final TypefaceTextView tileTypeText;

    public DoubleTileTextView(Context context) {
        super(context);

        mainText = new TypefaceTextView(context);
        // The font comes through TypefaceTextView's shared cache, so each tile does not load the
        // file again.
        mainText.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS_BOLD.getName());
        mainText.setId(R.id.main_text);
        // Sizes are in sp, so they follow the user's font-scale setting.
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        mainText.setTextColor(getResources().getColor(R.color.white));
        mainText.setSingleLine();
        addView(mainText);

        tileTypeText = new TypefaceTextView(context);
        tileTypeText.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());
        tileTypeText.setId(R.id.tile_type_text);
        tileTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tileTypeText.setTextColor(getResources().getColor(R.color.white));
        tileTypeText.setSingleLine();
        addView(tileTypeText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Integer arithmetic: a height of 250 gives 150, and a height of 99 gives 594 / 10 = 59.
        int mainHeight = height * 6 / 10;
        setMeasuredDimension(width, height);
        mainText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mainHeight, MeasureSpec.EXACTLY));
        // The label gets the remainder, so the two heights add up to the full height; for 99 that
        // is 59 + 40.
        tileTypeText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - mainHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child coordinates are relative to this view, so the l, t, r, b arguments are not needed.
        mainText.layout(0, 0, mainText.getMeasuredWidth(), mainText.getMeasuredHeight());
        tileTypeText.layout(0, mainText.getMeasuredHeight(), tileTypeText.getMeasuredWidth(), mainText.getMeasuredHeight() + tileTypeText.getMeasuredHeight());
    }
}
