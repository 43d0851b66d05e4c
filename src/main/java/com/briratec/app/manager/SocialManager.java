/*
 * Keeps one shared, in-memory copy of the social data: leaderboard entries, friends, pending
 * friend requests, chat threads and per-thread message arrays. Each load or send method builds an
 * ExtendedResultReceiver bound to this object's Handler and passes it to APIAccessUtil. On an HTTP
 * 200 reply the callback passes the response body, the matching collection and the listener list
 * to APIResponseParser. The per-request loading flags keep a second request of the same kind from
 * being sent while one is outstanding. setCurrentUser must be called before loadAll or any load or
 * send, because `me` is passed with every request and is dereferenced directly in several methods.
 */
package com.briratec.app.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.User;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the data that populates the the social tabs: leader board, friends, messages
 */
public class SocialManager {
    private final String TAG = "TAG_SocialManager";
    private static SocialManager _instance;
    private final Context context;
    private final Handler handler;
    private final ProfilePhotoLibrary photoLibrary;
    private LongSparseArray<UserStatus> userStatusMap;
    private final LongSparseArray<User> leaderboardFriends;
    private final LongSparseArray<User> friends;
    private final ArrayList<User> pendingFriends;
    private LongSparseArray<Long> pendingFriendRequestIds;
    private final LongSparseArray<ChatThreadsAdapter.ChatThread> chatThreads;
    private final ArrayList<Long> chatThreadsOrder;
    private LongSparseArray<JSONArray> conversations;
    private User me;
    private ArrayList<SocialManagerListener> listeners;
    private boolean loadingLeaderboard = false;
    private boolean loadingPendingFriends = false;
    private boolean loadingFriends = false;
    private boolean loadingChatThreads = false;
    private boolean loadingChatMessages = false;
    private ArrayList<User> searchResults;

    /**
     * Statuses are looked up by user id in userStatusMap. A user with no entry is treated like
     * ALLOWED, so only the exceptions need to be stored.
     */
    private enum UserStatus {
        ALLOWED,   // default for most users
        BANNED,
        HIDDEN;    // excluded from the leader board
    }

    /**
     * This method is not synchronized, and only the Context from the first call is kept. Later
     * callers get the same instance whatever Context they pass.
     */
    public static SocialManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new SocialManager(context);
        }
        return _instance;
    }

    private SocialManager(Context context) {
        this.context = context;
        photoLibrary = ProfilePhotoLibrary.getInstance();
        // new Handler() binds to the Looper of the thread that first calls getInstance, and every
        // receiver callback below is delivered on that thread. Android throws if that thread has
        // no Looper.
        handler = new Handler();
        userStatusMap = new LongSparseArray<>();
        leaderboardFriends = new LongSparseArray<>();
        friends = new LongSparseArray<>();
        pendingFriends = new ArrayList<>();
        pendingFriendRequestIds = new LongSparseArray<>();
        chatThreads = new LongSparseArray<>();
        chatThreadsOrder = new ArrayList<>();
        conversations = new LongSparseArray<>();
        listeners = new ArrayList<>();
        searchResults = new ArrayList<>();
    }

    /**
     * Callbacks are delivered on the Handler thread for server replies, and on the caller's thread
     * for loadLeaderboardFromJSON.
     */
    public interface SocialManagerListener {
        void leaderboardUpdated();
        void friendsUpdated();
        void chatThreadsUpdated(int unreadMessageCount);
        void conversationUpdated(long chatThreadId);
    }

    public void setCurrentUser(User user) {
        me = user;
    }

    public User getCurrentUser() {
        return me;
    }

    public void loadAll() {
        loadMyProfilePicture();
        loadUserStatusMap();
        loadLeaderboard();
        loadPendingFriendRequests();
        loadFriends();
        loadChatThreads();
    }

    /**
     * The photo is looked up by the user's id, narrowed to int.
     */
    public Bitmap getProfilePhoto(long userId) {
        // The cast keeps only the low 32 bits of the id. For example, 4294967297 and 1 both become
        // 1 and look up the same photo.
        return photoLibrary.getProfilePhoto((int)userId);
    }

    public User getFriend(long userId) {
        return friends.get(userId);
    }

    /**
     * Pending requestors come first, in pendingFriends list order, followed by leaderboard users
     * in ascending user-id order, which is the key order of LongSparseArray. A user who appears in
     * both sources is added twice.
     */
    public ArrayList<User> getAllFriendsOnLeaderBoard(boolean includePendingFriends) {
        ArrayList<User> allFriendsOnLeaderboard = new ArrayList<>();
        if(includePendingFriends) {
            for(User user : pendingFriends) {
                allFriendsOnLeaderboard.add(user);
            }
        }
        for (int i = 0; i < leaderboardFriends.size(); i++) {
            long key = leaderboardFriends.keyAt(i);
            allFriendsOnLeaderboard.add(leaderboardFriends.get(key));
        }
        return allFriendsOnLeaderboard;
    }

    /**
     * The result is built from leaderboardFriends, not from the friends map that loadFriends
     * fills. It is in ascending user-id order and does not include pending requestors.
     */
    public ArrayList<User> getAllFriends() {
        ArrayList<User> allFriends = new ArrayList<>(leaderboardFriends.size());
        for (int i = 0; i < leaderboardFriends.size(); i++) {
            long key = leaderboardFriends.keyAt(i);
            allFriends.add(leaderboardFriends.get(key));
        }
        return allFriends;
    }

    /**
     * The display order comes from chatThreadsOrder. If an id in that list has no entry in
     * chatThreads, get returns null and the array holds a null at that position.
     */
    public ChatThreadsAdapter.ChatThread[] getChatThreads() {
        ChatThreadsAdapter.ChatThread[] rval = new ChatThreadsAdapter.ChatThread[chatThreadsOrder.size()];
        for(int i=0; i < rval.length; i++) {
            rval[i] = chatThreads.get(chatThreadsOrder.get(i));
        }
        return rval;
    }

    public int getChatThreadCount() {
        return chatThreads.size();
    }

    /**
     * This counts threads, not messages. A thread counts once if it is unread and its last sender
     * (getFromUserId) is not the current user, so a thread whose latest message came from me is
     * never counted. It throws if `me` is null.
     */
    public int getUnreadMessagesCount() {
        int unreadMessageCount = 0;
        for(int i=0; i < chatThreads.size(); i++) {
            ChatThreadsAdapter.ChatThread chatThread = chatThreads.get(chatThreads.keyAt(i));
            if (chatThread.isUnread() && chatThread.getFromUserId() != me.getBriratecUserId()) {
                unreadMessageCount += 1;
            }
        }
        return unreadMessageCount;
    }

    /**
     * The list is sorted in place. Requestors come before everyone else, then users are ordered by
     * steps, highest first. Example: requestor A with 10 steps, friend B with 500, friend C with
     * 200 gives A, B, C. Users with equal requestor flag and steps compare as 0, and
     * Collections.sort is stable, so they keep their input order.
     */
    public void sortFriends(ArrayList<User> friends) {
        if (friends != null) {
            Collections.sort(friends, new Comparator<User>() {
                public int compare(User friend1, User friend2) {
                    int compareVal = 0;
                    if(friend1.isRequestor() != friend2.isRequestor()) {
                        compareVal = friend1.isRequestor() ? -1 : 1;
                    }
                    else if(friend1.getSteps() < friend2.getSteps()) {
                        compareVal = 1;
                    }
                    else if (friend1.getSteps() > friend2.getSteps()) {
                        compareVal = -1;
                    }
                    return compareVal;
                }
            });
        }
    }

    /**
     * Returns 0 both for a user who is not on the leaderboard and for one with zero steps, so
     * callers cannot tell the two apart.
     */
    public int getSteps(long userId) {
        int steps = 0;
        User user = leaderboardFriends.get(userId);
        if(user != null) {
            steps = user.getSteps();
        }
        return steps;
    }

    /**
     * Duplicates are not checked. A listener added twice receives every callback twice.
     */
    public void addSocialManagerListener(SocialManagerListener listener) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Runs on every loadAll call. Putting the same key again overwrites the entry, so repeat calls
     * are harmless. The one entry marks that id HIDDEN, and isAllowed then drops it from
     * loadLeaderboardFromJSON.
     */
    private void loadUserStatusMap() {
        // user statuses are hard-coded here
        userStatusMap.put(145704, UserStatus.HIDDEN);
    }

    /**
     * The flag is cleared at the end of the callback on both success and failure, so a later call
     * can send a new request. Calls made while a request is outstanding are dropped rather than
     * queued.
     */
    public void loadLeaderboard() {
        if(!loadingLeaderboard) {
            ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle bundle) {
                    String response = ServerConstants.getResponseStringFromBundle(bundle);
                    switch (resultCode) {
                        case 200:
                            try {
                                Log.i(TAG, "leaderboard response = " + response);
                                // leaderboardFriends, `me`, the listeners and the photo library
                                // are passed in together, so the parser updates the shared map
                                // that the getters above read.
                                APIResponseParser.parseLeaderBoardResponse(response, leaderboardFriends, me, listeners, photoLibrary);
                            } catch (JSONException e) {
                                // A parse failure is only reported to Crashlytics. The loading
                                // flag is still reset below, and listeners are not notified by
                                // this callback.
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "status code in leaderboard response:" + resultCode);
                            break;
                    }
                    loadingLeaderboard = false;
                }
            };
            APIAccessUtil.loadLeaderBoard(context, me, receiver);
            loadingLeaderboard = true;
            Log.i(TAG, "sent leaderboard request");
        }
    }

    public void loadPendingFriendRequests() {
        if(!loadingPendingFriends) {
            ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle bundle) {
                    String response = ServerConstants.getResponseStringFromBundle(bundle);
                    switch (resultCode) {
                        case 200:
                            try {
                                // The parser gets pendingFriends directly, so the list returned by
                                // getAllFriendsOnLeaderBoard(true) reflects whatever the parser
                                // leaves in it.
                                APIResponseParser.parsePendingFriendRequestResponse(SocialManager.this.context, response, pendingFriends, listeners, photoLibrary);
                            } catch (JSONException e) {
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load pending friend requests, http code:" + resultCode);
                            break;
                    }
                    loadingPendingFriends = false;
                }
            };
            APIAccessUtil.loadPendingFriendRequests(context, me, receiver);
            loadingPendingFriends = true;
            Log.i(TAG, "sent pending invitation request");
        }
    }

    /**
     * The map is filled only through addPendingFriendRequest and emptied by
     * clearPendingFriendRequestIds. get returns null for an unknown user. The Long key is unboxed,
     * so a null userId throws.
     */
    public Long getPendingFriendRequestId(Long userId) {
        return pendingFriendRequestIds.get(userId);
    }

    public void clearPendingFriendRequestIds() {
        pendingFriendRequestIds.clear();
    }

    public void addPendingFriendRequest(Long userId, Long requestId) {
        pendingFriendRequestIds.put(userId, requestId);
    }

    /**
     * No in-flight guard is used here, so repeated calls each send a request. On success the
     * reloads run, but each one is skipped if a request of that kind is already outstanding.
     */
    public void declineFriendRequest(long userId) {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle bundle) {
                switch (resultCode) {
                    case 200:
                        // Both lists are reloaded because the declined user must leave the pending
                        // list and any leaderboard entry built from the request.
                        loadLeaderboard();
                        loadPendingFriendRequests();
                        break;
                    default:
                        Log.e(TAG, "invitation decline request failed with code:" + resultCode);
                        break;
                }
            }
        };
        APIAccessUtil.declineFriendRequest(context, me, receiver, userId);
        Log.i(TAG, "declining friend request for " + userId);
    }

    public void acceptFriendRequest(long userId) {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle bundle) {
                switch (resultCode) {
                    case 200:
                        // reload leaderboard in order to reload data for user from
                        // friend requestor to friend.
                        loadLeaderboard();
                        // The pending list is reloaded as well, so the accepted user is no longer
                        // returned as a requestor by getAllFriendsOnLeaderBoard(true).
                        loadPendingFriendRequests();
                        break;
                    default:
                        Log.e(TAG, "invitation accept request failed with code:" + resultCode);
                        break;
                }
            }
        };
        APIAccessUtil.acceptFriendRequest(context, me, receiver, userId);
        Log.i(TAG, "accepting friend request for " + userId);
    }

    public void loadFriends() {
        if(!loadingFriends) {
            ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle bundle) {
                    String response = ServerConstants.getResponseStringFromBundle(bundle);
                    switch (resultCode) {
                        case 200:
                            try {
                                // This fills the friends map, which only getFriend reads.
                                // getAllFriends reads leaderboardFriends instead.
                                APIResponseParser.parseLoadFriendsResponse(response, friends, listeners, photoLibrary);
                            } catch (JSONException e) {
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load friends, http code:" + resultCode);
                            break;
                    }
                    loadingFriends = false;
                }
            };
            APIAccessUtil.loadFriends(context, me, receiver);
            loadingFriends = true;
            Log.i(TAG, "sent friends request");
        }
    }

    public void loadChatThreads() {
        if(!loadingChatThreads) {
            ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle bundle) {
                    switch (resultCode) {
                        case 200:
                            String response = ServerConstants.getResponseStringFromBundle(bundle);
                            try {
                                // chatThreadsOrder and chatThreads are passed together because
                                // getChatThreads pairs them: the list gives the order and the map
                                // gives the thread for each id. `me` is passed so the parser can
                                // relate threads to the current user.
                                APIResponseParser.parseChatThreadsResponse(response, chatThreadsOrder, me, chatThreads, listeners);
                            } catch (JSONException je) {
                                // The raw response is logged with the exception so the body that
                                // failed to parse can be seen in logcat.
                                Log.e(TAG, "exception parsing response:"+response, je);
                                Crashlytics.getInstance().core.logException(je);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load chat threads, http code:" + resultCode);
                            break;
                    }
                    loadingChatThreads = false;
                }
            };
            APIAccessUtil.loadChatThreads(context, me, receiver);
            loadingChatThreads = true;
            Log.i(TAG, "sent messageBoard request");
        }
    }

    /**
     * Only threads with exactly two participants are matched, so group threads containing the user
     * are skipped. The first match in ascending thread-id order is returned, and null is returned
     * if none is found.
     */
    public ChatThreadsAdapter.ChatThread getChatThreadFromUserId(long userId) {
        for (int i = 0; i < chatThreads.size(); i++) {
            long[] threadUserIds = chatThreads.valueAt(i).getUserIds();
            if (threadUserIds.length == 2) {
                for (long id : threadUserIds) {
                    if (id == userId) {
                        return chatThreads.valueAt(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * chatThreadId is final so the anonymous receiver can capture it. The parsed messages are
     * stored in conversations under that thread id.
     */
    public void loadChatMessages(final long chatThreadId) {
        if(!loadingChatMessages) {
            loadingChatMessages = true;
            ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle bundle) {
                    switch (resultCode) {
                        case 200:
                            String response = ServerConstants.getResponseStringFromBundle(bundle);
                            try {
                                // The result becomes readable through
                                // getChatMessages(chatThreadId) once the parser has stored it.
                                APIResponseParser.parseChatMessagesResponse(response, chatThreadId, conversations, listeners);
                            } catch (JSONException e) {
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load chat messages, http code:" + resultCode);
                            break;
                    }
                }
            };
            APIAccessUtil.loadChatMessages(context, me, receiver, chatThreadId);
            loadingChatMessages = false;
        }
    }

    /**
     * Returns null until messages for that thread have been loaded or sent.
     */
    public JSONArray getChatMessages(long chatThreadId) {
        return conversations.get(chatThreadId);
    }

    /**
     * The new thread id is not known before the reply arrives, so this uses a separate parser that
     * reads it from the response and files the messages into conversations.
     */
    public void sendMessageToNewUser(final long otherUserId, String message) throws JSONException {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle bundle) {
                switch (resultCode) {
                    case 200:
                        String response = BriratecRESTService.getResponseStringFromBundle(bundle);
                        try {
                            APIResponseParser.parseNewUserMessageResponse(response, conversations, listeners);
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to send message to new user, http code:" + resultCode);
                        break;
                }
            }
        };
        APIAccessUtil.sendMessageToNewUser(context, me, receiver, otherUserId, message);
    }

    /**
     * The reply goes through the same parser as loadChatMessages, so the stored conversation for
     * chatThreadId is updated from the send response.
     */
    public void sendMessageToExistingThread(final long chatThreadId, String message) throws JSONException {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle bundle) {
                switch (resultCode) {
                    case 200:
                        String response = BriratecRESTService.getResponseStringFromBundle(bundle);
                        try {
                            APIResponseParser.parseChatMessagesResponse(response, chatThreadId, conversations, listeners);
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to send message to existing thread, http code:" + resultCode);
                        break;
                }
            }
        };
        APIAccessUtil.sendMessageToExistingThread(context, me, receiver, chatThreadId, message);
    }

    /**
     * This builds the leaderboard from an already-parsed array instead of a request, and notifies
     * listeners on the caller's thread.
     */
    public void loadLeaderboardFromJSON(JSONArray array) throws JSONException{
        Log.i(TAG, "loading leaderboard from JSON");
        // The map is cleared first, so users missing from the new array disappear instead of
        // lingering from the previous load.
        leaderboardFriends.clear();

        for (int i = 0; i < array.length(); i++){
            JSONObject personJson = array.getJSONObject(i);
            User friend = new User(personJson);
            // The status check runs before the "you" check, so a hidden or banned id is dropped
            // even when it is the current user's entry.
            if(isAllowed(friend)) {
                // optBoolean returns false when the key is missing. For the entry flagged "you",
                // the shared `me` object is stored under my id instead of the newly parsed User,
                // so callers see the same instance as getCurrentUser. Example: three entries, one
                // of them hidden, leave two in the map.
                boolean isCurrentUser = personJson.optBoolean("you", false);
                if (isCurrentUser) {
                    leaderboardFriends.put(me.getBriratecUserId(), me);
                } else {
                    leaderboardFriends.put(friend.getBriratecUserId(), friend);
                }
            }
        }
        for(SocialManagerListener listener : listeners) {
            listener.leaderboardUpdated();
        }
    }

    /**
     * Only a non-null status other than ALLOWED rejects a user. Both BANNED and HIDDEN exclude the
     * user, and an unknown id is allowed.
     */
    private boolean isAllowed(User user) {
        boolean rval = true;
        UserStatus status = userStatusMap.get(user.getBriratecUserId());
        if(status != null && status != UserStatus.ALLOWED) {
            rval = false;
        }
        return rval;
    }

    public void saveProfilePicToServer(Bitmap bitmap) {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle bundle) {
                switch (resultCode) {
                    case 200:
                        String response = BriratecRESTService.getResponseStringFromBundle(bundle);
                        try {
                            // The parser receives the Context, so anything it records from the
                            // reply goes through that Context.
                            APIResponseParser.parseSaveProfilePicToServerResponse(SocialManager.this.context, response);
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to save profile pic, http code:" + resultCode);
                        break;
                }
            }
        };
        APIAccessUtil.saveProfilePictureToServer(context, me, receiver, bitmap);
    }

    /**
     * load the profile picture from the previous session's currently active url.
     */
    private void loadMyProfilePicture() {
        // Nothing is loaded when no URL was saved. The photo is stored in the photo library under
        // my user id, so `me` must already be set.
        if(SharedPreferencesUtil.getProfilePictureUrl(context) != null) {
            ProfilePhotoLibrary.getInstance().loadPhotoFromUrl(context, me.getBriratecUserId(), SharedPreferencesUtil.getProfilePictureUrl(context));
        }
    }
}
