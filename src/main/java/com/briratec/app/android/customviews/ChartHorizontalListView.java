/*
 * Horizontal chart strip that tracks which child lies across its horizontal center, highlights
 * that child's bar, shows its date in a header view and notifies listeners. Children are matched
 * to adapter positions through ChartArrayAdapter.Holder tags and the base class's visible index
 * range. A touch release sets shouldSnap and requests layout; onLayout then refreshes the middle
 * view and, once the scroller is finished, scrolls it to the center. setCurrentType must be called
 * first, since onLayout skips middle tracking while the type is null, and setHeaderView before a
 * middle item is found.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.charts.ChartArrayAdapter;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.model.ActivityData;
import com.briratec.app.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChartHorizontalListView extends HorizontalListView {

	private static final String TAG = "ChartHorizontalListView";
    private boolean shouldSnap = false;
	private TextView headerView;
	private View middleView;

	private SimpleDateFormat simpleDateFormat;

	private ChartArrayAdapter.ChartActivityType currentType;

	/**
	 * Listeners are notified in the order added; a listener added twice is called twice.
	 */
	private final ArrayList<ChartFragment.SelectedDataChangedListener> listeners = new ArrayList<ChartFragment.SelectedDataChangedListener>();


    public ChartHorizontalListView(Context context, AttributeSet attrs){
        super(context, attrs);
        build();
   }

	private void build(){

		simpleDateFormat = DateUtil.getDayWithMonthFormatter();

	}

	public void addListener(ChartFragment.SelectedDataChangedListener listener){
		listeners.add(listener);
	}

	public void setHeaderView(TextView headerView){
		this.headerView =  headerView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		View view =  getChildAt(0);
		if(view != null) {
			// Equal side padding lets the first and last items reach the center; for width 1000
			// and child width 100 each side gets 450.
			int middlePixel = getMeasuredWidth() / 2;
			int viewWidth = view.getMeasuredWidth();
			setPadding(middlePixel - viewWidth / 2, 0, middlePixel - viewWidth / 2, 0);

		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if(currentType != null) {
			updateMiddleView();
		}

		// Snapping waits until the scroller has finished, so a running fling is not cut short.
		if(mScroller.isFinished()) {
			if(shouldSnap){
				snapToMiddle();
				// Layout runs again after the snap; snapToMiddle clears shouldSnap, so this
				// happens once per release.
				super.onLayout(changed, left, top, right, bottom);
			}
		}




	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		boolean ret = super.onTouchEvent(event);

		switch(event.getAction()) {
			// A new press cancels any pending snap while the user drags.
			case MotionEvent.ACTION_DOWN :
				shouldSnap = false;
				break;
			case MotionEvent.ACTION_UP :
				shouldSnap = true;
				requestLayout();
				break;
		}

		return ret;
	}

	public int getMiddlePosition(){
		// Returns the adapter position of the middle child, or -1 when none is known; the tag must
		// be a ChartArrayAdapter.Holder.
		return middleView != null ? ((ChartArrayAdapter.Holder) middleView.getTag()).getPosition() : -1;
	}

	private int getMiddleIndex(){
		// Converts the adapter position to a child index; position 12 with left index 10 gives
		// child 2.
		return middleView != null ? getMiddlePosition() - mLeftViewAdapterIndex : -1;
	}

	public void setCurrentType(final ChartArrayAdapter.ChartActivityType currentType) {
		this.currentType = currentType;
	}

	public void updateMiddleView(){

		int oldMiddlePosition = getMiddlePosition();
		View oldMiddleView = middleView;
		findMiddleView();

		// Acts only when the middle item changed: the old bar goes back to the transparent
		// drawable, the new one gets the solid drawable.
		if(middleView != null && getMiddlePosition() != oldMiddlePosition) {

			if(oldMiddleView != null)
				oldMiddleView.findViewById(R.id.barView).setBackgroundResource(currentType.getDrawableTransparentBarId());

			middleView.findViewById(R.id.barView).setBackgroundResource(currentType.getDrawableBarId());
			updateHeaderView();

			for(ChartFragment.SelectedDataChangedListener listener : listeners) {
				listener.onSelectedDataChanged();
			}

		}

	}

	public void updateHeaderView() {

		ListAdapter listAdapter = getAdapter();
		int middlePosition = getMiddlePosition();


		// Guards against -1 and positions beyond the adapter's count; a null adapter would fail
		// here.
		boolean canUpdateHeader = middlePosition >= 0 && middlePosition < listAdapter.getCount();

		if(canUpdateHeader){
			ActivityData middleData = (ActivityData)getAdapter().getItem(getMiddlePosition());
			try {
				Date date = middleData.getActivityDateObject();
				headerView.setText(simpleDateFormat.format(date));
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	private void findMiddleView() {

		// A middle view scrolled out of the visible range is dropped first, so initMiddleView
		// rescans all children.
		confirmMiddleViewStillVisible();

		int middlePoint = getWidth() / 2;

		if(middleView == null) {
			initMiddleView();
		} else {

			// A middle view whose right edge is left of center means the new middle lies to its
			// right, so the scan moves forward.
			if(middleView.getRight() < middlePoint) {
				checkForNewMiddle(true);
			} else if(middleView.getLeft() > middlePoint) {
				checkForNewMiddle(false);
			}
			
		}
	}

	private void initMiddleView() {

		for(int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);

			if(isInMiddle(view)) {
				middleView = view;
				break;
			}
		}
	}

	private boolean isInMiddle(View view) {

		int middlePoint = getWidth() / 2;

		// Strict comparisons: a child whose edge lies exactly on the center is not taken as the
		// middle.
		return view.getLeft() < middlePoint && view.getRight() > middlePoint;

	}

	private void checkForNewMiddle(boolean toRight) {

		int position = ((ChartArrayAdapter.Holder) middleView.getTag()).getPosition();

		// The scan starts at the old middle's child index and stops at either end of the children;
		// if no child spans the center, middleView stays unchanged.
		int i = position - mLeftViewAdapterIndex;

		while( i >= 0 && i < getChildCount()) {

			View view = getChildAt(i);

			if(isInMiddle(view)) {
				middleView = view;
				break;
			}

			if(toRight)
				i++;
			else
				i--;
		}

	}

	private void confirmMiddleViewStillVisible() {

		if(middleView != null){
			int middlePosition = getMiddlePosition();

			// Adapter positions outside the visible range mean the view was recycled or scrolled
			// away.
			if(middlePosition < mLeftViewAdapterIndex || middlePosition > mRightViewAdapterIndex)
				middleView = null;
		}
	}
	
	public void snapToMiddle() {
		shouldSnap = false;
		if(middleView != null) {

			// For a middle view at left 500, width 100, in a 1000-wide list: center 550, target
			// 50.
			int distanceToViewCenter = middleView.getLeft() + middleView.getWidth() / 2;
			int target = distanceToViewCenter - getWidth() / 2;
			scrollTo(target);
		}
	}


	public void refreshViews(){

		// Clearing middleView makes the next layout search the rebound children afresh.
		middleView = null;

		View[] array = new View[getChildCount()];

		for(int i = 0;i < getChildCount();i++){
			// Each visible child is rebound to its adapter position, with the old child offered as
			// the convert view, and replaced at the same index.
			array[i] = mAdapter.getView(mLeftViewAdapterIndex + i, getChildAt(i), this);
			removeViewInLayout(getChildAt(i));
			addAndMeasureChild(array[i], i);
		}

		requestLayout();
	}

}
