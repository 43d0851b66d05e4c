/*
 * Shows the unread chat message count on a blue double-width tile whose title and icon are fixed
 * in the constructor; tapping it opens the chat threads.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;

/**
 * Double-width chat tile (acerRedesign flavor): the count of unread messages over the chat title.
 */
public class DoubleChatTile extends DoubleTile {

    public DoubleChatTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixes the saved tile type, colour, icon and title once, since this tile never changes
        // category.
        currentTileType = DraggableTileView.TileSaveType.TILE_CONTENT_CHAT;
        setBackgroundColor(getResources().getColor(R.color.blue));
        setRightIcon(R.drawable.chat_bubble);

        TextView tileType = (TextView) getTileInfoText().findViewById(R.id.tile_type_text);
        tileType.setText(R.string.CHAT_TITLE);
        // Starts at 0 so the main text is filled before any count arrives.
        setNewMessagesAmount(0);
    }

    @Override
    public void setNewMessagesAmount(int newMessagesAmount) {
        // Negative counts show as 0.
        TextView amount = (TextView) getTileInfoText().findViewById(R.id.main_text);
        amount.setText(String.valueOf(Math.max(newMessagesAmount, 0)));
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHAT_THREADS;
    }
}
