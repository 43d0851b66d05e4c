/*
 * Draws a half-width chat tile: a title text view in the top-left padded corner, and a chat bubble
 * drawable with the count of new messages centered inside it. The bubble's bounds and the count's
 * text size are recomputed from the current view size on every draw. setNewMessagesAmount changes
 * only the string and asks for a redraw.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.ScaleUtil;

public class ChatTile extends Tile {

    private TextView chatTextView;
    /**
     * Shows "0" until setNewMessagesAmount is first called.
     */
    private String newMessagesAmountString = "0";
    private Paint newMessagesAmountPaint;
    private Drawable chatBubbleDrawable;
    private final Rect rect = new Rect();

    public ChatTile(Context context, AttributeSet attbs) {
        super(context, attbs, Tile.Size.HALF_WIDTH);
        initViews(context);
    }

    private void initViews(Context context) {
        Typeface font = TypefaceTextView.getTypefaceFromName(context, TypefaceTextView.Font.OPEN_SANS_LIGHT.getName());

        chatTextView = new TextView(context);
        chatTextView.setTypeface(font);
        chatTextView.setText(R.string.CHAT_TITLE);
        chatTextView.setTextSize(24);
        chatTextView.setTextColor(getResources().getColor(android.R.color.black));
        addView(chatTextView);

        newMessagesAmountPaint = new Paint();
        newMessagesAmountPaint.setTypeface(font);
        newMessagesAmountPaint.setColor(getResources().getColor(R.color.blue));
        newMessagesAmountPaint.setAntiAlias(true);

        chatBubbleDrawable = getResources().getDrawable(R.drawable.chat_bubble);
    }

    @Override
    public void setNewMessagesAmount(int newMessagesAmount) {
        // Zero or negative counts become an empty string, so the bubble is drawn with no number in
        // it.
        newMessagesAmountString = newMessagesAmount > 0 ? String.valueOf(newMessagesAmount) : "";

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        chatTextView.measure(widthMeasureSpec, Math.min(chatTextView.getHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The title is placed at its measured size, anchored at the left and top padding.
        chatTextView.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + chatTextView.getMeasuredWidth(), getPaddingTop() + chatTextView.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bubble's position and size are derived from the current width and height through
        // ScaleUtil, so they follow the tile's size.
        int left = ScaleUtil.getScaledDimension(getWidth(), 300, 45);
        int top = ScaleUtil.getScaledDimension(getHeight(), 300, 75);
        int width = ScaleUtil.getScaledDimension(getWidth(), 300, 208);
        int height = ScaleUtil.getScaledDimension(getHeight(), 300, 182);

        chatBubbleDrawable.setBounds(
                left,
                top,
                left + width,
                top + height
        );

        chatBubbleDrawable.draw(canvas);

        // The count's text size is 69/300 of the tile height, e.g. 300 px → 69 px, 150 px → 34 px.
        newMessagesAmountPaint.setTextSize((int) (getHeight() * (69f / 300)));
        newMessagesAmountPaint.getTextBounds(newMessagesAmountString, 0, newMessagesAmountString.length(), rect);

        float x = newMessagesAmountPaint.measureText(newMessagesAmountString);
        float y = rect.height();

        // The count is centered on the bubble area above this bottom strip. The baseline is the
        // middle of (height − tailHeight) plus half the text bounds height, and x is the bubble
        // center minus half the measured text width.
        int tailHeight = ScaleUtil.getScaledDimension(getHeight(), 300, 26);

        canvas.drawText(
                newMessagesAmountString,
                left + width/2 - x/2,
                top + (height - tailHeight)/2 + y/2,
                newMessagesAmountPaint
        );
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHAT_THREADS;
    }
}
