/*
 * Draws the friends leaderboard from data held by the SocialManager singleton.
 * reloadLeaderboardData copies SocialManager's sorted friends into the list shared with
 * LeaderboardArrayAdapter and sets the adapter's current user, request count and time. The adapter
 * exists only from onActivityCreated on, so an earlier reload can start the server fetch but draws
 * nothing. The fragment listens to ProfilePhotoLibrary from onCreate to onDestroy and redraws rows
 * when photos change. Row taps come back through showProfile.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.LeaderboardArrayAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;

import java.util.ArrayList;

/**
 * Friends ranked by today's steps, with pending friend requests on top. A row opens that user's
 * profile; the header's add-friends button opens the friend search.
 */
public class LeaderboardFragment extends ListFragment implements
        LeaderboardArrayAdapter.LeaderboardArrayAdapterCallback, ProfilePhotoLibrary.ProfilePhotoLibraryListener {

    public static final String FRAGMENT_TAG = "fragment_LEADERBOARD";

    // The adapter shows this list and removes answered requests from it.
    private final ArrayList<User> friends = new ArrayList<User>();
    /**
     * Null until onActivityCreated, which is why reloadLeaderboardData and onPhotosUpdated check
     * it first.
     */
    private LeaderboardArrayAdapter arrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than in onActivityCreated, so a photo update can arrive before
        // the adapter exists.
        ProfilePhotoLibrary.getInstance().addListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        arrayAdapter = new LeaderboardArrayAdapter(getActivity(), friends);
        arrayAdapter.setCallBack(this);
        setListAdapter(arrayAdapter);

        // The add-friends button belongs to the activity's header, not this fragment's view, so it
        // is found by the id the RightButton enum gives and its listener is set here.
        getActivity().findViewById(BriratecMainActivity.RightButton.ADD_FRIENDS.getViewId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ADD_FRIENDS, null);
            }
        });

        // The first draw uses whatever SocialManager already holds, with no server request.
        reloadLeaderboardData(false);
    }

    @Override
    public void onDestroy() {
        ProfilePhotoLibrary.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * The signed-in user's row is SocialManager's current user, so today's steps from the band
     * show at once.
     */
    public void updateActivityData(ActivityData ad) {
        SocialManager.getInstance(getActivity()).getCurrentUser().setSteps(ad.getStepCount());
        reloadLeaderboardData(false);
    }

    /**
     * With fromServer the leaderboard and requests are fetched again; the reply arrives through
     * BriratecMainActivity.leaderboardUpdated. The list is redrawn from what SocialManager holds.
     */
    public void reloadLeaderboardData(boolean fromServer) {
        SocialManager socialManager = SocialManager.getInstance(getActivity());
        if (fromServer) {
            socialManager.loadLeaderboard();
            socialManager.loadPendingFriendRequests();
        }
        // Before onActivityCreated the server loads above still start, and the list is drawn later
        // by onActivityCreated.
        if (arrayAdapter == null) {
            return;
        }
        ArrayList<User> users = socialManager.getAllFriendsOnLeaderBoard(true);
        socialManager.sortFriends(users);
        // Counts the pending requests for the adapter; with five users of whom two are requestors,
        // setPendingRequests receives 2.
        int pendingRequests = 0;
        for (User user : users) {
            if (user.isRequestor()) {
                pendingRequests++;
            }
        }
        // Filled in place rather than replaced, because the adapter was built with this same list
        // instance.
        friends.clear();
        friends.addAll(users);
        arrayAdapter.setMe(socialManager.getCurrentUser());
        arrayAdapter.setPendingRequests(pendingRequests);
        // Integer division gives whole seconds, so 12,345 ms becomes 12.
        arrayAdapter.setEpochSec(System.currentTimeMillis() / 1000);
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void showProfile(User user) {
        BriratecMainActivity activity = (BriratecMainActivity)getActivity();
        // A tap on the signed-in user's own row opens the own-profile screen; any other user is
        // passed serialized under the key "user".
        if (user.getBriratecUserId() == activity.getCurrentUser().getBriratecUserId()) {
            activity.switchToFragment(BriratecMainActivity.FragmentType.MY_PROFILE, null);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("user", user);
            activity.switchToFragment(BriratecMainActivity.FragmentType.USER_PROFILE, bundle);
        }
    }

    @Override
    public void onPhotosUpdated() {
        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
    }
}
