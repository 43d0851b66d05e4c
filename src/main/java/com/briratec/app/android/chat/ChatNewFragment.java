/*
 * Builds the pick-a-friend list behind the new-chat screen. onActivityCreated wraps the names list
 * in an ArrayAdapter and calls loadFriends. loadFriends refills the friends and names lists in
 * step from SocialManager. A tap reads the friend at the tapped position and hands that id to
 * BriratecMainActivity, which opens the conversation fragment.
 */
package com.briratec.app.android.chat;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;

import java.util.ArrayList;

/**
 * Lists the friends by name; picking one opens the conversation with that friend.
 */
public class ChatNewFragment extends ListFragment {

    public static final String FRAGMENT_TAG = "fragment_CHAT_NEW";

    /**
     * Parallel to names: entry i of names labels friends.get(i). onListItemClick depends on this,
     * since it uses the list position to index friends.
     */
    private final ArrayList<User> friends = new ArrayList<User>();
    private final ArrayList<String> names = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.chat_no_friends));
        // The adapter holds the names list itself, so loadFriends refills that same list and only
        // notifies, with no new adapter.
        mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.chat_new_entry, names);
        setListAdapter(mAdapter);
        loadFriends();
    }

    /**
     * The leaderboard's users that are also in the friends list; the conversation needs the
     * friend record.
     */
    public void loadFriends() {
        // Before onActivityCreated there is no adapter yet. Nothing is lost, since
        // onActivityCreated calls loadFriends itself.
        if (mAdapter == null) {
            return;
        }
        SocialManager socialManager = SocialManager.getInstance(getActivity());
        // Both lists are cleared and filled together so they always have the same length.
        friends.clear();
        names.clear();
        for (User user : socialManager.getAllFriends()) {
            // Each entry is looked up again by id. One that getFriend does not return goes into
            // neither list.
            User friend = socialManager.getFriend(user.getBriratecUserId());
            if (friend != null) {
                friends.add(friend);
                names.add(String.format(getString(R.string.whole_name_concatenation), friend.getFirstName(), friend.getLastName()));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle args = new Bundle();
        // The position indexes friends directly; this is valid because names was filled in the
        // same order.
        args.putLong(ChatConversationFragment.INTENT_FROM_ID, friends.get(position).getBriratecUserId());
        ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_CONVERSATION, args);
    }
}
