/*
 * Gives callers one static entry point for turning server response strings into app data. Chart,
 * leaderboard, pending-request, friend-list, chat-thread and friend-search responses are passed
 * unchanged to ChartResponseParser or SocialManagerResponsesParser, along with the caller's own
 * maps, lists, listeners and photo library. Chat-message, new-message and profile-picture
 * responses are rejected by throwing JSONException. Nothing is stored here, so the methods can be
 * called in any order and from any caller that holds the needed collections.
 */
package com.briratec.app.api;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class APIResponseParser {
	
      /**
       * Returns whatever ChartResponseParser builds from the response; the filler object, user and
       * sleep mappings are handed over as given, and any JSONException from the parse reaches the
       * caller.
       */
      public static ActivityData[] parseChartResponses(String responseData, ActivityData fillerObject, User user, LongSparseArray<Integer> sleepMappings) throws JSONException {
        return ChartResponseParser.parseChartResponses(responseData, fillerObject, user,
                sleepMappings);
       
    }
    
    /**
     * The friend map keyed by pebble ID is the caller's own instance, so the delegate works on the
     * same map the caller keeps.
     */
    public static void  parseLeaderBoardResponse(String responseData,	LongSparseArray<User> socialFriendMapByPebbleId,
    		User user,	ArrayList<SocialManager.SocialManagerListener> listeners, ProfilePhotoLibrary photoLibrary) throws JSONException {
    	
    	// Returns nothing itself; any result of the parse is visible only through the arguments
    	// passed along.
    	SocialManagerResponsesParser.parseLeaderBoardResponse(responseData, socialFriendMapByPebbleId, user, listeners, photoLibrary);
    }
    
    public static void parsePendingFriendRequestResponse(Context context, String responseData, ArrayList<User> pendingFriends,
    		ArrayList<SocialManager.SocialManagerListener> listeners, ProfilePhotoLibrary photoLibrary) throws JSONException {
    	
    	// Differs from the leaderboard call in taking a Context and a flat list of pending friends
    	// rather than a map keyed by pebble ID.
    	SocialManagerResponsesParser.parsePendingFriendRequestResponse(context, responseData, pendingFriends, listeners, photoLibrary);

    }	
    
    public static void parseLoadFriendsResponse(String responseData, LongSparseArray<User> socialFriendMapByPebbleId , 
    		ArrayList<SocialManager.SocialManagerListener> listeners, ProfilePhotoLibrary photoLibrary) throws JSONException{
    	
    	SocialManagerResponsesParser.parseLoadFriendsResponse(responseData, socialFriendMapByPebbleId , listeners, photoLibrary);  	

    }
    
    /**
     * Parse message threads response & update maps, then notify listeners.
     */
    public static void parseChatThreadsResponse(String responseData, ArrayList<Long> chatThreadIds, User user, LongSparseArray<ChatThreadsAdapter.ChatThread> chatThreadById,
                                                ArrayList<SocialManager.SocialManagerListener> listeners) throws JSONException {
    	
    	// The thread ID list and the thread map keyed by ID are passed together so the delegate
    	// can work on both from one response.
    	SocialManagerResponsesParser.parseChatThreadsResponse(responseData, chatThreadIds, user, chatThreadById, listeners);

    }
    
    /**
     * Not supported; always throws.
     */
    public static void parseChatMessagesResponse(String responseData, long chatThreadId, LongSparseArray<JSONArray> chatThreadMessages,
            ArrayList<SocialManager.SocialManagerListener> listeners) throws JSONException {
    	
    	
    	 // Thrown as a checked JSONException, so callers that already catch parse failures handle
    	 // this response the same way; none of the arguments are read.
    	 throw new JSONException("app does not support this feature at this time");
    }
    
    /**
     * Not supported; always throws.
     */
    public static void parseNewUserMessageResponse(String responseData, LongSparseArray<JSONArray> chatThreadMessages,
            ArrayList<SocialManager.SocialManagerListener> listeners) throws JSONException {
    	
    	 throw new JSONException("app does not support this feature at this time");

    }    
    
    /**
     * Not supported; always throws.
     */
    public static void parseSaveProfilePicToServerResponse(Context context, String responseData) throws JSONException {
    	
    	 throw new JSONException("app does not support this feature at this time");

    }
    
    /**
     * Takes a Context and a result list but no listener list, so the delegate is given no
     * listeners to notify from this path.
     */
    public static void handleSearchFriendsResult(Context context,final String responseData, ArrayList<User> searchedFriendsList,   ProfilePhotoLibrary profilePhotoLibrary) throws JSONException{
    	

    	SocialManagerResponsesParser.handleSearchFriendsResult(context,responseData, searchedFriendsList, profilePhotoLibrary);    	
    	
    }

}
