/*
 * Shows a tile with a Walgreens icon and, below it, a white right-aligned label, on the Walgreens
 * tile background. Both children are created once in the constructor. onMeasure measures each
 * child with an unspecified mode so it takes its natural size. onLayout then stacks them against
 * the top-right corner, inset by the padding plus a small corner margin.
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

public class WalgreensUnsyncedTile extends ViewGroup {

	final TypefaceTextView textView;
	final ImageView iconView;

	private final int cornerMargins;

	public WalgreensUnsyncedTile(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// A fixed 3dp inset converted to pixels and truncated; at density 2.0 it is 6 px, and at
		// 1.5 it is 4 px.
		cornerMargins = (int) (3 * getResources().getDisplayMetrics().density);

		iconView = new ImageView(context);
		iconView.setImageResource(R.drawable.icon_tile_walgreens);
		addView(iconView);

		textView = new TypefaceTextView(context);
		textView.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS_SEMI_BOLD.getName());
		textView.setText(R.string.balance_reward_points);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setGravity(Gravity.END);
		addView(textView);

		setBackgroundResource(R.drawable.bkgd_tile_walgreens);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int widthSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
		final int heightSpec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.UNSPECIFIED);

		iconView.measure(widthSpec, heightSpec);
		textView.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// The icon's top edge is the top padding plus the corner margin. The right edge is shared
		// by both children, so they line up on the right.
		int left = getPaddingTop() + cornerMargins;
		int right = getMeasuredWidth() - getPaddingRight() - cornerMargins;

		int bottom = left + iconView.getMeasuredHeight();
		// For example, with paddingTop 10, paddingRight 8, a width of 200, density 2 and a 40x40
		// icon, the icon spans from (146,16) to (186,56).
		iconView.layout(right - iconView.getMeasuredWidth(), left, right, bottom);

		// The text starts 5dp below the icon's bottom edge; in the example above that is 56 + 10 =
		// 66 px, right-aligned to 186.
		left = bottom + (int) (5 * getResources().getDisplayMetrics().density);
		bottom = left + textView.getMeasuredHeight();
		textView.layout(right - textView.getMeasuredWidth(), left, right, bottom);
	}
}
