package com.briratec.app.android.customviews.scrollheader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps a header child pinned near the top of the visible area of its BriratecScrollView parent
 * while the content child scrolls under it. All header offsets are in this view's scroll
 * coordinates.
 */
public class BriratecScrollContentViewGroup extends ViewGroup {

    private int headerHeight;
    private int headerBottom;

    private View headerView;
    private View contentView;

    private int         prevScrollY;
    private boolean     canAppear   = false;

    /**
     * Pixels the user must scroll past the header height before the header may slide back into
     * view.
     */
    private final int   SCROLLBACK_NEEDED   = 100;

    public BriratecScrollContentViewGroup (
            Context context
    ) {
        super(context);
    }


    public BriratecScrollContentViewGroup (
            Context     context,
            AttributeSet attrs
    ) {
        super(context, attrs);
    }


    public BriratecScrollContentViewGroup (
            Context     context,
            AttributeSet    attrs,
            int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
    }


    @Override protected void onFinishInflate ()                 {

        super.onFinishInflate();

        // A null parent is let through, so the check only applies once this view is attached to a
        // parent.
        if (   ( getParent() != null )
                && ( !(getParent() instanceof BriratecScrollView) )
                ) {

            throw new IllegalStateException("BriratecScrollView must be the parent of BriratecScrollContentViewGroup");

        }

        int childCount = this.getChildCount();

        switch (childCount) {

            // With one child there is no header and headerHeight stays 0 after measuring.
            case 1:
                this.contentView = this.getChildAt(0);
                break;

            // Child 0 is the content and child 1 the header, so the header is drawn after the
            // content and sits on top of it.
            case 2:
                this.headerView = this.getChildAt(1);
                this.contentView = this.getChildAt(0);
                break;

            default:
                throw new RuntimeException("BriratecScrollContentViewGroup must have 1 or 2 children");

        }

        this.requestLayout();
    }


    /**
     * Content always starts below a full header height. The header is placed so that its bottom
     * edge is at headerBottom.
     */
    @Override protected void onLayout (
            boolean changed,
            int l,
            int t,
            int r,
            int b
    ) {

        if ( contentView != null )
            contentView.layout( 0,  headerHeight,  r - l,  headerHeight + contentView.getMeasuredHeight() );

        if ( headerView != null )
            headerView.layout( 0,  headerBottom - headerHeight,  r - l,  headerBottom );
    }


    @Override protected void onMeasure (
            int widthMeasureSpec,
            int heightMeasureSpec
    ) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Kept so that a change in header height can be detected after measuring.
        int oldHeaderHeight = headerHeight;

        //Call measure on the content view to get it's height
        contentView.measure( widthMeasureSpec,  MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED) );

        if (   ( headerView != null )
                && ( headerView.getVisibility() == View.VISIBLE )
                ) {

            headerView.measure( widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED) );
            headerHeight = headerView.getMeasuredHeight();

        }
        else {

            //If we don't have a header set it's height to 0
            headerHeight = 0;

        }

        // Example: content 900 and header 120 give a measured height of 1020.
        int height = contentView.getMeasuredHeight() + headerHeight;

        //Measured dimension
        setMeasuredDimension(widthSize, height);

        // When the header height changes, headerBottom and the scroll offset are adjusted so the
        // content does not jump.
        if (   (oldHeaderHeight != headerHeight) //The height of the header has changed
                ) {

            int change = headerHeight - oldHeaderHeight;

            //Set header bottom according to the expected position
            // as long as the header is below the scrollY position
            // otherwise just place it around the headerHeight
            if ( headerBottom <= prevScrollY ) {

                // The header was scrolled fully out of view, so it goes back to its resting
                // position at the top of the content.
                headerBottom = headerHeight;

            }
            else if ( change > 0 ) { //Header grew - so increase the resulting header bottom accordingly

                headerBottom += headerHeight - oldHeaderHeight + change;

            }
            else { //Header shrank - so decrease the resulting header bottom accordingly

                // Keeps the header top from falling below the top of the visible area after the
                // header shrinks.
                if ( headerBottom > prevScrollY+headerHeight )
                    headerBottom = prevScrollY+headerHeight;

            }

            // Content moves down by the change, so scrolling by the same amount keeps the same
            // content in view. Example: header 100 to 140 at scroll 300 scrolls to 340.
            scrollTo(prevScrollY + change);

        }

    }


    /**
     * Calls onLayout directly so the header is repositioned on every scroll step without waiting
     * for a full layout pass.
     */
    @SuppressLint("WrongCall")
    public void onScroll (
            int yPosition
    ) {

        prevScrollY = yPosition;
        calculateHeaderBottom(yPosition);
        onLayout(true, this.getLeft(), this.getTop(), this.getRight(), this.getBottom());

    }


    /**
     * Throws ClassCastException if the parent is not a BriratecScrollView.
     */
    private void scrollTo (
            int position
    ) {

        ( (BriratecScrollView) this.getParent()).scrollTo(0, position);

    }


    /**
     * The header may follow the scroll back down only after canAppear is set. That happens once
     * the scroll passes headerHeight + SCROLLBACK_NEEDED, for example past 220 with a 120 px
     * header.
     */
    private void calculateHeaderBottom (
            int yPosition
    ) {

        if (   ( yPosition > headerHeight)
                && ( canAppear )
                )
            headerBottom = calculateBottomForHeader(yPosition);
        // Caps the header so its top never goes below the visible top. Reaching the cap clears
        // canAppear until the user scrolls far enough again.
        if ( headerBottom > headerHeight+yPosition ) {

            headerBottom = headerHeight+yPosition;
            canAppear = false;

        }
        if ( yPosition > headerHeight+SCROLLBACK_NEEDED )
            canAppear = true;

    }


    /**
     * Example: header 100 at scroll 400 gives 200 - 100 = 100. Deeper scrolling lowers the result.
     */
    private int calculateBottomForHeader (
            int yPosition
    ) {

        return headerHeight*2-yPosition/4;

    }


    @SuppressWarnings("unused") private boolean shouldShow (
    ) {

        int bottom = calculateBottomForHeader(prevScrollY);
        return (   ( bottom >0 )
                && ( prevScrollY < headerHeight + SCROLLBACK_NEEDED )
                );

    }


    /**
     * Layout is requested as well as a redraw, so onMeasure runs again and picks up any header
     * size or visibility change.
     */
    public void requestRefresh (
    ) {

        this.invalidate();
        this.requestLayout();

    }


    /**
     * Needs the two-child layout, because headerView is null when there is only one child.
     */
    public void setHeaderViewVisibility (
            int visibility
    ) {

        headerView.setVisibility(visibility);
        requestRefresh();

    }

    public void onResume (
    ) {

    }
}
