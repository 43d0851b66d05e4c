package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.briratec.app.android.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its adapter's views out in one row, all as wide as the first, and scrolls it
 * sideways by drag and fling. Only the children in view exist; they hold the adapter positions
 * mLeftViewAdapterIndex to mRightViewAdapterIndex. A line can be drawn across the list at a share of
 * its height (setLineSuperScript).
 */
public class HorizontalListView extends ViewGroup {

	protected ListAdapter mAdapter;
	protected Scroller mScroller;
	protected int mLeftViewAdapterIndex;
	protected int mRightViewAdapterIndex = -1;

	/* How far the row is scrolled, in pixels from its start. */
	private int mNextX;
	private float lineSuperScript = -1;
	private final Paint linePaint = new Paint();
	private final Queue<View> mRemovedViews = new LinkedList<>();
	private final GestureDetector mGestureDetector;

	private final Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		// Children scroll through the padding too.
		setClipToPadding(false);
		linePaint.setColor(getResources().getColor(R.color.grayish));
		linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mNextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
				requestLayout();
				return true;
			}
		});
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		removeAllViewsInLayout();
		mRemovedViews.clear();
		mLeftViewAdapterIndex = 0;
		mRightViewAdapterIndex = -1;
		mNextX = 0;
		requestLayout();
	}

	/**
	 * Adds child at viewPos (-1 for the end) and measures it: its own width, the list's inner
	 * height.
	 */
	protected void addAndMeasureChild(View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, viewPos, params, true);
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
				MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
	}

	/**
	 * Scrolls the row by x pixels at once (negative x goes back toward the start).
	 */
	public void scrollTo(int x) {
		mScroller.forceFinished(true);
		mNextX += x;
		requestLayout();
	}

	public void scrollToEnd() {
		mScroller.forceFinished(true);
		// Clamped to the end on the next layout.
		mNextX = Integer.MAX_VALUE;
		requestLayout();
	}

	/**
	 * Draws a line at the given share (0 to 1) of the height, measured from the bottom.
	 */
	public void setLineSuperScript(float fraction) {
		lineSuperScript = fraction;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		final int count = mAdapter.getCount();
		if (getChildCount() == 0) {
			mLeftViewAdapterIndex = 0;
			mRightViewAdapterIndex = 0;
			addAndMeasureChild(mAdapter.getView(0, mRemovedViews.poll(), this), -1);
		}
		final int itemWidth = Math.max(getChildAt(0).getMeasuredWidth(), 1);
		final int maxX = Math.max(0, getPaddingLeft() + count * itemWidth + getPaddingRight() - getWidth());
		if (mNextX < 0 || mNextX > maxX) {
			mNextX = Math.max(0, Math.min(mNextX, maxX));
			mScroller.forceFinished(true);
		}

		final int first = Math.max(0, (mNextX - getPaddingLeft()) / itemWidth);
		final int last = Math.min(count - 1, (mNextX + getWidth() - getPaddingLeft() - 1) / itemWidth);
		while (getChildCount() > 0 && mLeftViewAdapterIndex < first) {
			mRemovedViews.offer(getChildAt(0));
			removeViewInLayout(getChildAt(0));
			mLeftViewAdapterIndex++;
		}
		while (getChildCount() > 0 && mRightViewAdapterIndex > last) {
			mRemovedViews.offer(getChildAt(getChildCount() - 1));
			removeViewInLayout(getChildAt(getChildCount() - 1));
			mRightViewAdapterIndex--;
		}
		if (getChildCount() == 0) {
			mLeftViewAdapterIndex = first;
			mRightViewAdapterIndex = first - 1;
		}
		while (mLeftViewAdapterIndex > first) {
			mLeftViewAdapterIndex--;
			addAndMeasureChild(mAdapter.getView(mLeftViewAdapterIndex, mRemovedViews.poll(), this), 0);
		}
		while (mRightViewAdapterIndex < last) {
			mRightViewAdapterIndex++;
			addAndMeasureChild(mAdapter.getView(mRightViewAdapterIndex, mRemovedViews.poll(), this), -1);
		}

		int childLeft = getPaddingLeft() + mLeftViewAdapterIndex * itemWidth - mNextX;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}

		// Keeps laying out while a fling runs.
		if (!mScroller.isFinished()) {
			post(mRequestLayout);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (lineSuperScript > 0) {
			final float y = getHeight() - getPaddingBottom() - lineSuperScript * (getHeight() - getPaddingTop() - getPaddingBottom());
			canvas.drawLine(0, y, getWidth(), y, linePaint);
		}
	}
}
