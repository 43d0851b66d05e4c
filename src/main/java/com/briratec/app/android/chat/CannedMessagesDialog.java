/*
 * Builds a full-screen translucent dialog holding a centred vertical panel: a header row with a
 * title and a close button, then rows of tappable messages added by the caller. The constructor
 * lays out the whole panel at once from the screen size it is given, so setHeaderText and
 * addCannedMessage can be called right after construction. Each addCannedMessage call appends a
 * row below the header, optionally followed by a thin separator, and returns the row so the caller
 * can attach its own click handling.
 */
package com.briratec.app.android.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.ScaleUtil;

class CannedMessagesDialog extends Dialog {

    /**
     * Vertical LinearLayout panel that receives the header and then every message row, in call
     * order.
     */
    private ViewGroup containerView;
    private TypefaceTextView headerText;

    /**
     * Defaults only; build always overwrites textSize and messageHeight before any row can be
     * added.
     */
    private float textSize = 18f;
    private int messageHeight = 36;

    /**
     * Side margin in raw pixels for message rows and separators, not scaled with the screen.
     */
    private final int MARGIN = 6;

    public CannedMessagesDialog(Context context, int screenWidth, int screenHeight) {
        // The translucent, title-less theme lets the RelativeLayout root fill the window with the
        // panel centred inside it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        build(screenWidth, screenHeight);
    }

    private void build(int screenWidth, int screenHeight) {
        ViewGroup view = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        setExactDimensions(view, screenWidth, screenHeight);
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setExactDimensions(ViewGroup view, int screenWidth, int screenHeight) {
        // Sizes are given in a 641 by 1135 reference space; each call hands
        // ScaleUtil.getScaledDimension the real screen size, the reference size and the design
        // size, here a 585 by 800 panel.
        int referenceWidth = 641;
        int referenceHeight = 1135;
        int scaledWidth = ScaleUtil.getScaledDimension(screenWidth, referenceWidth, 585);
        int scaledHeight = ScaleUtil.getScaledDimension(screenHeight, referenceHeight, 800);

        containerView = new LinearLayout(getContext());
        ((LinearLayout)containerView).setOrientation(LinearLayout.VERTICAL);
        containerView.setBackgroundResource(R.drawable.chat_menu);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // setMargins works in pixels, so this 15 offset and the header margins below do not follow
        // the scaling.
        params.setMargins(15, 0, 0, 0);
        containerView.setLayoutParams(params);

        view.addView(containerView);

        RelativeLayout headerView = new RelativeLayout(getContext());
        // Header height is 108 reference units; reusing scaledHeight is harmless because the
        // panel's params already hold their own copy of the earlier value.
        scaledHeight = ScaleUtil.getScaledDimension(screenHeight, referenceHeight, 108);
        LinearLayout.LayoutParams paramsTop = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaledHeight);
        headerView.setLayoutParams(paramsTop);

        containerView.addView(headerView);

        headerText = new TypefaceTextView(getContext(), null);
        headerText.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());
        // setTextSize with a bare float is in scaled pixels (sp), unlike the pixel margins.
        headerText.setTextSize(28);
        headerText.setTextColor(getContext().getResources().getColor(android.R.color.white));
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        headerParams.setMargins(30, 0, 0, 0);
        headerText.setLayoutParams(headerParams);
        headerView.addView(headerText);

        ImageView closeView = new ImageView(getContext());
        closeView.setImageResource(R.drawable.chat_menu_close_button);
        scaledWidth = ScaleUtil.getScaledDimension(screenWidth, referenceWidth, 56);
        scaledHeight = ScaleUtil.getScaledDimension(screenHeight, referenceHeight, 56);
        headerParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        headerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        headerParams.setMargins(0, 0, 40, 0);
        closeView.setLayoutParams(headerParams);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        headerView.addView(closeView);

        // Row text size and height are fixed here, once the header exists; each row is 113
        // reference units tall.
        textSize = 16f;
        messageHeight = ScaleUtil.getScaledDimension(screenHeight, referenceHeight, 113);
    }

    public void setHeaderText(String text) {
        headerText.setText(text);
    }

    /**
     * Rows stack under the header in call order; pass addLine false for the last row to avoid a
     * trailing separator. The returned view has no listener until the caller sets one.
     */
    public View addCannedMessage(String message, boolean addLine) {
        TypefaceTextView textView = new TypefaceTextView(getContext(), null);
        textView.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());
        textView.setTextSize(textSize);
        textView.setTextColor(getContext().getResources().getColor(android.R.color.black));
        textView.setGravity(Gravity.CENTER);
        textView.setText(message);
        textView.setBackgroundResource(R.drawable.option_background_selector);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, messageHeight);
        params.setMargins(MARGIN, 0, MARGIN, 0);
        textView.setLayoutParams(params);
        containerView.addView(textView);
        if (addLine) {
            addLine();
        }
        return textView;
    }

    /**
     * Two-pixel black separator with the same side margins as the rows.
     */
    private void addLine() {
        ImageView lineView = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        params.setMargins(MARGIN, 0, MARGIN, 0);
        lineView.setLayoutParams(params);
        lineView.setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
        containerView.addView(lineView);
    }
}
