/*
 * Lays out a double-width tile with a text block on the left, an icon on the right and a shadow
 * strip along the top. In onMeasure, sizes given as design lengths on a 1001 by 333 mock window
 * are passed to ScaleUtil together with the tile's measured size. onLayout then centres the icon
 * and text vertically and stretches the shadow across the top. Subclasses fill the text through
 * getTileInfoText, set the icon with setRightIcon and can move the text with layoutTileInfo.
 * Inserting the tile beside another shows the shadow, and removing it hides it.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actiiv.app.android.R;
import com.briratec.app.android.customviews.DoubleTileTextView;
import com.briratec.app.util.ScaleUtil;

/**
 * DoubleTile class
 */
public class DoubleTile extends Tile {

    /**
     * Package-private and never assigned in this class, so getCurrentTileType returns null unless
     * code in the package sets it.
     */
    DraggableTileView.TileSaveType currentTileType;
    /**
     * Field initialisers run after Tile's constructor returns, so getContext already has the
     * context here.
     */
    private ImageView rightIcon = new ImageView(getContext());
    private DoubleTileTextView tileInfoView;
    private String mainText;
    private String progressString;
    private String goalString;
    private TextView topShadow;

    private static final String TAG = "DoubleWideNoRing";


    public DoubleTile(Context context, AttributeSet attrs) {
        super(context, attrs, 2);

        rightIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        rightIcon.setAdjustViewBounds(true);
        addView(rightIcon);

        tileInfoView = new DoubleTileTextView(getContext());
        addView(tileInfoView);

        topShadow = new TextView(getContext());
        topShadow.setBackgroundResource(R.drawable.tile_shadow);
        addView(topShadow);
    }

    /**
     * Subclasses scale against these getters. This class's own onMeasure and onLayout use the
     * literals 1001 and 333, so overriding the getters does not change its own layout.
     */
    protected int getMockWindowWidth() {
        return 1001;
    }

    protected int getMockWindowHeight() {
        return 333;
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mockWindowWidth = 1001;
        int mockWindowHeight = 333;

        // The shadow strip gets an exact height of 18 design units.
        int shadowHeight = MeasureSpec.makeMeasureSpec(
                ScaleUtil.getScaledDimension(getMeasuredHeight(), mockWindowHeight, 18),
                MeasureSpec.EXACTLY
        );

        // The text block gets an exact 675 by 134 design size, so its layout can centre it without
        // relying on its content.
        tileInfoView.measure(
                MeasureSpec.makeMeasureSpec(ScaleUtil.getScaledDimension(getMeasuredWidth(), mockWindowWidth, 675), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ScaleUtil.getScaledDimension(getMeasuredHeight(), mockWindowHeight, 134), MeasureSpec.EXACTLY)
        );
        // AT_MOST lets the icon come out smaller than 225 by 265 design units, while
        // adjustViewBounds keeps its aspect ratio.
        rightIcon.measure(
                MeasureSpec.makeMeasureSpec(ScaleUtil.getScaledDimension(getMeasuredWidth(), mockWindowWidth, 225), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(ScaleUtil.getScaledDimension(getMeasuredHeight(), mockWindowHeight, 265), MeasureSpec.AT_MOST)
        );
        topShadow.measure(
                ScaleUtil.getScaledDimension(getMeasuredWidth(), mockWindowWidth, mockWindowWidth),
                shadowHeight
        );
    }
    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int mockWindowWidth = 1001;
        int textLeftMargin = ScaleUtil.getScaledDimension(getMeasuredWidth(), mockWindowWidth, 170);
        int rightIconRightMargin = ScaleUtil.getScaledDimension(getMeasuredHeight(), mockWindowWidth, 140);

        // The icon's right edge sits rightIconRightMargin in from the tile's right edge, and the
        // icon is centred vertically. Halving in integers can drop a pixel: a 333 px tile and a
        // 101 px icon give 116 to 216, which is 100 px tall.
        rightIcon.layout(
                getMeasuredWidth() - rightIconRightMargin - rightIcon.getMeasuredWidth(),
                getMeasuredHeight() / 2 - rightIcon.getMeasuredHeight() / 2,
                getMeasuredWidth() - rightIconRightMargin,
                getMeasuredHeight() / 2 + rightIcon.getMeasuredHeight() / 2
        );
        topShadow.layout(
                0,
                0,
                getMeasuredWidth(),
                topShadow.getMeasuredHeight()
        );
        // Called last, so a subclass that overrides layoutTileInfo, or calls it again with another
        // margin, positions the text after the icon and shadow are placed.
        layoutTileInfo(textLeftMargin);
    }
    /**
     * Layout the text for implementations
     */
    protected void layoutTileInfo(int leftMargin) {
        tileInfoView.layout(
                leftMargin,
                getMeasuredHeight() / 2 - tileInfoView.getMeasuredHeight() / 2,
                leftMargin + tileInfoView.getMeasuredWidth(),
                getMeasuredHeight() / 2 + tileInfoView.getMeasuredHeight() / 2
        );
    }

    /**
     * Get tile current tile type
     * @return {@link DraggableTileView.TileSaveType} for this tile.
     */
    public DraggableTileView.TileSaveType getCurrentTileType() {
        return currentTileType;
    }

    /**
     * Update the right Icon
     */
    protected void setRightIcon(int drawableResource) {
        rightIcon.setImageResource(drawableResource);
    }

    protected DoubleTileTextView getTileInfoText() {
        return tileInfoView;
    }

    /**
     * Hides the top shadow when show is true, makes it visible otherwise.
     */
    public void showDropShadow(boolean show) {
        if(show) {
            topShadow.setVisibility(View.INVISIBLE);
        } else {
            topShadow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void insertAfterTile(Tile tile) {
        super.insertAfterTile(tile);
        // Placing this tile next to another shows its top shadow, since false makes it visible.
        showDropShadow(false);
    }

    @Override
    public void insertBeforeTile(Tile tile) {
        super.insertBeforeTile(tile);
        showDropShadow(false);
    }

    @Override
    public void removeTile() {
        super.removeTile();
        // Removing the tile hides the shadow again.
        showDropShadow(true);
    }

}
