/*
 * Builds the chat-thread list for the user passed in the "user" argument. onCreate registers the
 * fragment with ProfilePhotoLibrary and onDestroy removes it. onActivityCreated builds the
 * adapter, hooks the activity's compose button, shows the threads SocialManager already holds,
 * then asks it to reload. loadChatThreads is public so fresh data can be pushed in. A photo update
 * only redraws the rows.
 */
package com.briratec.app.android.chat;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;

/**
 * The message board: one row per conversation, newest data from SocialManager. A row opens the
 * conversation with that partner, and the header's compose button starts a new chat.
 */
public class ChatThreadsFragment extends ListFragment implements ProfilePhotoLibrary.ProfilePhotoLibraryListener {

    public static final String FRAGMENT_TAG = "fragment_CHAT_THREADS";

    private ChatThreadsAdapter mAdapter;
    /**
     * Read in onActivityCreated. The fragment must be created with a Serializable User under
     * "user", or that step fails.
     */
    private User me;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener lives from onCreate to onDestroy, so photo updates can arrive before the
        // adapter exists; onPhotosUpdated checks for that.
        ProfilePhotoLibrary.getInstance().addListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        me = (User)getArguments().getSerializable("user");

        setEmptyText(getString(R.string.chat_no_threads));
        mAdapter = new ChatThreadsAdapter(me.getBriratecUserId());
        setListAdapter(mAdapter);

        // The compose button belongs to the activity's layout, and this replaces any click
        // listener set on it before.
        getActivity().findViewById(BriratecMainActivity.RightButton.COMPOSE.getViewId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_NEW, null);
            }
        });

        // Shows the threads already held so the list is not blank while the reload runs.
        loadChatThreads();
        // The reply comes back through BriratecMainActivity.chatThreadsUpdated, which calls
        // loadChatThreads again.
        SocialManager.getInstance(getActivity()).loadChatThreads();
    }

    @Override
    public void onDestroy() {
        ProfilePhotoLibrary.getInstance().removeListener(this);
        super.onDestroy();
    }

    public void loadChatThreads() {
        // Null until onActivityCreated, so calls that come earlier are ignored.
        if (mAdapter != null) {
            mAdapter.setChatThreads(SocialManager.getInstance(getActivity()).getChatThreads());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle args = new Bundle();
        // The partner is the thread's participant other than this user, whichever side sent the
        // latest message.
        args.putLong(ChatConversationFragment.INTENT_FROM_ID, mAdapter.getItem(position).getOtherUserId(me.getBriratecUserId()));
        ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_CONVERSATION, args);
    }

    @Override
    public void onPhotosUpdated() {
        if (mAdapter != null) {
            // Redrawing makes getView ask ProfilePhotoLibrary again for each visible row.
            mAdapter.notifyDataSetChanged();
        }
    }
}
