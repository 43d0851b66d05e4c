package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;

import java.util.ArrayList;

/**
 * DoubleLeaderboardTile class
 */
public class DoubleLeaderboardTile extends DoubleTile {

    /**
     * The rank starts as 1st and is replaced once the current user is found in the friend list.
     */
    public DoubleLeaderboardTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.leader_frame));
        setRightIcon(R.drawable.ic_tile_trophy); // TODO: get trophy icon

        TextView tileType = (TextView)getTileInfoText().findViewById(R.id.tile_type_text);
        tileType.setText(getResources().getString(R.string.leaderboard_capital));

        setRankString(1);
        //Get latest friend information at start.
        updateFriends(SocialManager.getInstance(getContext()).getAllFriends());
    }

    /* (non-Javadoc)
     * @see com.briratec.app.tiles.DraggableTileView#updateFriends(java.util.ArrayList)
     */
    @Override
    public void updateFriends(ArrayList<User> friendsArrayList) {
        //See if there are friends for this user
        User you = null; //your user model
        // myLeader ends as the entry just before the current user, or null if the user is first or
        // absent.
        User myLeader = null; //person ranked above you
        int[] friendSteps;
        // A null list leaves the rank as it was.
        if (friendsArrayList != null) {
            friendSteps = new int[friendsArrayList.size()];
            SocialManager socialManager = SocialManager.getInstance(getContext());
            //Find the current user's position in the list to set the rank
            for (int i = 0; i < friendsArrayList.size(); i++) {
                // List order is taken as rank order, so index i is rank i + 1. Users match by
                // Briratec user id. With no current user nothing matches, and if the id appears
                // twice the last match sets the rank.
                User person = friendsArrayList.get(i);
                if (socialManager.getCurrentUser()!= null
                        && person.getBriratecUserId() == socialManager.getCurrentUser().getBriratecUserId()) {
                    you = friendsArrayList.get(i);
                    setRankString(i + 1);
                    friendSteps[i] = you.getSteps();
                    if (i - 1 >= 0) {
                        if (myLeader != null) {
                            myLeader.getBriratecUserId();
                        }
                        myLeader = friendsArrayList.get(i-1);
                    }
                    Log.v("INFO", "Leaderboard Tile Me " + person.getFirstName() + ":" + person.getSteps());
                } else {
                    Log.v("INFO", "Leaderboard Tile Updated " + person.getFirstName() + ":" + person.getSteps());
                    friendSteps[i] = person.getSteps();
                }
            }
        }
        invalidate();
    }

    /**
     * Set string that displays user's rank in friends
     * @param rank
     */
    private void setRankString(int rank) {
        //Display ranking as 1st, 2nd, etc.

        String sRank = String.valueOf(rank);
        TextView rankText = (TextView)findViewById(R.id.main_text);
        //11, 12 and 13 take the generic suffix
        boolean teen = sRank.endsWith("11") || sRank.endsWith("12") || sRank.endsWith("13");
        // Examples: 21 and 101 use rank_1, 111 uses rank_other, 22 uses rank_2. Each resource is
        // formatted with the number itself.
        if(!teen && sRank.endsWith("1")) {
            sRank = String.format(getResources().getString(R.string.rank_1), rank);
        } else if(!teen && sRank.endsWith("2")) {
            sRank = String.format(getResources().getString(R.string.rank_2), rank);
        } else if(!teen && sRank.endsWith("3")) {
            sRank = String.format(getResources().getString(R.string.rank_3), rank);
        } else {
            sRank = String.format(getResources().getString(R.string.rank_other), rank);
        }
        // Final text is the ranked number, a space, then the "place" string.
        rankText.setText(String.format("%s %s",  sRank, getResources().getString(R.string.place)));
        rankText.setContentDescription(getResources().getString(R.string.leaderboard_main_cont_desc));
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.LEADERBOARD;
    }

    /* (non-Javadoc)
     * @see com.briratec.app.tiles.DraggableTileView#setNewMessagesAmount(int)
     */
    @Override
    public void setNewMessagesAmount(int newMessages) {
        //Leaderboard tile doesn't display unread messages.
    }

}
