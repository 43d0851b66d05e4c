/*
 * Builds a rewards tile in code from three children: an icon, a step-count text and a label. It
 * lays them out right-aligned inside the padding plus a small corner margin. The icon sits in the
 * top-right corner, the label on the bottom edge, and the count is stacked directly above the
 * label. setPoints replaces the count text and forces a fresh measure and layout.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actiiv.app.android.R;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.model.ActivityData;
import com.briratec.app.util.NumberFormatterUtil;

/**
 * Shown by WalgreensTile once the account is linked: the rewards icon, today's step count that the
 * linked account is credited with, and its label. The padding is set by WalgreensTile.
 */
public class WalgreensPointsTile extends ViewGroup {

	final ImageView iconView;
	final TypefaceTextView pointsView;
	final TypefaceTextView textView;

	/**
	 * Gap in pixels kept between the children and the padded edge on every side.
	 */
	private final int cornerMargins;

	public WalgreensPointsTile(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// 3dp in pixels, truncated by the cast: density 1.5 gives 4.5, stored as 4.
		cornerMargins = (int) (3 * getResources().getDisplayMetrics().density);

		iconView = new ImageView(context);
		iconView.setImageResource(R.drawable.icon_tile_walgreens);
		addView(iconView);

		pointsView = new TypefaceTextView(context);
		pointsView.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS_EXTRA_BOLD.getName());
		pointsView.setText(R.string.zero);
		pointsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		pointsView.setTextColor(getResources().getColor(R.color.white));
		pointsView.setGravity(Gravity.END);
		addView(pointsView);

		textView = new TypefaceTextView(context);
		textView.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS_SEMI_BOLD.getName());
		textView.setText(R.string.walgreens_steps_today);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setGravity(Gravity.END);
		addView(textView);

		setBackgroundResource(R.drawable.bkgd_tile_walgreens);
	}

	public void setPoints(final ActivityData activityData) {
		pointsView.setText(NumberFormatterUtil.formatIntWithCommas(activityData.getStepCount()));
		// A longer number such as "12,345" measures wider than "0", so onMeasure must run again
		// for the child to get its new bounds.
		requestLayout();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The tile's own size comes from the parent's specs here; the children never change it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Texts may be at most the inner width: 200px wide with padding 10 on each side and
		// margins of 6 gives 200-20-12=168. The max keeps the size from going negative.
		final int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - 2 * cornerMargins, 0), MeasureSpec.AT_MOST);
		final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		// The icon is measured unconstrained both ways, so it keeps the drawable's natural size.
		iconView.measure(heightSpec, heightSpec);
		pointsView.measure(widthSpec, heightSpec);
		textView.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		int top = getPaddingTop() + cornerMargins;
		final int right = getMeasuredWidth() - getPaddingRight() - cornerMargins;

		iconView.layout(right - iconView.getMeasuredWidth(), top, right, top + iconView.getMeasuredHeight());

		// The label sits on the bottom edge with the step count right above it.
		final int bottom = getMeasuredHeight() - getPaddingBottom() - cornerMargins;
		textView.layout(right - textView.getMeasuredWidth(), bottom - textView.getMeasuredHeight(), right, bottom);
		// The count's top is the label's top minus the count's height: with bottom 200, label 30
		// and count 50, the count spans 120 to 170.
		top = bottom - textView.getMeasuredHeight() - pointsView.getMeasuredHeight();
		pointsView.layout(right - pointsView.getMeasuredWidth(), top, right, top + pointsView.getMeasuredHeight());
	}
}
