/*
 * Routes app requests either to a REST service or to Parse, and hands results back through
 * ResultReceiver callbacks. Most methods look up an endpoint by key in the RootUrl singleton, put
 * it into an intent with headers or a JSON body via BriratecRESTService.buildGetIntent or
 * buildPostIntent, and start that service, so they return before any reply exists. The goal, tile
 * and sleep methods instead query Parse in the background and reply from its callbacks. Goals and
 * tiles share one UserConfiguration row per user id, and whichever method runs first creates that
 * row when none exists. A few methods send a fixed reply at once without any request, and no
 * method keeps state between calls beyond what Parse stores.
 */
package com.briratec.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BaseRESTService;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EmailValidator;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.ParseUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds static entry points that start BriratecRESTService for a server endpoint chosen
 * by key from RootUrl, or that query Parse directly for goals, sleep and tile configuration.
 * Replies always arrive through the given ResultReceiver. The Parse-backed methods use code 200
 * for success and 0 for failure.
 */
public class APIAccessUtil {
    /**
     * Log tag used only by the secondary activity-data receiver in sendActivityDataUpdate; the
     * other methods log under their own literal tags such as sleep_charts, TILES and INFO.
     */
    private static final String TAG = "APIAccessUtil";

    /**
     * Starts the REST Service to load the Leaderboard object from the server
     *
     * @param context        - Context, Use case specific
     *                       - from the activity of fragment invoking the service
     * @param resultReceiver - ResultReceiver receiving the response
     */
    public static void loadLeaderBoard(final Context context,
                                       User user,
                                       final ResultReceiver resultReceiver) {


        //the current date is sent along with the request
        ContentValues headerValues = new ContentValues();
        // getUpdatedStats sends the same activityDate header key with the same DateUtil value,
        // read at call time, so both requests carry an identical date.
        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());

        // The intent is only built here. The request runs after startService hands it to the
        // service, so this method returns before any reply reaches resultReceiver.
        Intent intent = BriratecRESTService.buildGetIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("get_leaderboard"),
                resultReceiver,
                headerValues);
        context.startService(intent);
    }

    /**
     * Starts the REST Service to load the pending user friend requests
     *
     * @param context        - Context, Use case specific
     *                       - from the activity or fragment invoking the service
     * @param resultReceiver - ResultReceiver receiving the response
     */
    public static void loadPendingFriendRequests(final Context context,
                                                 User user,
                                                 final ResultReceiver resultReceiver) {
        // This is a plain GET with no extra headers. The URL is read from the RootUrl singleton's
        // map under this key on every call, not cached in this class.
        Intent intent = BriratecRESTService.buildGetIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("get_friends_request"),
                resultReceiver);

        context.startService(intent);
    }

    public static void loadChatMessages(final Context context,
                                        User user,
                                        final ResultReceiver resultReceiver,
                                        final long chatThreadID) {
        // Reports failure through BaseRESTService.sendFailureResponse straight away on the
        // caller's thread, and no service is started. The context, user and thread id are not
        // read.
        BaseRESTService.sendFailureResponse(resultReceiver, "loadChatMessages not supported by app");

    }

    public static void sendMessageToNewUser(final Context context,
                                            User user,
                                            final ResultReceiver resultReceiver,
                                            final long userID,
                                            final String message) {
        // Same immediate failure reply as loadChatMessages; the message text is not sent anywhere.
        BaseRESTService.sendFailureResponse(resultReceiver, "sendMessageToNewUser not supported by app");

    }

    public static void sendMessageToExistingThread(final Context context,
                                                   User user,
                                                   final ResultReceiver resultReceiver,
                                                   final long chatThreadId,
                                                   final String message) {
        // Immediate failure reply; neither the thread id nor the message leaves the device.
        BaseRESTService.sendFailureResponse(resultReceiver, "sendMessageToExistingThread not supported by app");
    }

    public static void saveProfilePictureToServer(final Context context,
                                                  User user,
                                                  final ResultReceiver receiver,
                                                  final Bitmap image) {
        // Immediate failure reply; the bitmap is not read or encoded.
        BaseRESTService.sendFailureResponse(receiver, "saveProfilePictureToServer not supported by app");
    }

    public static void loadPhotoFromUrl(final Context context,
                                        String imageUrl,
                                        final ResultReceiver receiver) {
        // Immediate failure reply; imageUrl is never fetched.
        BaseRESTService.sendFailureResponse(receiver, "load photo from external URL not supported by app");
    }

    public static void declineFriendRequest(final Context context,
                                            User user,
                                            final ResultReceiver resultReceiver,
                                            final long friendIDToDecline) {
        /*
         {
         "action":"REJECT",
         "userId":12345
         }
         */
        HashMap<String, Object> userOuterMap = new HashMap<String, Object>();

        // Declining shares the post_friends_action endpoint with acceptFriendRequest, so the two
        // request bodies differ only in this action value.
        userOuterMap.put("action", "REJECT");
        // The long is autoboxed to Long, and JSONObject writes it as a JSON number rather than a
        // quoted string.
        userOuterMap.put("userId", friendIDToDecline);
        String reqBody = new JSONObject(userOuterMap).toString();
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_friends_action"),
                reqBody,
                resultReceiver);
        context.startService(intent);
    }

    /**
     * Calls search for Friend by name or email depending on what the searchTerm passed in is
     */
    public static void searchForFriends(final Context context,
                                        User user,
                                        String searchTerm,
                                        final ResultReceiver resultReceiver) {

        // A term the validator accepts as an email goes to the verification endpoint. Anything
        // else, including text that merely contains an @, is sent as a name search.
        if (EmailValidator.isValidEmail(searchTerm)) {
            //search by email

            List<String> emails = new ArrayList<>();
            // buildReqBodySearchUserByEmail takes a list, so the single term is wrapped in a
            // one-element list.
            emails.add(searchTerm);
            APIAccessUtil.searchUsersByEmail(context, user, resultReceiver, emails);

        } else {
            //search by name
            APIAccessUtil.searchUsersByName(context, user, resultReceiver, searchTerm);
        }

    }

    private static void searchUsersByEmail(final Context context,
                                           User user,
                                           final ResultReceiver resultReceiver,
                                           List<String> emails) {
        // POSTs to post_friends_verification with the body HttpRequestUtil builds from the email
        // list.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_friends_verification"),
                HttpRequestUtil.buildReqBodySearchUserByEmail(emails),
                resultReceiver);
        context.startService(intent);
    }

    private static void searchUsersByName(final Context context,
                                          User user,
                                          final ResultReceiver resultReceiver,
                                          String name) {
        // Name search uses a different endpoint key, post_friends_search, and the name is passed
        // to HttpRequestUtil unchanged.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_friends_search"),
                HttpRequestUtil.buildReqBodySearchUserByName(name),
                resultReceiver);
        context.startService(intent);
    }

    /**
     * add friend request api call
     */
    public static void addFriend(final Context context,
                                 User user,
                                 final long userIDToAdd,
                                 final ResultReceiver resultReceiver) {

        /*
        { "userIds":[123]}
         */
        JSONArray jsonArray = new JSONArray();
        // JSONArray.put(long) stores the id as a number, so it appears unquoted inside the userIds
        // array.
        jsonArray.put(userIDToAdd);
        HashMap<String, JSONArray> userOuterMap = new HashMap<String, JSONArray>();

        userOuterMap.put("userIds", jsonArray);

        // JSONObject's map constructor keeps the JSONArray as a nested array, so toString produces
        // the shape shown above without quoting the array as a string.
        String reqBody = new JSONObject(userOuterMap).toString();

        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_friends_request"),
                reqBody,
                resultReceiver);
        context.startService(intent);

    }

    public static void removeFriend(final Context context,
                                    User user,
                                    final long friendID,
                                    final ResultReceiver resultReceiver) {
        /*{"friends":
         *{"delink":[123]}}
         */
        HashMap<String, Object> userOuterMap = new HashMap<String, Object>();
        HashMap<String, Object> userInnerMap = new HashMap<String, Object>();
        ArrayList<Long> userIds = new ArrayList<>();
        // Even a single friend goes in a list, because delink is sent as a JSON array.
        userIds.add(friendID);


        // The body is built from the inside out: the id list becomes the delink array, that map
        // becomes the friends object, and the outer map wraps it. For friendID 7 the body is
        // {"friends":{"delink":[7]}}.
        userInnerMap.put("delink", new JSONArray(userIds));

        userOuterMap.put("friends", new JSONObject(userInnerMap));
        String reqBody = new JSONObject(userOuterMap).toString();

        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_unfriend"),
                reqBody,
                resultReceiver);
        context.startService(intent);

    }

    public static void acceptFriendRequest(final Context context,
                                           User user,
                                           final ResultReceiver resultReceiver,
                                           final long userIDToAccept) {
        /*
         {
         "action":"ACCEPT",
         "userId":12345
         }
         */
        HashMap<String, Object> userOuterMap = new HashMap<String, Object>();

        // Only this ACCEPT value separates the request from declineFriendRequest, which posts to
        // the same endpoint key.
        userOuterMap.put("action", "ACCEPT");
        userOuterMap.put("userId", userIDToAccept);
        String reqBody = new JSONObject(userOuterMap).toString();
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_friends_action"),
                reqBody,
                resultReceiver);
        context.startService(intent);
    }

    /**
     * Current Friend List api call
     */
    public static void loadFriends(final Context context,
                                   User user,
                                   final ResultReceiver resultReceiver) {

        // GET to get_friends with no headers beyond what the service adds.
        Intent intent = BriratecRESTService.buildGetIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("get_friends"),
                resultReceiver);
        context.startService(intent);
    }

    /**
     * Starts the REST Service call to load the chat threads from which
     * the loaded information can be parsed for the Message Board.
     *
     * @param context        - Context, Use Case specific
     *                       - Derived from Activity or Fragment using the Message Board object displayed
     * @param resultReceiver - ResultReceiver receiving the response
     */
    public static void loadChatThreads(final Context context,
                                       User user,
                                       final ResultReceiver resultReceiver) {
        // The reply is whatever get_message_board returns; no filtering or parsing happens here.
        Intent intent = BriratecRESTService.buildGetIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("get_message_board"),
                resultReceiver);

        context.startService(intent);
    }

    public static void getAppLinkAvailability(final Context context, User user, final ResultReceiver resultReceiver, AppLinkUtil.LinkedApp app) {
        String URL;
        // Each supported LinkedApp maps to its own availability key. A null app throws
        // NullPointerException at this switch, as Java enum switches do.
        switch (app) {
            case MY_FITNESS_PAL:
                URL = RootUrl.getInstance().getUrlFromMap("get_MFP_availability");
                break;
            case RUN_KEEPER:
                URL = RootUrl.getInstance().getUrlFromMap("get_RK_availability");
                break;
            case EVERY_MOVE:
                URL = RootUrl.getInstance().getUrlFromMap("get_EM_availability");
                break;
            default:
                // Any other enum constant is logged to Crashlytics as a non-fatal exception and
                // the method returns early, so no service starts and the receiver gets no reply
                // for that call.
                Crashlytics.getInstance().core.logException(new IllegalStateException(
                        "no allowed value in getAppLinkAvailablity for " + app));
                return;
        }

        // Every supported app uses the same GET path; only the URL differs.
        Intent intent = BriratecRESTService.buildGetIntent(context, BriratecRESTService.class, user, URL,
                resultReceiver);
        context.startService(intent);
    }

    public static void getWalgreensAvailability(final Context context, final ResultReceiver resultReceiver) {
        // Unlike the other methods, this one reads the user from the user shared preferences
        // instead of taking it as a parameter, so the request carries whatever user was last
        // stored there.
        User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
        String URL = RootUrl.getInstance().getUrlFromMap("get_WG_status");
        Intent intent = BriratecRESTService.buildGetIntent(context, BriratecRESTService.class, user, URL,
                resultReceiver);
        context.startService(intent);
    }

    public static void postUserChanges(final Context context,
                                       User user,
                                       final ResultReceiver resultReceiver,
                                       final HashMap<Object, Object> changesMap) {


        // HttpRequestUtil.constructProfile turns the change map into the POST body; this method
        // passes the map through as given.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_profile"),
                HttpRequestUtil.constructProfile(changesMap),
                resultReceiver);
        context.startService(intent);
    }

    /**
     * Replies from Parse callbacks: code 200 with the text "good job" after a save, or code 0 with
     * the Parse error message. Any goal below zero is left out of the update, so passing -1 keeps
     * that field's stored value, while 0 is saved as a real goal of zero.
     */
    public static void postGoals(final Context context, final User user, final ResultReceiver resultReceiver,
                                 final long stepGoal, final double distanceGoal, final double caloriesGoal,
                                 final double timeGoal,
                                 final double sleepGoal,
                                 final double stairsGoal) {


        // Goals are stored in Parse, keyed by the user's Briratec id, rather than sent through the
        // REST service.
        ParseQuery<ParseObject> parseQuery = new ParseQuery<>("UserConfiguration");

        // getFirstInBackground returns at most one row, so if several rows share a userId, only
        // the first one returned is updated.
        parseQuery.whereEqualTo("userId", user.getBriratecUserId());


        // The query runs in the background and everything below runs later in this callback, so
        // postGoals returns before the goals are read or saved.
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                ParseObject goals;

                // Parse reports an error when no UserConfiguration row matches, as well as on
                // network or server failures. Only the no-match error leads to a fresh
                // UserConfiguration row for this user, so the goals below are still saved; other
                // errors are reported to the receiver as code 0.
                if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    // Sent to Crashlytics as a non-fatal report before the code 0 reply; nothing
                    // is saved on this path.
                    Crashlytics.getInstance().core.logException(e);
                    final Bundle bundle = new Bundle();
                    BaseRESTService.ContentType.STRING.addToBundle(bundle, e.getMessage());
                    resultReceiver.send(0, bundle);
                    return;
                }
                if (e != null) {
                    // The not-found case is logged to Crashlytics as well, even though it goes on
                    // to a normal save.
                    Crashlytics.getInstance().core.logException(e);
                    goals = new ParseObject("UserConfiguration");
                    // Setting userId on the new row lets later queries by the same id find it,
                    // which is how loadGoals and postTileConfiguration reach this row.
                    goals.put("userId", user.getBriratecUserId());
                } else {
                    goals = parseObject;
                }

                // Each goal is checked on its own. For example, stepGoal 8000 with every other
                // goal at -1 writes only tile_goal_steps and leaves the other five columns as
                // stored.
                if (stepGoal >= 0) {
                    // stepGoal is a long and is stored as a whole number; the other five goals are
                    // stored as doubles.
                    goals.put("tile_goal_steps", stepGoal);
                }
                if (timeGoal >= 0) {
                    goals.put("tile_goal_time", timeGoal);
                }
                if (caloriesGoal >= 0) {
                    goals.put("tile_goal_calories", caloriesGoal);
                }
                if (distanceGoal >= 0) {
                    goals.put("tile_goal_distance", distanceGoal);
                }
                if (sleepGoal >= 0) {
                    goals.put("tile_goal_sleep", sleepGoal);
                }
                if (stairsGoal >= 0) {
                    goals.put("tile_goal_stairs", stairsGoal);
                }

                // saveEventually lets Parse hold the save until it can reach the server, so this
                // callback, and the reply to the receiver, can come long after the query callback
                // has returned.
                goals.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        final Bundle bundle = new Bundle();
                        if (e != null) {
                            BaseRESTService.ContentType.STRING.addToBundle(bundle, e.getMessage());
                            resultReceiver.send(0, bundle);
                        } else {
                            BaseRESTService.ContentType.STRING.addToBundle(bundle, "good job");
                            resultReceiver.send(200, bundle);
                        }
                    }
                });

            }
        });
    }


    /**
     * Reads the row that postGoals writes and replies with code 200 and a JSON string of the goal
     * columns that row has. Any query error, including no matching row, replies with code 0 and
     * Parse's message.
     */
    public static void loadGoals(final User user, final ResultReceiver resultReceiver) {
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("UserConfiguration");
        parseQuery.whereEqualTo("userId", user.getBriratecUserId());
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                Bundle bundle = new Bundle();

                if (e != null) {
                    BaseRESTService.ContentType.STRING.addToBundle(bundle, e.getMessage());
                    resultReceiver.send(0, bundle);
                } else {

                    if (parseObject != null) {
                        JSONObject goals = new JSONObject();
                        try {



                            // has() guards each copy, so a row holding only tile_goal_steps 10000
                            // yields {"tile_goal_steps":10000} and leaves the other keys out
                            // rather than sending them as null.
                            if (parseObject.has("tile_goal_steps")) {
                                // Steps and stairs are read with getLong; the other four goals are
                                // read with getDouble.
                                goals.put("tile_goal_steps", parseObject.getLong("tile_goal_steps"));
                            }
                            if (parseObject.has("tile_goal_calories")) {
                                goals.put("tile_goal_calories", parseObject.getDouble("tile_goal_calories"));
                            }
                            if (parseObject.has("tile_goal_distance")) {
                                goals.put("tile_goal_distance", parseObject.getDouble("tile_goal_distance"));
                            }
                            if (parseObject.has("tile_goal_time")) {
                                goals.put("tile_goal_time", parseObject.getDouble("tile_goal_time"));
                            }
                            if (parseObject.has("tile_goal_sleep")) {
                                goals.put("tile_goal_sleep", parseObject.getDouble("tile_goal_sleep"));
                            }
                            if (parseObject.has("tile_goal_stairs")) {
                                goals.put("tile_goal_stairs", parseObject.getLong("tile_goal_stairs"));
                            }
                            // The goals go into the STRING slot of the bundle, the same slot that
                            // carries error messages, so a caller must check the result code
                            // before parsing the text as JSON.
                            BaseRESTService.ContentType.STRING.addToBundle(bundle, goals.toString());
                            resultReceiver.send(200, bundle);

                        } catch (JSONException ex) {
                            Crashlytics.getInstance().core.logException(ex);
                        }
                    }

                }
            }
        });
    }


    /**
     * reqBody is posted to post_logout exactly as given; this method adds nothing to it.
     */
    public static void logOut(Context context, User user, String reqBody, ResultReceiver resultReceiver) {
        Intent intent = BriratecRESTService.buildPostIntent(context, BriratecRESTService.class, user,
                RootUrl.getInstance().getUrlFromMap("post_logout"), reqBody, resultReceiver);

        context.startService(intent);
    }

    /**
     * Posts the same activity JSON to two endpoint keys. The caller's receiver hears only about
     * the first, post_activity_AWS, while the reply for post_activity_GAE goes to a local receiver
     * that just logs it.
     */
    public static void sendActivityDataUpdate(Context context, User user, ResultReceiver resultReceiver, JSONObject data) {

        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_activity_AWS"),
                data.toString(),
                resultReceiver);
        context.startService(intent);

        // The intent variable is reused, but the first intent has already been handed to
        // startService, so reassigning it leaves that request as it was. data.toString() is called
        // again, so both bodies match only if data is unchanged in between.
        intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_activity_GAE"),
                data.toString(),
                new ExtendedResultReceiver(new Handler(), context) {
                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle bundle) {
                        // Code 200 is ignored, and any other code, for example 500, is only logged
                        // under TAG. This receiver is separate from resultReceiver, so the caller
                        // never sees the outcome of this second post.
                        switch (resultCode) {
                            case 200:
                                break;
                            default:
                                Log.e(TAG, "failure to send activity data to gae, http code:" + resultCode);
                        }
                    }
                });
        context.startService(intent);


    }

    /**
     * Uses the same get_charts key as getChartActivityData, but sends only the activityDate header
     * instead of a date range and the charts flag.
     */
    public static void getUpdatedStats(Context context, User user, ResultReceiver resultReceiver) {
		/*
		Load updated cloud stats, like steps, cal, etc. for current day
		 */
        ContentValues headerValues = new ContentValues();
        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());
        Intent intent = BriratecRESTService.buildGetIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("get_charts"),
                resultReceiver, headerValues);
        context.startService(intent);
    }

    public static void authDeviceWithServer(final Context context,
                                            User user,
                                            String pebbleID,
                                            String authVersion,
                                            String encryptedToken,
                                            final ResultReceiver resultReceiver) {
        // The device id, auth version and encrypted token are packed into the body by
        // HttpRequestUtil. This method passes the token through without processing it.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_registration"),
                HttpRequestUtil.constructPebbleAuth(pebbleID, authVersion, encryptedToken),
                resultReceiver);

        context.startService(intent);
    }

    public static void verifyDeviceId(final Context context,
                                      User user,
                                      final ResultReceiver resultReceiver,
                                      final String pebbleId) {
        // No request is made. The method replies at once on the caller's thread with code 200 and
        // a fixed message, whatever pebbleId holds.
        Bundle bundle = new Bundle();
        BaseRESTService.ContentType.STRING.addToBundle(bundle, "verfication complete");
        resultReceiver.send(200, bundle);
    }

    public static void postDeregisterDevice(final Context context,
                                            User user,
                                            final ResultReceiver resultReceiver) {
        // Deregistration posts to post_deregistration with an empty body; only the user travels
        // with the intent.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_deregistration"),
                "",
                resultReceiver);
        context.startService(intent);
    }

    public static void sendRegistrationEmailRequest(final Context context,
                                                    User user,
                                                    final ResultReceiver resultReceiver) {
        // The body is built from the user's first name, last name, username and device id, all
        // read at call time from the User object.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_registration_email"),
                HttpRequestUtil.constructRegistratrationEmailRequest(user.getFirstName(),
                        user.getLastName(),
                        user.getUsername(),
                        user.getPebbleId()
                ),
                resultReceiver);
        context.startService(intent);
    }

    public static void getGeneralNotificationSettingsRequest(final Context context,
                                                             User user,
                                                             final ResultReceiver resultReceiver) {
        // GET to get_general_notifications; the reply is not parsed here.
        Intent intent = BriratecRESTService.buildGetIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("get_general_notifications"),
                resultReceiver);
        context.startService(intent);
    }

    public static void postGeneralNotificationSettingsRequest(final Context context,
                                                              User user,
                                                              final ResultReceiver resultReceiver,
                                                              final String enabledAppsListJSON) {
        // enabledAppsListJSON is posted as is; it is not parsed or checked here.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_general_notifications"),
                enabledAppsListJSON,
                resultReceiver);
        context.startService(intent);
    }

    public static void getNotificationSettingsRequest(final Context context,
                                                      User user,
                                                      final ResultReceiver resultReceiver) {

        // GET to get_device_settings, the read side of postNotificationSettingsRequest.
        Intent intent = BriratecRESTService.buildGetIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("get_device_settings"),
                resultReceiver);

        context.startService(intent);
    }

    public static void postNotificationSettingsRequest(final Context context,
                                                       User user,
                                                       final ResultReceiver resultReceiver) {
        // The body is the notification settings JSON stored in shared preferences, not a
        // parameter, so settings must be saved there before this call if they are to be sent.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_device_settings"),
                SharedPreferencesUtil.getNotificationSettingsJSON(context),
                resultReceiver);
        context.startService(intent);
    }

    public static void sendMessageLogsToAn(final Context context,
                                           User user,
                                           final ResultReceiver resultReceiver,
                                           final JSONObject messageLogsObject) {
        // toString() is taken once, while the intent is built, so later changes to
        // messageLogsObject do not change what is sent.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_message_log"),
                messageLogsObject.toString(),
                resultReceiver);
        context.startService(intent);
    }

    public static void sendDeviceInfoToServer(final Context context,
                                              User user,
                                              final ResultReceiver resultReceiver,
                                              final JSONObject deviceInfoJSON) {
        // As with the message logs, the body is a snapshot taken from deviceInfoJSON when the
        // intent is built.
        Intent intent = BriratecRESTService.buildPostIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("post_device_info"),
                deviceInfoJSON.toString(),
                resultReceiver);
        context.startService(intent);
    }

    public static void getChartActivityData(Context context,
                                            User user,
                                            ResultReceiver resultReceiver) {
        // Locale.US keeps the digits and separators ASCII whatever the device locale, so the
        // header values follow the yyyy-MM-dd pattern exactly.
        SimpleDateFormat dateFormat_send = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        ContentValues headerValues = new ContentValues();

        // c starts at the current time and then steps back three calendar months. Calendar clamps
        // to the end of shorter months, so starting on the 31st of a month whose third-earlier
        // month has 30 days gives a start on the 30th.
        Calendar c = Calendar.getInstance();

        //TODO this should be changed to adjust depending on which tile is viewed
        c.setTime(new Date());
        //go back three months
        c.add(Calendar.MONTH, -3);

        Date
                dateNow = new Date(),
                anyDaysAgo = c.getTime();

        // one day back: yesterday
        dateNow.setTime(dateNow.getTime() - (1000 * 60 * 60 * 24));

        Log.i("INFO", "yesterday: " + dateFormat_send.format(dateNow) +
                " 3 months ago " + dateFormat_send.format(anyDaysAgo));

        // The range runs from three months back to yesterday. dateNow was moved back by
        // 1000*60*60*24 = 86,400,000 ms, which fits in an int, so the product does not overflow
        // before it is subtracted.
        headerValues.put("startDate", dateFormat_send.format(anyDaysAgo));
        headerValues.put("endDate", dateFormat_send.format(dateNow));
        // charts=true is sent as a string header next to the range; getUpdatedStats calls the same
        // key without it.
        headerValues.put("charts", "true");
        Intent intent = BriratecRESTService.buildGetIntent(context,
                BriratecRESTService.class,
                user,
                RootUrl.getInstance().getUrlFromMap("get_charts"),
                resultReceiver,
                headerValues);
        context.startService(intent);
    }


    /**
     * Replies at once with code 0 and a fixed text; deviceId and context are not read.
     */
    public static void getMessages(Context context, String deviceId, ResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        BaseRESTService.ContentType.STRING.addToBundle(bundle, "get messages not supported");
        resultReceiver.send(0, bundle);
    }

    /**
     * Replies at once with code 0 and a fixed text, whatever the message ids are.
     */
    public static void postMessageStatus(Context context, String deviceId, String[] msgIds,
                                         ResultReceiver resultReceiver) throws JSONException {

        Bundle bundle = new Bundle();
        BaseRESTService.ContentType.STRING.addToBundle(bundle, "post message status not supported");
        resultReceiver.send(0, bundle);

    }
    /**
     * Reads sleep rows from Parse instead of the REST service. It replies from the find callback
     * with code 200 and a JSON string, or with code 0 and the fixed text "error returning".
     */
    public static void getSleep(final Context context, User user, final ResultReceiver resultReceiver) {
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("SleepData");
        parseQuery.whereEqualTo("userId", user.getBriratecUserId());
        // Rows are sorted oldest first and capped at 200. When more than 200 rows fall in the
        // window, the 200 oldest are the ones returned.
        parseQuery.orderByAscending("date");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        // Only rows whose date is within the last three calendar months, counted from the moment
        // of the call, match.
        parseQuery.whereGreaterThanOrEqualTo("date", c.getTime());
        parseQuery.setLimit(200);
        // The bundle is created before the query runs and is filled only inside the callback, once
        // for each reply.
        final Bundle bundle = new Bundle();
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjectList, ParseException e) {
                if (e != null || parseObjectList == null) {
                    if (e != null) {
                        // The Parse message is only logged under sleep_charts; the receiver gets
                        // the fixed error text instead.
                        Log.e("sleep_charts",e.getMessage());
                        BaseRESTService.ContentType.STRING.addToBundle(bundle, "error returning");
                        resultReceiver.send(0, bundle);
                    }
                } else {
                    try {

                        // Rows pass through ParseUtil.removeDuplicates before the JSON is built,
                        // so the reply follows that method's output rather than the raw query
                        // result.
                        parseObjectList = ParseUtil.removeDuplicates(parseObjectList) ;

                        // The reply shape is {"sleep":[{"logs":[...]}]}: one wrapper object inside
                        // a one-element array, with every row as an entry in logs.
                        JSONObject sleep = new JSONObject();
                        JSONArray sleepNight = new JSONArray();
                        JSONObject logsWrapper = new JSONObject();
                        JSONArray logs = new JSONArray();
                        // newest entries first
                        for (int i = parseObjectList.size() - 1; i >= 0; i--) {

                            // Walking the ascending list backwards puts the newest night first.
                            // Rows dated d1<d2<d3 come out in the order d3, d2, d1.
                            ParseObject sleepData = parseObjectList.get(i);
                            JSONObject log = new JSONObject();
                            // Each entry copies four columns: the log array as data, plus
                            // totalMinutes, typeMinutes and startTime. A JSONException while
                            // building an entry ends the loop and sends code 0 with the same fixed
                            // text.
                            log.put("data", sleepData.getJSONArray("log"));
                            log.put("totalMinutes", sleepData.getInt("totalMinutes"));
                            log.put("typeMinutes", sleepData.getJSONArray("typeMinutes"));
                            log.put("startTime", sleepData.getLong("startTime"));
                            logs.put(log);
                        }
                        logsWrapper.put("logs", logs);
                        sleepNight.put(logsWrapper);
                        sleep.put("sleep", sleepNight);

                        BaseRESTService.ContentType.STRING.addToBundle(bundle, sleep.toString());
                        resultReceiver.send(200, bundle);
                    } catch (JSONException j) {
                        Crashlytics.getInstance().core.logException(j);
                        Log.e("sleep_charts",j.getMessage());
                        BaseRESTService.ContentType.STRING.addToBundle(bundle, "error returning");
                        resultReceiver.send(0, bundle);
                    }
                }
            }
        });

    }
    /**
     * Stores the tile layout in the same UserConfiguration row that goals use. It replies with
     * code 200 and an empty bundle after a save, or code 0 with the text "error saving tiles".
     */
    public static void postTileConfiguration(final Context context, final User user, final ResultReceiver resultReceiver,
                                             final String tileList ) {
        ParseQuery<ParseObject> parseQuery = new ParseQuery<>("UserConfiguration");

        parseQuery.whereEqualTo("userId", user.getBriratecUserId());


        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                ParseObject tiles;

                // This matches postGoals: when no row matches, a new UserConfiguration row is
                // created for this user; other query errors are reported as code 0. Goals and
                // tiles therefore share one row per userId.
                if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    // Other query errors are logged only at info level and then replied as code 0;
                    // nothing is saved on this path.
                    Log.i("TILES", "Error saving to parse " + e.getMessage());
                    final Bundle bundle = new Bundle();
                    BaseRESTService.ContentType.STRING.addToBundle(bundle, "error saving tiles");
                    resultReceiver.send(0, bundle);
                    return;
                }
                if (e != null) {
                    // The not-found path logs the same error text even though it goes on to create
                    // and save a new row.
                    Log.i("TILES", "Error saving to parse " + e.getMessage());
                    tiles = new ParseObject("UserConfiguration");
                    tiles.put("userId", user.getBriratecUserId());
                    Log.i("TILES", "Created new user");
                } else {
                    tiles = parseObject;
                }

                 try {

                    // tileList must be the text of a JSON object that holds a tiles_configuration
                    // array, such as {"tiles_configuration":[...]}. Any other shape throws
                    // JSONException, which replies with code 0 before anything is saved.
                    JSONObject jsonObject =  new JSONObject(tileList);
                    JSONArray listOfTiles = jsonObject.getJSONArray("tiles_configuration");
                    // Only the array is kept, under listOfTiles, and it replaces any earlier list
                    // on the row; the rest of the parsed object is dropped.
                    tiles.put("listOfTiles", listOfTiles);

                // saveEventually is reached only after parsing succeeds. As in postGoals, its
                // callback may fire long after this query callback has finished.
                tiles.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            final Bundle bundle = new Bundle();
                            // Success sends an empty bundle, so unlike postGoals the caller gets
                            // no text with code 200.
                            resultReceiver.send(200, bundle);
                        } else {
                            final Bundle bundle = new Bundle();
                            BaseRESTService.ContentType.STRING.addToBundle(bundle, "error saving tiles");
                            resultReceiver.send(0, bundle);
                        }
                    }
                });
                } catch (JSONException e1) {
                    Log.e("TILES",e1.getMessage());
                    final Bundle bundle = new Bundle();
                    BaseRESTService.ContentType.STRING.addToBundle(bundle, "error saving tiles");
                    resultReceiver.send(0, bundle);
                }
            }});


    }


}
