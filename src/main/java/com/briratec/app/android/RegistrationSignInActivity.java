/*
 * Runs the sign-in and sign-up screen. It first fetches the server's root URL map and saves it in
 * shared preferences, then shows the registration options fragment, or shows an error dialog that
 * closes the app. Facebook login, email sign-in and email registration each build a JSON body and
 * send it through submitAuthRequestToServer. A successful login or create then loads the user
 * state. If height or weight is still missing, the profile-completion fragment is shown and its
 * values go to submitProfileUpdateRequest; otherwise the user is saved and BriratecMainActivity
 * starts. Every step shares the user field, the progress dialog and the handler, and each network
 * call goes through BriratecRESTService intents whose results come back on that handler.
 */
package com.briratec.app.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.FacebookRegistrationFragment;
import com.briratec.app.android.fragments.RegistrationFragment;
import com.briratec.app.android.fragments.RegistrationMainFragment;
import com.briratec.app.android.fragments.SignInFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.manager.FacebookManager;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;
import com.briratec.app.model.Motion;
import com.briratec.app.model.Profile;
import com.briratec.app.model.StatsActivityData;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.InternalStorageUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.UserUtil;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

/*
 * This activity provides the user the following options:
 *   Do nothing.
 *   Sign in via Facebook
 *   Sign in via Email
 *   Sign up via Email
 */
public class RegistrationSignInActivity extends FragmentActivity implements RegistrationFragment.OnRegistrationEntryCompleteListener,
  RegistrationMainFragment.OnRegistrationSelectedListener, SignInFragment.OnSignInPressed, FacebookRegistrationFragment.OnFacebookRegistrationEntryCompleteListener {

    private static final String TAG = "RegistrationSignIn";
    /**
     * Created during construction on the main thread; every ResultReceiver here is bound to it, so
     * server results run on the main thread after the current task ends.
     */
    private final Handler handler = new Handler();
    /**
     * One progress dialog shared by the auth, user-state, profile-update and save steps; each step
     * sets its message and shows it, and the matching result receiver dismisses it.
     */
    private BriratecProgressDialog dialog;
    /**
     * Handles Facebook login and logout and fetches the Facebook profile; it also receives every
     * activity result forwarded from onActivityResult.
     */
    private FacebookManager fbManager;
    /**
     * The user being signed in; each sign-in path replaces it, each REST intent is built from it,
     * server responses update it, and saveUserAndShowHomePage stores it.
     */
    private User user;

    /**
     * Sets the layout, syncs OpenUDID, prepares the Facebook manager and an empty user, and starts
     * the root URL request; the options fragment is only added once the URL map arrives.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_signin);
        OpenUDID_manager.sync(this);
        fbManager = new FacebookManager(this);
        user = new User();

        // A caller can pass the boolean extra "logout" set to true to clear the Facebook session
        // before any option is shown.
        final boolean logoutFacebook = getIntent().getBooleanExtra("logout", false);
        if (logoutFacebook) {
            fbManager.logoutFacebook();
        }

        // grab the root url mapping from server (if needed) and save in sharedprefs
        Log.d("RootUrlService", "does contain map on RegistrationSignInActivity launch: " + SharedPreferencesUtil.hasRootUrlMap(SharedPreferencesUtil.getUserPrefs(RegistrationSignInActivity.this)));

        RootUrl.getInstance().getRootUrlMapFromServer(this, user, false, 5, new RootUrl.UrlMapReceivedListener() {
            @Override
            public void onMapReceivedFromServer(Context context, JSONObject urlMap) {
                // A null map means the server could not be reached, so a dialog without progress
                // offers only a close button.
                if (urlMap == null) {
                    // cannot load the url ....launch progress dialog notifying user we can't access server
                    final BriratecProgressDialog dialog = new BriratecProgressDialog(RegistrationSignInActivity.this);
                    dialog.hideProgress();
                    dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                    dialog.setNegativeButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing stops BackgroundService as well as finishing this activity,
                            // so nothing keeps running once the user gives up.
                            stopService(new Intent(RegistrationSignInActivity.this, BackgroundService.class));
                            dialog.dismiss();
                            RegistrationSignInActivity.this.finish();
                        }
                    });
                    dialog.show();
                } else {
                    // The map is saved before the options fragment is added, so every path the
                    // user can choose starts after the saved map exists.
                    SharedPreferencesUtil.putUrlMapIntoSharedPrefs(SharedPreferencesUtil.getUserPrefs(RegistrationSignInActivity.this), urlMap.toString());

                    // show the registration options
                    getSupportFragmentManager().beginTransaction().replace(R.id.registration_content_frame, new RegistrationMainFragment()).commit();
                }
            }
        });

        // The shared dialog cannot be cancelled, so the user cannot back out of it while a request
        // is in flight; the failure branch above uses its own local dialog instead.
        dialog = new BriratecProgressDialog(this);
        dialog.setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps the shared dialog from staying attached while the activity is not
        // visible.
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "=============onActivityResult()===========");
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on whatever its requestCode; fbManager decides which results
        // belong to the Facebook login.
        fbManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        Log.d(TAG, "=============onSaveInstanceState()===========");
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies email, Facebook id, names, birthday and gender from the Facebook field map into a new
     * user and profile, then sends the Facebook access token and user to the auth endpoint.
     */
    public void loginBriratecWithFacebook(Map<String, String> fbInfo, final AccessToken accessToken) {
        user = new User();
        user.setUsername(fbInfo.get("email"));
        user.setFacebookId(fbInfo.get("facebookId"));
        user.setFirstName(fbInfo.get("firstName"));
        user.setLastName(fbInfo.get("lastName"));
        String bd = fbInfo.get("birthday");
        String gender = fbInfo.get("gender");
        Profile pf = new Profile();
        // convert date from MM/dd/yyyy to yyyy-MM-dd
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date d = df.parse(bd);
            bd = newFormat.format(d);
            pf.setBirthday(bd);
        } catch (ParseException e) {
            Log.e(TAG, "problem in loginBriratecWithFacebook", e);
        }
        // "FEMALE" in any case gives 1 and any other value gives 2; a missing gender also gives 1.
        if (gender != null) {
            pf.setGender(gender.equalsIgnoreCase("FEMALE") ? 1 : 2);
        } else {
            pf.setGender(1);
        }
        user.setProfile(pf);
        String user_body = HttpRequestUtil.constructUserFromFacebookParams(user, accessToken.getToken(), this);
        Log.i("INFO", "Auth: loginStriivwithFacebook");
        submitAuthRequestToServer(user_body);
    }

    /**
     * Shows the progress dialog, then asks Facebook for the user's fields; success continues to
     * the app login, and failure names the field that could not be read.
     */
    private void confirmPermissionsAccepted(final AccessToken accessToken) {
        dialog.show();
        fbManager.getUser(accessToken, new FacebookManager.GetUserCallback() {

            @Override
            public void success(Map<String, String> fbInfo) {
                loginBriratecWithFacebook(fbInfo, accessToken);
            }

            @Override
            public void failure(String field) {
                dialog.dismiss();
                Log.e(TAG, "callback from facebook FAILED");
                Crashlytics.getInstance().core.logException(new IllegalStateException("callback from facebook FAILED"));
                BriratecInfoDialog errorWarning;
                // A missing "birthday" field gets its own permission message; "email" and any
                // other field name get the email warning.
                switch (field) {
                    case "birthday":
                        errorWarning = new BriratecInfoDialog(RegistrationSignInActivity.this);
                        errorWarning.setWarningMode();
                        errorWarning.setMessage(R.string.missing_birthday_permission);
                        errorWarning.show();
                        break;
                    case "email":
                    default:
                        errorWarning = new BriratecInfoDialog(RegistrationSignInActivity.this);
                        errorWarning.setWarningMode();
                        errorWarning.setMessage(R.string.email_error_warning);
                        errorWarning.show();
                        break;
                }
            }
        });
    }

    /**
     * Starts the Facebook login with this activity; only a successful result goes on to the
     * permission check, while cancel and error are just logged.
     */
    private void beginFacebookLogin() {
        fbManager.startFbLogin(this, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                confirmPermissionsAccepted(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "the fb login request has been cancelled");
            }

            @Override
            public void onError(final FacebookException exception) {
                Log.e(TAG, "the fb login request has encountered an error", exception);
                Crashlytics.getInstance().core.logException(exception);
            }
        });
    }

    /*
     * Callback method for Registration.
     */
    @Override
    public void onRegistrationSelected(RegistrationPath path) {
        // The three handled paths start Facebook login or replace the content frame with the
        // registration or sign-in fragment; any other path value does nothing.
        switch (path) {
            case FacebookSignin: { // begin facebook sign in process
                Log.i(TAG, "begin Facebook Sign In flow.");
                LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_FB_START_LOGIN);
                beginFacebookLogin();
                break;
            }

            case RegisterNewUser: { // user wants to register with email
                Log.i(TAG, "Begin Create New User flow.");
                LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_EMAIL_START_SIGNUP);
                // The fragment is added to the back stack so Back returns to the options screen;
                // commitAllowingStateLoss lets the commit go through even after state has been
                // saved.
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_content_frame, new RegistrationFragment()).addToBackStack("registrationFragment").commitAllowingStateLoss();
                break;
            }

            case EmailSignin: { // user wants to sign in with email
                Log.i(TAG, "Begin Email Sign In flow.");
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_content_frame, new SignInFragment()).addToBackStack("SignInFragment").commitAllowingStateLoss();
                break;
            }
        }
    }

    /*
     * Callback from the RegistrationFragment that should be executed when
     * registration completes successfully and we can send the registration
     * message to the server.
     */
    @Override
    public void onRegistrationEntryComplete(User registeredUser, String jsonBody) {
        // The registered user replaces the current one so the auth intent and later steps use the
        // new account's details.
        user = registeredUser;
        Log.i("INFO", "Registartion Complete for " + registeredUser.getFirstName() + " " + registeredUser.getLastName());
        // submit the registration to the server
        dialog.setMessage(R.string.registering_with_briratec);
        dialog.show();
        Log.i("INFO", "Auth: onRegistrationEntryComplete");
        submitAuthRequestToServer(jsonBody);
        // The pairing screen flag is written right after the request is sent, before the server
        // answers, so it is set whether or not the registration later succeeds.
        showPairingScreenAfterSignIn(true);
    }

    @Override
    public void onFacebookRegistrationEntryComplete(double height, double weight, double stride, int units) {
        Log.i("INFO", "Facebook Registartion Complete");
        dialog.setMessage(R.string.updating_your_profile);
        dialog.show();
        // A user from Facebook sign-in may have no profile yet, so one is created before height,
        // weight and units are set.
        if (user.getProfile() == null) {
            user.setProfile(new Profile());
        }

        // Stride is only sent to the server; the local profile keeps height, weight and units.
        user.getProfile().setHeight(height);
        user.getProfile().setWeight(weight);
        user.getProfile().setUnits(units);
        // submit the profile update to server
        submitProfileUpdateRequest(height, weight, stride, units);
        showPairingScreenAfterSignIn(true);
    }

    /*
     * Callback from the SignInFragment that should be executed when
     * sign in is pressed with valid input so we send the request to
     * the server.
     */
    @Override
    public void onSignInPressed(final String email, final String password) {
        // Email sign-in starts from a new user holding the entered email and password, which the
        // auth intent and later requests are built from.
        user = new User();
        user.setUsername(email);
        user.setPassword(password);
        String jsonBody = HttpRequestUtil.constructUser(email, password, this);

        String msg = "Auth:";
        msg += " onSignInPressed";
        Log.i("INFO", msg);

        submitAuthRequestToServer(jsonBody);

        // The dialog is shown after the service starts, which is still safe because the receiver's
        // dismiss is posted to the handler and runs only after this method returns.
        dialog.setMessage(R.string.authenticating);
        dialog.show();
        // Passing false sets the default home fragment instead of pairing for returning users.
        showPairingScreenAfterSignIn(false);
    }

    // Authenticate Briratec User
    private void submitAuthRequestToServer(String jsonBody) {

        // Posts the JSON body to the "post_auth_user" URL and handles the reply on the handler; it
        // is shared by the Facebook, email sign-in and registration paths.
        Class<BriratecRESTService> hit = BriratecRESTService.class;
        ResultReceiver receiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(final int status, Bundle data) {
                // The dialog is dismissed first, so it is gone for every status before any
                // follow-up dialog or fragment appears.
                dialog.dismiss();


                String jsonStr = ServerConstants.getResponseStringFromBundle(data);
                BriratecInfoDialog errorWarning;
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            JSONObject obj = new JSONObject(jsonStr);
                            // The response is merged into the current user before the login and
                            // create flags are checked, so later requests use the updated user.
                            user = UserUtil.updateUser(null, user, obj);
                            // Only a true "login" or "create" flag leads to loading the user
                            // state; a reply with neither flag is checked for a missing or
                            // non-positive height or weight instead.
                            if ((obj.has("login") && obj.getBoolean("login")) || (obj.has("create") && obj.getBoolean("create"))) {
                                submitLoadUserStateRequest();
                            } else {
                                // In that case the profile-completion fragment is shown; a user
                                // with positive height and weight is only logged and stays on this
                                // screen.
                                if (user.getProfile() == null || user.getProfile().getHeight() <= 0.0 || user.getProfile().getWeight() <= 0.0) {
                                    // load the update profile fragment
                                    getSupportFragmentManager().beginTransaction().replace(R.id.registration_content_frame, new FacebookRegistrationFragment()).addToBackStack(null).commit();
                                }
                                user.logUserInfo();

                            }

                        } catch (JSONException e) {
                            // A reply that is not valid JSON finishes the activity without further
                            // steps.
                            Log.e(TAG, "problem in handleAuthResultFromServer", e);
                            RegistrationSignInActivity.this.finish();
                        }
                        break;
                    default:
                        errorWarning = new BriratecInfoDialog(RegistrationSignInActivity.this);
                        errorWarning.setWarningMode();
                        // Status 203 and any other positive status both show the wrong name or
                        // password message, but only 203 logs the body; zero or negative, e.g. -1,
                        // is treated as no connection to the server.
                        if (status == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
                            // unable to log in due to unauthorized email/facebook connection
                            Log.e(TAG, "can't log in: " + status + " with responseBody " + jsonStr);
                            errorWarning.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                        } else if (status > 0) {
                            // unable to log in due to bad email/password
                            Log.e(TAG, "can't log in:" + status);
                            errorWarning.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                        } else {
                            // server error
                            errorWarning.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                            Log.e(TAG, "can't connect to server, status code: " + status + "\nresponse body: " + jsonStr);
                        }
                        errorWarning.show();
                        break;
                }
            }
        };

        // The "appAuthRequest" extra marks this POST as an auth request for BriratecRESTService.
        Intent intent = BriratecRESTService.buildPostIntent(this, hit, user, RootUrl.getInstance().getUrlFromMap("post_auth_user"), jsonBody, receiver);
        intent.putExtra("appAuthRequest", true);
        this.startService(intent);
    }

    // Request the user state after a successful login and update the user information
    // so the fragments and activities can display it
    private void submitLoadUserStateRequest() {
        // Fetches the user state after a successful login or create, fills the user from it, and
        // then either asks for missing body data or saves the user and opens the home page.
        dialog.setMessage(R.string.loading);
        dialog.show();
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, this) {

            @Override
            public void onReceiveValidResult(int status, Bundle data) {
                dialog.dismiss();

                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        // update user information
                        String jsonStr = ServerConstants.getResponseStringFromBundle(data);
                        if (jsonStr != null) {
                            // After the state is merged, a missing profile or a height or weight
                            // of zero or less, e.g. height 0.0, leads to the profile-completion
                            // fragment; otherwise the user is saved and the main activity starts.
                            updateUserFromUserState(jsonStr);
                            // if weight/height update  user information
                            if (user.getProfile() == null || user.getProfile().getHeight() <= 0.0 || user.getProfile().getWeight() <= 0.0) { // we need to update user weight and height
                                // launch fragment to complete the user information
                                getSupportFragmentManager().beginTransaction().replace(R.id.registration_content_frame, new FacebookRegistrationFragment()).addToBackStack(null).commit();
                            } else {
                                saveUserAndShowHomePage();
                            }
                            user.logUserInfo();
                        }
                        // The land state request starts on every OK reply, even with an empty
                        // body, and runs alongside the fragment change or home page launch.
                        loadMyLandState();
                        break;

                    default:
                        // Other statuses are only logged; the dialog is already dismissed, so the
                        // user stays on the current screen.
                        Log.e(TAG, "status code: " + status);
                }
            }
        };

        ContentValues values = new ContentValues();
        // Asks for the profile, stats and milestones parts of the state for the current date.
        values.put("requestParam", "PROFILE,STATS,MILESTONES");
        values.put("activityDate", DateUtil.getCurrentDateAsString());

        Intent intent = BriratecRESTService.buildGetIntent(this, BriratecRESTService.class, user, RootUrl.getInstance().getUrlFromMap("get_user_state"), receiver, values);

        startService(intent);
    }

    // Submit the user info for posting on server
    private void submitProfileUpdateRequest(double height, double weight, double strideLength, int units) {
        // Posts height, weight, stride and units to the "post_profile" URL; only an OK reply goes
        // on to saving the user and opening the home page.
        Class<BriratecRESTService> hit = BriratecRESTService.class;
        String body = HttpRequestUtil.constructProfile(height, weight, strideLength, units);
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, this) {
            @Override
            public void onReceiveValidResult(final int status, Bundle data) {
                BriratecInfoDialog errorWarning;
                dialog.dismiss();
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        saveUserAndShowHomePage();
                        break;
                    default: {
                        // Every status other than OK shows the cannot-connect message and leaves
                        // the completion fragment in place, so the user can submit again.
                        errorWarning = new BriratecInfoDialog(RegistrationSignInActivity.this);
                        errorWarning.setWarningMode();
                        errorWarning.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                        errorWarning.show();
                        break;
                    }
                }
            }
        };

        Intent intent = BriratecRESTService.buildPostIntent(this, hit, user, RootUrl.getInstance().getUrlFromMap("post_profile"), body, receiver);

        this.startService(intent);
    }

    /**
     * Fetches the land state for the current date and stores the raw response in the internal file
     * "mylandsave.json"; it only logs failures and does not touch the dialog.
     */
    private void loadMyLandState() {
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, this) {

            @Override
            public void onReceiveValidResult(int status, Bundle data) {
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        String jsonStr = ServerConstants.getResponseStringFromBundle(data);
                        InternalStorageUtil.storeStringToFile(RegistrationSignInActivity.this, "mylandsave.json", jsonStr);
                        break;
                    default:
                        Log.e(TAG, "failure to load myland state, http code:" + status);
                }
            }
        };

        ContentValues values = new ContentValues();
        values.put("activityDate", DateUtil.getCurrentDateAsString());

        Intent intent = BriratecRESTService.buildGetIntent(this, BriratecRESTService.class, user, RootUrl.getInstance().getUrlFromMap("get_myland"), receiver, values);

        this.startService(intent);
    }

    /**
     * Copies email, names and profile fields from userState.user, then the motion stats from
     * userState.stats, into the current user.
     */
    private void updateUserFromUserState(String jsonStr) {

        try {
            JSONObject myLandMainObj = new JSONObject(jsonStr);
            // getJSONObject throws when a key is missing, so a missing "userState", "user" or
            // "stats" jumps to the catch; fields copied before that point stay set, e.g. when only
            // "stats" is missing the names and profile are kept but no motion data is loaded.
            JSONObject userState = myLandMainObj.getJSONObject("userState");
            if (userState != null) { // get user information
                JSONObject userObj = userState.getJSONObject("user");
                if (user == null) {
                    Log.e(TAG, "user is null in updateUserFromUserState");
                } else {
                    user.setUsername(userObj.getString("email"));
                    user.setFirstName(userObj.getString("firstName"));
                    user.setLastName(userObj.getString("lastName"));
                    Profile pf = user.getProfile();
                    if (pf == null) {
                        pf = new Profile();
                        user.setProfile(pf);
                    }
                    pf.updateProfile(userObj);
                }
                // load the daily stats
                JSONObject statsObj = userState.getJSONObject("stats");
                if (statsObj != null) {
                    // Extract all motion data
                    Motion motion = user.getMotionState();
                    if (motion == null) {
                        motion = new Motion();
                        user.setMotionState(motion);
                    }

                    // daily
                    if (statsObj.has("dailyMotions")) {
                        // The daily, weekly and all-time sections are each optional; one missing
                        // key just skips that type.
                        JSONObject obj = statsObj.getJSONObject("dailyMotions");
                        ActivityData adt = new ActivityData(obj);
                        motion.setActivityData(adt, Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                    }

                    // weekly
                    if (statsObj.has("weeklyMotions")) {
                        JSONObject obj = statsObj.getJSONObject("weeklyMotions");
                        ActivityData adt = new ActivityData(obj);
                        motion.setActivityData(adt, Motion.ActivityType.ACTIVITY_TYPE_WEEKLY);
                    }

                    // alltime
                    if (statsObj.has("totalMotions")) {
                        JSONObject obj = statsObj.getJSONObject("totalMotions");
                        ActivityData adt = new ActivityData(obj);
                        motion.setActivityData(adt, Motion.ActivityType.ACTIVITY_TYPE_ALLTIME);
                    }

                    // Energy
                    if (statsObj.has("energyCreated") || statsObj.has("energyEarned") || statsObj.has("energyConsumed")) {
                        // Energy is built from the whole stats object as soon as any one of the
                        // three energy keys is present.
                        Energy en = new Energy(statsObj);
                        motion.setEnergyData(en);
                    }

                    // Personal Best Daily
                    if (statsObj.has("bestMotions") && statsObj.has("bestIndividualMotions")) {
                        // Personal bests need both the totals and the individual-motion objects;
                        // with only one of them the type is skipped.
                        JSONObject mObj = statsObj.getJSONObject("bestMotions");
                        JSONObject iObj = statsObj.getJSONObject("bestIndividualMotions");
                        ActivityData adt = StatsActivityData.createStatsActivityData(mObj, iObj);
                        motion.setActivityData(adt, Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST);
                    }

                    // Personal Best Weekly
                    if (statsObj.has("bestWeeklyMotions") && statsObj.has("bestIndividualWeeklyMotions")) {
                        JSONObject mObj = statsObj.getJSONObject("bestWeeklyMotions");
                        JSONObject iObj = statsObj.getJSONObject("bestIndividualWeeklyMotions");
                        ActivityData adt = StatsActivityData.createStatsActivityData(mObj, iObj);
                        motion.setActivityData(adt, Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST_WEEKLY);
                    }

                    // Average Data
                    if (statsObj.has("totalMotionsForAverage") && statsObj.has("numAvgDays")) {
                        // The average is built from the summed totals together with the day count
                        // in "numAvgDays"; both keys must be present.
                        JSONObject mObj = statsObj.getJSONObject("totalMotionsForAverage");
                        JSONObject numObj = statsObj.getJSONObject("numAvgDays");
                        ActivityData adt = StatsActivityData.createAverageStatsActivityData(mObj, numObj);
                        motion.setActivityData(adt, Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE);
                    }


                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "problem in updateUserFromUserState", e);
        }
    }

    /**
     * Picks which home fragment BriratecMainActivity opens by writing its tag to the default
     * shared preferences.
     */
    private void showPairingScreenAfterSignIn(boolean showPairingScreen) {
        if (showPairingScreen) {
            // New users get the pairing screen and have the tutorial flag reset so they see it.
            SharedPreferencesUtil.setHomeFragmentTag(PreferenceManager.getDefaultSharedPreferences(this), BriratecMainActivity.FragmentType.PAIRING.getTag());
            SharedPreferencesUtil.setHasSeenTutorial(this, false);
        } else {
            SharedPreferencesUtil.setHomeFragmentTag(PreferenceManager.getDefaultSharedPreferences(this),
                    BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());
        }
    }

    /* Call AsyncTask to write the user into SharedPreferences in the background,
        then launch BriratecMainActivity
     */
    private void saveUserAndShowHomePage() {
        // The progress spinner is hidden and only the configuring message remains while the user
        // is written.
        dialog.hideProgress();
        dialog.setMessage(R.string.configuring_app);
        dialog.show();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // store user in shared prefs
                SharedPreferences mPrefs = getSharedPreferences("user", MODE_PRIVATE);
                // The write runs off the main thread and returns whether it succeeded;
                // onPostExecute then runs on the main thread with that result.
                return SharedPreferencesUtil.putUserIntoSharedPrefImmediate(mPrefs, user);
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // If the write fails, the activity finishes without starting BriratecMainActivity.
                if (result) {
                    Intent intent = new Intent();
                    intent.setClass(RegistrationSignInActivity.this, BriratecMainActivity.class);
                    // BriratecMainActivity gets "from_login" so it can tell this launch path apart.
                    intent.putExtra("from_login", true);

                    startActivity(intent);
                    RegistrationSignInActivity.this.finish();
                } else {
                    RegistrationSignInActivity.this.finish();
                }
            }
        }.execute();
    }

    /**
     * The options a registration fragment can report back to onRegistrationSelected.
     */
    public enum RegistrationPath {
        FacebookSignin,
        EmailSignin,
        RegisterNewUser,
        SkipRegistration
    }
}
