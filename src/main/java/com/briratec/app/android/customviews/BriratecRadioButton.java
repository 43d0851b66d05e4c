/*
 * Draws a radio button by hand: a checked or unchecked icon sized from the view height, then the
 * label text in a font loaded from assets. The constructor reads the text color and typeface
 * attributes, loads both icons, and keeps the left padding and compound drawable padding. onDraw
 * picks the icon by checked state, centers icon and text vertically and does not call the base
 * drawing.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RadioButton;

import com.briratec.app.android.R;
import com.briratec.app.util.ScaleUtil;

public class BriratecRadioButton extends RadioButton{

	private static final String TAG = "BriratecRadioButton";
	private final Rect rect = new Rect();
	
	private final Paint textPaint;
	
	private final Drawable buttonDrawableChecked; 
	private final Drawable buttonDrawableNotChecked;
	
	private String text;

	private int left_padding_px; 
	private int drawable_padding_px;
 
	public BriratecRadioButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		
		int[] attrsArrays = new int[] {
			android.R.attr.textColor,   	// index 0
			R.attr.typeface,   // index 1
		};
		
		// Indices 0 and 1 passed to the TypedArray getters follow the order of attrsArrays.
		TypedArray ta = context.obtainStyledAttributes(attrs, attrsArrays, 0, 0);
		
		textPaint = new Paint();
		textPaint.setTextSize(getTextSize());
		
		try {
			textPaint.setColor(ta.getColor(0, context.getResources().getColor(R.color.black)));
			
			text = getText().toString(); 
		
			// When the typeface attribute is absent, getText returns null and toString throws; the
			// catch below logs it, and anti-aliasing is then left unset.
			String typeface = ta.getText(1).toString();
			  
			textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", typeface)));
			textPaint.setAntiAlias(true);
			
		} catch(NullPointerException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			ta.recycle();
		}
		
		buttonDrawableChecked = getResources().getDrawable(R.drawable.checked_icon);
		buttonDrawableNotChecked = getResources().getDrawable(R.drawable.not_checked_icon);
		
		left_padding_px = getPaddingLeft();
		drawable_padding_px = getCompoundDrawablePadding();
	} 
	
	@Override
	protected void onDraw(@NonNull Canvas canvas) {

		// Text is re-read on each draw so that label changes made after construction are shown.
		text = getText().toString();
		textPaint.getTextBounds(text, 0, text.length(), rect);
		
		int height =  getMeasuredHeight();
		
		Drawable buttonDrawable;
		if(isChecked())
			buttonDrawable = buttonDrawableChecked;
		else
			buttonDrawable = buttonDrawableNotChecked;
		
		int desiredHeight =  ScaleUtil.getScaledDimension(height, 21, 12f);
		
		// Icon is a square of side desiredHeight, centered vertically; for height 48 and
		// desiredHeight 20 it spans top 14 to bottom 34, starting at the left padding.
		buttonDrawable.setBounds(left_padding_px, height/2 - desiredHeight/2, left_padding_px + desiredHeight, height/2 - desiredHeight/2
				+ desiredHeight);
		
		buttonDrawable.draw(canvas);
		
		// Text starts after the icon plus the drawable padding; the baseline sits half the
		// text-bounds height below the vertical center.
		canvas.drawText(text, left_padding_px + desiredHeight + drawable_padding_px, height/2 + rect.height()/2, textPaint);
		
	
	}

	
}
