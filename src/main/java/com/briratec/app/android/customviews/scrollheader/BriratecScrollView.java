/*
 * Hosts a single BriratecScrollContentViewGroup child and passes every vertical scroll offset to
 * it, so the child can move its header as the user scrolls. onFinishInflate checks the child type
 * and caches it, and onScrollChanged then calls the child's onScroll with the new top offset.
 * Because the cached child is set only after inflation, scroll callbacks rely on this view having
 * been inflated from layout.
 */
package com.briratec.app.android.customviews.scrollheader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Forwards every vertical scroll offset to its single BriratecScrollContentViewGroup child, which
 * repositions its header.
 */
public class BriratecScrollView extends ScrollView {

    private BriratecScrollContentViewGroup child;

    public BriratecScrollView (
            Context context
    ) {

        super(   context   );
        build(   context   );

    }


    public BriratecScrollView (
            Context context,
            AttributeSet attrs
    ) {

        super(   context,   attrs   );
        build(   context   );
    }

    public BriratecScrollView (
            Context context,
            AttributeSet attrs,
            int defStyle
    ) {

        super(   context,   attrs,   defStyle   );
        build(   context   );

    }


    private void build (
            Context context
    ) {

        // Over-scroll is disabled, so the platform does not overscroll past the top or bottom
        // edge.
        this.setOverScrollMode( View.OVER_SCROLL_NEVER);

    }

    @Override protected void onFinishInflate ()                 {
        
        super.onFinishInflate();

        // Fails fast at inflation unless the first child is the content view group; any later
        // children are not checked.
        if (   ( this.getChildCount() < 1 )
                ||
                (   !( this.getChildAt(0) instanceof BriratecScrollContentViewGroup ) )
                )
            throw new IllegalArgumentException( "Must have BriratecScrollContentViewGroup as child of BriratecScrollView" );


        this.child = (BriratecScrollContentViewGroup) this.getChildAt(0);

    }


    @Override protected void onScrollChanged (
            int l,
            int t,
            int oldl,
            int oldt
    ) {

        super.onScrollChanged(   l,   t,   oldl,   oldt   );
        // Only the new vertical offset t is forwarded; the horizontal offset and the previous
        // values are not used by the child.
        child.onScroll(t);

    }

}
