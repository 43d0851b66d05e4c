/*
 * Draws a circular progress ring: a filled arc clockwise from the top over currentDegrees, the
 * unfilled remainder with a drop shadow, and white separator lines at the start and end of the
 * filled arc. The view is square, sized to the smaller of the two spec sizes, and the ring
 * diameter leaves room for the shadow. onSizeChanged derives the stroke width and ring bounds from
 * that size, and setDegreesFilled triggers a redraw.
 */
package com.briratec.app.android.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.briratec.app.android.R;

@SuppressLint("NewApi")
public class RingCounterView extends View {

    /**
     * Shadow padding is radius plus absolute offset: 0.5 + 1 = 1.5 px.
     */
    private final float SHADOW_RADIUS = 0.5f;
	private final float SHADOW_OFFSET = -1f;

	private int diameter;
	private int currentDegrees = 90;

	private final RectF ringRectF;

	private final Paint filledRingPaint;
	private final Paint unfilledRingPaint;
	private final Paint backgroundColor;

	public RingCounterView(Context context, AttributeSet attrs) {

		super(context, attrs);

		filledRingPaint = new Paint();

		filledRingPaint.setStyle(Paint.Style.STROKE);
		filledRingPaint.setAntiAlias(true);

		unfilledRingPaint = new Paint();

		unfilledRingPaint.setColor(getResources().getColor(R.color.unfilled_ring_color));
		unfilledRingPaint.setStyle(Paint.Style.STROKE);
		unfilledRingPaint.setAntiAlias(true);

		// The shadow layer set below needs a software layer to be drawn on stroked arcs under
		// hardware acceleration.
		if(Build.VERSION.SDK_INT >= 11 && !"actiiv".equals("acerRedesign")) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, unfilledRingPaint);
		}

		unfilledRingPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_OFFSET, SHADOW_OFFSET, getResources().getColor(R.color.shadow));

		ringRectF = new RectF(0f, 0f, 0f, 0f);

		backgroundColor = new Paint();
		backgroundColor.setColor(Color.rgb(255, 255, 255));
		backgroundColor.setAntiAlias(true);

		invalidate();
	}

	/**
	 * 
	 * @param degrees 
	 * value from 0 to 360
	 */
	public void setDegreesFilled(int degrees) {

		// Equal values skip the redraw; values of 360 or more are capped at 360, while negative
		// values pass through.
		if(degrees != currentDegrees) {

			if (degrees < 360)
				currentDegrees = degrees;
			else
				currentDegrees = 360;

			invalidate();
		}
	}

	public void setColor(int r, int g, int b) {
		filledRingPaint.setColor(Color.rgb(r, g, b));
	}

	public void setColor(int color) {
		filledRingPaint.setColor(color);
	}

	public void setUnfilledRingColor(int color) {
		unfilledRingPaint.setColor(color);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Spec sizes are used whatever the measure mode.
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		int measuredDimension = Math.min(desiredWidth, desiredHeight);

		float padding = getShadowPadding();

		// For a 200 px spec, diameter is (int)(200 - 1.5) = 198.
		diameter = (int) (measuredDimension - padding);

		this.setMeasuredDimension(measuredDimension, measuredDimension);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Stroke is 6.6% of height: for height 200, 13.2 px, giving ring bounds from 8.1 to 191.4;
		// the shadow padding is only added at top and left.
		float strokeWidth = getHeight() * 0.066f;

		float padding = getShadowPadding();

		ringRectF.left = strokeWidth / 2 + padding;
		ringRectF.top = strokeWidth / 2 + padding;
		ringRectF.bottom = diameter - strokeWidth / 2;
		ringRectF.right = diameter - strokeWidth / 2;
		
		unfilledRingPaint.setStrokeWidth(strokeWidth);
		filledRingPaint.setStrokeWidth(strokeWidth);

		backgroundColor.setStrokeWidth(strokeWidth / 3f);
	}

	@Override
	public void onDraw(Canvas canvas) {

		// filled part of the ring, starting from the top
		canvas.drawArc(ringRectF, 270, currentDegrees, false, filledRingPaint);

		// unfilled remainder of the ring
		canvas.drawArc(ringRectF, 270 + currentDegrees, 360 - currentDegrees, false, unfilledRingPaint);

		// separator line at the start of the ring (top)
		int startX, endX, startY, endY;
		// The start separator is a vertical line at the horizontal center, from the top of the
		// ring down by one stroke width.
		float topX = getWidth() / 2;
		float topY = getHeight() / 2 - diameter / 2;
		float bottomX = getWidth() / 2;
		float bottomY = getHeight() / 2 - diameter / 2;
		canvas.drawLine(topX, topY, bottomX, bottomY + filledRingPaint.getStrokeWidth(), backgroundColor);

		// angle measured from the top of the ring
		double radians = Math.toRadians(currentDegrees - 90);

		// offsets of the outer and inner ring edge from the center
		endX = (int) (diameter * Math.cos(radians) / 2);
		// End point is on the ring edge at the fill angle; the start moves one stroke width back
		// toward the center. At 90 degrees the angle is 0, so endX is diameter/2 and startX is
		// endX minus the stroke.
		startX = (int) (endX - filledRingPaint.getStrokeWidth() * Math.cos(radians));

		endY = (int) (diameter * Math.sin(radians) / 2);
		startY = (int) (endY - filledRingPaint.getStrokeWidth() * Math.sin(radians));

		// separator line at the end of the filled arc
		canvas.drawLine(getWidth() / 2 + startX, getHeight() / 2 + startY, getWidth() / 2 + endX, getHeight() / 2 + endY, backgroundColor);
	}

	private float getShadowPadding() {
		return SHADOW_RADIUS + Math.abs(SHADOW_OFFSET);
	}

	/**
	 * Shadow radius and offsets become zero, but getShadowPadding still subtracts 1.5 px from the
	 * diameter.
	 */
	protected void removeShadow() {
		unfilledRingPaint.setShadowLayer(0f, 0f, 0f, getResources().getColor(R.color.shadow));
	}

	protected int getDiameter() {
		return diameter;
	}

	protected float getStrokeWidth() {
		return unfilledRingPaint.getStrokeWidth();
	}
}
