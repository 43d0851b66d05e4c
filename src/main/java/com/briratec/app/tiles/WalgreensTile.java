package com.briratec.app.tiles;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.fragments.AppGalleryFragment;
import com.briratec.app.model.ActivityData;

public class WalgreensTile extends Tile {
	public enum Category { UNSYNCED, SYNCED }
	final WalgreensPointsTile pointsTile;
	final WalgreensUnsyncedTile unsyncedTile;

	Category currentCategory;
	private boolean paddingMovedToChild;

	/**
	 * Create the new WalgreensTile, holding a points tile and an unsynced tile of which only one is shown at a time.
	 * 
	 * @param context  A <code>Context</code> for resource access.
	 * @param attrs  <code>AttributeSet</code> passed on to the child tiles.
	 */
	public WalgreensTile(Context context, AttributeSet attrs) {
		super(context, attrs, Tile.Size.HALF_WIDTH);

		pointsTile = new WalgreensPointsTile(context, attrs);
		unsyncedTile = new WalgreensUnsyncedTile(context, attrs);
		setBackgroundResource(android.R.color.transparent);
	}
	
	/**
	 * Pass the activity data on to the points tile.
	 */
	public void setPoints(final ActivityData activityDataPoints) {
		pointsTile.setPoints(activityDataPoints);
	}

	//because size is HALF_WIDTH, only 1 child tile is shown at a time.
	public void changeCatagory(Category category) {
		if (currentCategory == null || category.ordinal() != currentCategory.ordinal()) {
			currentCategory = category;

			if (paddingMovedToChild && getChildCount() > 0) {
				final View oldView = getChildAt(0);
				setPadding(oldView.getPaddingLeft(), oldView.getPaddingTop(), oldView.getPaddingRight(), oldView.getPaddingBottom());
				paddingMovedToChild = false;
			}
			removeAllViews();
			switch (category) {
				case UNSYNCED:
					addView(unsyncedTile);
					break;
				case SYNCED:
					addView(pointsTile);
					break;
			}

			requestLayout();
		}
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// if there is a child view, measure it with same measurements
		if (getChildCount() > 0) {
			final ViewGroup view = (ViewGroup) getChildAt(0);
			if (!paddingMovedToChild) {
				view.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
				setPadding(0, 0, 0, 0);
				paddingMovedToChild = true;
			}
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		// if there is a child view, layout it to same size, with no padding
		if (getChildCount() > 0) {
			final View view = getChildAt(0);
			view.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
	}

	@Override
	public FragmentType getFragmentType() {
		FragmentType type;

		switch (currentCategory) {
			case UNSYNCED:
				type = FragmentType.APP_LINK;
				break;
			default:
				type = FragmentType.WALGREENS;
				break;
		}

		return type;
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = null;

		switch (currentCategory) {
			case UNSYNCED:
				bundle = AppGalleryFragment.getBundleForWalgreens(((BriratecMainActivity) getContext()).getCurrentUser());
				break;
		}

		return bundle;
	}
}
