/*
 * Turns JSON responses from the social endpoints into caller-owned collections of users and chat
 * threads. Most parsers skip any user whose id the status table marks BANNED or HIDDEN. Each
 * parser refills or merges the collection it is given, then notifies listeners, requests profile
 * photos, or both. A missing top-level array throws JSONException before any collection is
 * cleared, because that array is read first.
 */
package com.briratec.app.api;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.briratec.app.android.chat.ChatThreadsAdapter.ChatThread;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager.SocialManagerListener;
import com.briratec.app.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*default*/ class SocialManagerResponsesParser {
    /**
     * Per-user visibility; an id absent from the table counts as ALLOWED.
     */
    private enum UserStatus {
        ALLOWED,
        BANNED,
        HIDDEN
    }

    /**
     * Filled once in the static block below and read both by isAllowed and by the chat parser's
     * own check. Looking up a missing id returns null.
     */
    private static final LongSparseArray<UserStatus> userStatusMap = new LongSparseArray<>();

    static {
        if ("release".equals("debug")) {
            userStatusMap.put((long) 1408, UserStatus.HIDDEN);
        } else {
            userStatusMap.put((long) 145704, UserStatus.HIDDEN);
        }
    }

    /**
     * Null counts as allowed, so only ids stored as BANNED or HIDDEN are filtered out.
     */
    private static boolean isAllowed(final User user) {
        final UserStatus userStatus = userStatusMap.get(user.getBriratecUserId());
        return (userStatus == null) || (userStatus == UserStatus.ALLOWED);
    }

    /**
     * Rebuilds the leaderboard map keyed by user id. An entry carrying the caller's own id is
     * stored as the given me object rather than the parsed copy, so the map shares that instance.
     */
    public static void parseLeaderBoardResponse(final String responseBody, LongSparseArray<User> leaderboardFriends, final User me, final ArrayList<SocialManagerListener> listeners, final ProfilePhotoLibrary photoLibrary) throws JSONException {
        final JSONArray leaderboardArray = new JSONObject(responseBody).getJSONArray("leaderBoard");

        // not persisted between app launches
        leaderboardFriends.clear();
        ArrayList<User> photosToLoad = new ArrayList<>();
        for (int i = 0; i < leaderboardArray.length(); i++) {
            final JSONObject rawUser = leaderboardArray.getJSONObject(i);
            final User friend = new User(rawUser);
            if (isAllowed(friend)) {
                if (friend.getBriratecUserId() == me.getBriratecUserId()) {
                    leaderboardFriends.put(me.getBriratecUserId(), me);
                } else {
                    leaderboardFriends.put(friend.getBriratecUserId(), friend);
                }
            }
            //add ever user we get
            photosToLoad.add(friend);
        }
        // When the array was empty or every entry was filtered out, the map holds just me, so
        // listeners never see an empty leaderboard.
        if (leaderboardFriends.size() <= 0) {
            //if no leaders than add me
            leaderboardFriends.put(me.getBriratecUserId(), me);
            photosToLoad.add(me);
        }

        for (SocialManagerListener listener : listeners) {
            listener.leaderboardUpdated();
        }
        photoLibrary.loadFriendPhotos(photosToLoad);
    }

    /**
     * Replaces pendingFriends with the allowed users from result, each flagged as the requestor.
     * Listeners are told through leaderboardUpdated.
     */
    public static void parsePendingFriendRequestResponse(final Context context, final String responseBody, ArrayList<User> pendingFriends, final ArrayList<SocialManagerListener> listeners, final ProfilePhotoLibrary photoLibrary) throws JSONException {
        final JSONArray invitationArray = new JSONObject(responseBody).getJSONArray("result");

        // not persisted between app launches
        pendingFriends.clear();
        if (invitationArray.length() > 0) {
            for (int i = 0; i < invitationArray.length(); i++) {
                JSONObject rawUser = invitationArray.getJSONObject(i);
                User friend = new User(rawUser);
                if (isAllowed(friend)) {
                    friend.setRequestor(true);
                    pendingFriends.add(friend);
                }
            }
        }

        for (SocialManagerListener listener : listeners) {
            listener.leaderboardUpdated();
        }
        photoLibrary.loadFriendPhotos(pendingFriends);
    }

    /**
     * Unlike the other parsers, this one never clears friends. An id already present keeps its
     * User object, which is updated in place from the new JSON, and ids absent from this response
     * stay in the map.
     */
    public static void parseLoadFriendsResponse(final String responseBody, LongSparseArray<User> friends, final ArrayList<SocialManagerListener> listeners, final ProfilePhotoLibrary photoLibrary) throws JSONException {
        JSONObject object = new JSONObject(responseBody);

        final JSONArray friendsArray = object.getJSONArray("friends");
        for (int i = 0; i < friendsArray.length(); i++) {
            final JSONObject rawFriend = friendsArray.getJSONObject(i);
            final User user = new User(rawFriend);
            if (isAllowed(user)) {
                long id = user.getBriratecUserId();

                /*
                ** We have different endpoints that are contributing the data
                ** we display as a user -- make sure we merge all available
                ** data, rather than wipe it all out
                 */
                User existingUser = friends.get(id);
                if (existingUser == null) {
                    friends.put(id, user);
                } else {
                    existingUser.updateFrom(rawFriend);
                }
            }
        }

        // The list is read in the map's key order, which is ascending id, and photos are requested
        // for the whole merged map.
        ArrayList<User> friendList = new ArrayList<>(friends.size());
        for (int i = 0; i < friends.size(); i++) {
            friendList.add(friends.get(friends.keyAt(i)));
        }

        for (SocialManagerListener listener : listeners) {
            listener.friendsUpdated();
        }
        photoLibrary.loadFriendPhotos(friendList);
    }

    /**
     * Builds one thread per other party and counts unread threads for chatThreadsUpdated. A thread
     * adds one to the count when the kept thread is unread and the board entry came from the other
     * party.
     */
    public static void parseChatThreadsResponse(final String responseBody, final ArrayList<Long> chatThreadsOrder, final User me, final LongSparseArray<ChatThread> chatThreads, final ArrayList<SocialManagerListener> listeners) throws JSONException {
        final JSONObject responseJSON = new JSONObject(responseBody);
        final JSONArray messageBoardArray = responseJSON.getJSONArray("messageBoard");

        LongSparseArray<ChatThread> newChatThreads = new LongSparseArray<>();
        chatThreadsOrder.clear();
        int unreadCount = 0;
        for (int i = 0; i < messageBoardArray.length(); i++) {
            final JSONObject rawMessage = messageBoardArray.getJSONObject(i);
            ChatThread chatThread = new ChatThread(rawMessage);
            long key;
            // The key is always the other party's id, so both directions share one key; for
            // example, with me = 5, a message from 5 to 9 and one from 9 to 5 both get key 9.
            if (chatThread.getFromUserId() != me.getBriratecUserId()) {
                key = chatThread.getFromUserId();
            } else {
                key = chatThread.getToUserId();
            }
            final UserStatus userStatus = userStatusMap.get(key);
            if ((userStatus == null) || (userStatus == UserStatus.ALLOWED)) {
                chatThreadsOrder.add(key);
                ChatThread existingChatThread = chatThreads.get(key);
                // The existing thread is kept only while it is newer than the board's entry.
                if (existingChatThread != null && existingChatThread.getTimeCounter() > chatThread.getTimeCounter()) {
                    newChatThreads.put(key, existingChatThread);
                    unreadCount += existingChatThread.isUnread() && chatThread.getFromUserId() != me.getBriratecUserId() ? 1 : 0;
                } else {
                    newChatThreads.put(key, chatThread);
                    unreadCount += chatThread.isUnread() && chatThread.getFromUserId() != me.getBriratecUserId() ? 1 : 0;
                }
            }
        }

        // Refilling the caller's map rather than replacing it keeps the same object while dropping
        // threads for parties missing from this board.
        chatThreads.clear();
        for (int i = 0; i < newChatThreads.size(); i++) {
            long key = newChatThreads.keyAt(i);
            ChatThread obj = newChatThreads.get(key);
            chatThreads.put(key, obj);
        }

        for (SocialManagerListener listener : listeners) {
            listener.chatThreadsUpdated(unreadCount);
        }
    }

    /**
     * Fills searchResults with every entry whose status is not NOT_FOUND and loads their photos.
     * The status table is not consulted here, and no listeners are called.
     */
    public static void handleSearchFriendsResult(final Context context, final String responseBody, final ArrayList<User> searchResults, final ProfilePhotoLibrary photoLibrary) throws JSONException {
        final JSONArray searchResultsArray = new JSONObject(responseBody).getJSONArray("result");
        searchResults.clear();
        for (int i = 0; i < searchResultsArray.length(); i++) {
            final JSONObject rawUser = searchResultsArray.getJSONObject(i);
            final String NOT_FOUND = "NOT_FOUND";
            if (!NOT_FOUND.equals(rawUser.optString("status"))) {
                final User searchResultUser = new User(rawUser);
                searchResults.add(searchResultUser);
            }
        }
        photoLibrary.loadFriendPhotos(searchResults);
    }
}
