/*
 * Popup menu offering DAY and WEEK options, each with a clickable row and a check-mark view. The
 * selected option is the one whose check view is VISIBLE; setChecked shows one check and hides the
 * rest. The popup has a transparent background and sizes itself to its content, measuring again
 * whenever an option row's visibility changes. A click listener fires only when the click changes
 * the checked option.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.briratec.app.android.R;

public class ChartPopupMenu extends PopupWindow {

    public ChartPopupMenu(Context context){
        super(context);
        // A ColorDrawable with color 0 is fully transparent.
        setBackgroundDrawable(new ColorDrawable(0));
        View contentView = View.inflate(context, R.layout.chart_menu_layout, null);
        setContentView(contentView);
        remeasure();
    }

    public void setOnOptionClicked(final Option option, final OptionClickListener listener){
        getContentView().findViewById(option.getOptionId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already checked option does nothing.
                if(setChecked(option.getCheckId()))
                    listener.onOptionClicked();
            }
        });
    }

    /**
     * Returns false only when the matching check was already visible; a checkId matching no option
     * hides every check and returns true.
     */
    public boolean setChecked(int checkId){

        boolean changed = true;

        for(Option option : Option.values()){
            if(option.getCheckId() == checkId) {

                View optionToCheck = getContentView().findViewById(option.getCheckId());

                if(optionToCheck.getVisibility() == View.VISIBLE)
                    changed = false;
                else
                    optionToCheck.setVisibility(View.VISIBLE);
            } else
                getContentView().findViewById(option.getCheckId()).setVisibility(View.INVISIBLE);
        }

        return changed;
    }

    public boolean setOptionVisible(Option option, int visibility){

        View optionView = getContentView().findViewById(option.getOptionId());

        boolean changed;

        if(optionView.getVisibility() != visibility) {
            getContentView().findViewById(option.getOptionId()).setVisibility(visibility);
            // Showing or hiding a row changes the content size, so the popup width and height are
            // recalculated.
            remeasure();
            changed = true;
        } else {
            changed = false;
        }

        return changed;

    }

    private void remeasure(){

        View view = getContentView();
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.setWidth(view.getMeasuredWidth());
        this.setHeight(view.getMeasuredHeight());

    }

    /**
     * Returns the first option in declaration order with a visible check, or null when none is
     * checked.
     */
    public Option getSelectedOption(){

        for(Option option : Option.values()){

            View checkedView = getContentView().findViewById(option.getCheckId());

            if(checkedView.getVisibility() == View.VISIBLE)
                return option;
        }

        return null;
    }

    /**
     * optionId is the clickable row view, checkId its check-mark view.
     */
    public static enum Option {
        DAY(R.id.day, R.id.check_day),
        WEEK(R.id.week, R.id.check_week);

        final int optionId;
        final int checkId;

        Option(int optionId, int checkId){
           this.optionId = optionId;
           this.checkId = checkId;
        }

        public int getOptionId(){
            return optionId;
        }

        public int getCheckId(){
            return checkId;
        }
    }

    public static interface OptionClickListener {
        public void onOptionClicked();
    }

}
