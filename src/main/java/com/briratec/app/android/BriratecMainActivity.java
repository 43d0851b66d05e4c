/*
 * Hosts the signed-in screen of the app: a sliding side menu plus one content area. The content
 * area shows one fragment at a time, chosen by FragmentType and tracked on a custom FragmentStack
 * rather than the FragmentManager back stack. Startup first confirms the user through
 * ConfirmUserUtil, then loads the RootUrl map from the server or from preferences, then starts and
 * binds BackgroundService. Once bound, the activity sends numeric-code requests through a
 * Messenger and routes the replies in handleMessage to whichever tiles, pairing, device options or
 * other fragments exist at that moment. It also binds the in-app billing service to read owned
 * purchases, and queries Parse for settings, obsolete versions and tile layouts. Shared state
 * includes the current user me, the cached daily ActivityData, the service messenger, and flags
 * that hold back work until the service connects.
 */
package com.briratec.app.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.briratec.app.android.alarm.AlarmSetFragment;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.alarm.AlarmsListFragment;
import com.briratec.app.android.alertmessages.AlertMessageUtil;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.android.charts.WebChartsFragment;
import com.briratec.app.android.chat.ChatConversationFragment;
import com.briratec.app.android.chat.ChatNewFragment;
import com.briratec.app.android.chat.ChatThreadsFragment;
import com.briratec.app.android.dialogs.FirmwareUpdateDialog;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.AddFriendsFragment;
import com.briratec.app.android.fragments.AppGalleryFragment;
import com.briratec.app.android.fragments.AppLinkFragment;
import com.briratec.app.android.fragments.AppSettingsFragment;
import com.briratec.app.android.fragments.BackableFragment;
import com.briratec.app.android.fragments.DeviceDebugInfoFragment;
import com.briratec.app.android.fragments.DeviceOptionsFragment;
import com.briratec.app.android.fragments.GeneralNotificationSettingsFragment;
import com.briratec.app.android.fragments.GoalSettingsFragment;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.fragments.LeaderboardFragment;
import com.briratec.app.android.fragments.BriratecNavigationFragment;
import com.briratec.app.android.fragments.BriratecWebViewFragment;
import com.briratec.app.android.fragments.TestFragment;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.fragments.TipsFragment;
import com.briratec.app.android.fragments.TutorialFragment;
import com.briratec.app.android.fragments.TutorialVideoFragment;
import com.briratec.app.android.fragments.UpdatableFragment;
import com.briratec.app.android.fragments.UserProfileFragment;
import com.briratec.app.android.fragments.UserSettingsFragment;
import com.briratec.app.android.fragments.WalgreensFragment;
import com.briratec.app.android.handler.SafeHandler;
import com.briratec.app.android.handler.SafeHandlerListener;
import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.android.pairing.PairingErrors;
import com.briratec.app.android.pairing.PairingFragment;
import com.briratec.app.constants.SharedPrefsConstants;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.ConfirmUserUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.InternalStorageUtil;
import com.briratec.app.util.LocationUtil;
import com.briratec.app.util.PurchasesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.TerminateUtil;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.datatypes.ConnectionStage;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Activity of Briratec. This hosts the main fragments as well as the side menu.
 */
@SuppressLint("NewApi")
public class BriratecMainActivity extends FragmentActivity implements SocialManager.SocialManagerListener,
        UserProfileFragment.UserProfileFragmentOnCompleteListener,
        FirmwareUpdateDialog.FirmwareUpdateCallBack,
        SafeHandlerListener,
        EnabledFeaturesUtil.ServiceResultListener {
    /**
     * Bundle key read by switchToFragment. When it is true on a fresh (non-replayed) switch, the
     * custom stack is reset before the new entry is pushed. Only the home entry is kept, unless
     * the target is home itself, in which case the stack is emptied first.
     */
    public static final String BUNDLE_CLEAR_STACK = "bundle_clear_stack";
    /**
     * Bundle key read by setVisibilityAndTextFromFragmentType. When it is absent, the menu button
     * is shown. Some fragment types (pairing, alarms, purchases) hide the button afterwards no
     * matter what this key says.
     */
    public static final String SHOW_MENU = "show_menu";
    private static final String TAG = "TAG_Briratec_MainActivity";
    /**
     * Action string for the local broadcast that triggers logoutReceiver. The receiver is
     * registered only after onResume's user check succeeds, and it is unregistered again in
     * onPause.
     */
    public static final String LOGGED_OUT_RECEIVER = "loggedout";
    /**
     * Action string for the local broadcast handled by alarmsChangedReceiver. It has the same
     * registration window as the logout action: from a successful onResume check until onPause.
     */
    public static final String ALARMS_CHANGED_RECEIVER = "alarms_changed";
    /**
     * Header title view, looked up in initStartingLayout. Both setFragmentTitle overloads write to
     * it, so neither may run before the layout is built.
     */
    private TextView fragmentTitle;

    private static final String DEBUG = "debug";
    public static boolean debug = false;
    /**
     * Set when Parse delivers a probability before the service messenger exists.
     * onServiceConnected checks this flag and resends heartbeatPostProbability, so the value is
     * not lost when the query finishes first.
     */
    private boolean needsSetHeartbeatPostProbability = false;
    /**
     * Last known device connection state. It is updated by the 1101, 2228 and 2229 service
     * messages and exposed through isConnected().
     */
    private boolean isConnected = false;
    /**
     * Stays true until a status update reports the device connected while the tiles fragment
     * exists. Only that first qualifying update calls onConnected and triggers a new-data check.
     * Updates that arrive while the tiles screen is absent leave the flag set.
     */
    private boolean firstStatusUpdate = true;

    /**
     * Set by openLocationSettings and cleared in onPostResume. This way the return from the system
     * location screen is acted on exactly once.
     */
    private boolean inLocationSettings = false;
    /**
     * Set by openNotificationAccessSettings and cleared in onPostResume, so only the first resume
     * after leaving that system screen checks whether access was granted.
     */
    private boolean inNotificationAccessSettings = false;

    /**
     * Right-side header buttons, each tied to its view id. setRightButtonVisible hides every one
     * of these except the id it is given, so at most one right button shows at a time.
     */
    public enum RightButton {
        FRIENDS(R.id.friendsButton),
        REFRESH(R.id.refreshButton),
        COMPOSE(R.id.composeButton),
        PORTRAIT(R.id.portrait),
        ADD_FRIENDS(R.id.addFriendButton),
        SAVE(R.id.saveButton),
        CALENDAR(R.id.calendarButton),
        ;
        private final int viewId;
        RightButton(int viewId) {
            this.viewId = viewId;
        }
        public int getViewId() {
            return viewId;
        }
    }
    /**
     * Left-side header buttons. setLeftButtonVisible shows at most one of the menu and back
     * buttons and hides the other.
     */
    public enum LeftButton {
        MENU(R.id.nav_button),
        BACK(R.id.back_button);
        private final int viewId;
        LeftButton(int viewId) {
            this.viewId = viewId;
        }
        public int getViewId() {
            return viewId;
        }
    }
    /**
     * Screen types, each with a tag. The tag is used both as the FragmentManager tag for lookups
     * and as the stored home-screen preference. MY_LAND and FEEDBACK have tags but open activities
     * rather than fragments.
     */
    public enum FragmentType {
        MY_PROFILE("fragment_USER_PROFILE"),
        /**
         * The suffix keeps another user's profile under a different tag from MY_PROFILE. Lookups
         * of the own profile therefore never return a friend's profile fragment.
         */
        USER_PROFILE("fragment_USER_PROFILE:other"),
        CHART("fragment_CHART"),
        APP_GALLERY("fragment_APP_GALLERY"),
        APP_LINK("fragment_APP_LINK"),
        ADD_FRIENDS("fragment_ADD_FRIENDS"),
        TIPS("fragment_TIPS"),
        PAIRING("fragment_PAIRING"),
        TEST("fragment_TEST"),
        TILES("fragment_TILES"),
        CHAT_THREADS("fragment_CHAT_THREADS"),
        CHAT_CONVERSATION("fragment_CHAT"),
        CHAT_NEW("fragment_CHAT_NEW"),
        LEADERBOARD("fragment_LEADERBOARD"),
        GOAL_SETTINGS("fragment_GOAL_SETTINGS"),
        APP_SETTINGS("fragment_APP_SETTINGS"),
        USER_SETTINGS("fragment_USER_SETTINGS"),
        WEB_VIEW("fragment_WEB_VIEW"),
        DEVICE_SETTINGS("fragment_DEVICE_OPTIONS"),
        DEVICE_INFO("fragment_DEVICE_DEBUG_INFO"),
        /**
         * Handled by startActivityFromFragmentType, which starts an activity. switchToFragment
         * returns before any fragment or stack work happens for this type.
         */
        MY_LAND("my_land_not_a_fragment"),
        FEEDBACK("feedback_not_a_fragment"),
        ALARMS_LIST("fragment_ALARMS"),
        ALARM_SET("fragment_ALARM_SET"),
        WALGREENS("fragment_WALGREENS"),
        IN_APP_PURCHASES("InAppPurchasesFragment"),
        TUTORIAL("fragment_TUTORIAL"),
        GENERAL_NOTIFICATION_SETTINGS("fragment_NOTIFICATIONS"),
        WEB_CHARTS("fragment_WEBCHARTS"),
        TUTORIAL_VIDEO_WEBVIEW("fragment_TUTORIAL_VDIEO"),
        ;
        private final String tag;
        FragmentType(String tag) {
            this.tag = tag;
        }
        public String getTag() {
            return tag;
        }

        /**
         * Home type. It is the single entry kept by FragmentStack.removeAllButHome and the type
         * compared against in switchToFragment's clear-stack branch.
         */
        public static FragmentType getDefaultHomeType() {
            return TILES;
        }
    }

    /**
     * Created at the start of onCreate, before the user check finishes. goBack and the logout
     * receiver can therefore use it even if completeOnCreate never runs.
     */
    private FragmentStack fragmentStack;
    /**
     * Custom back stack of fragments, used in place of the back stack of
     * {@link android.support.v4.app.FragmentManager}.
     * <br/><br/>
     * It uses FragmentTypeAndBundle objects for its members, to link any given bundle to
     * the fragment to which it's associated.
     */
    private class FragmentStack {
        /**
         * Bundle flag that marks a switch replaying an entry already on the stack. With it set,
         * switchToFragment neither pushes a new entry nor skips the switch as a duplicate of the
         * top entry.
         */
        public static final String FROM_STACK = "from_stack";

        /**
         * The last element is the top of the stack. Each entry keeps the Bundle that was passed
         * when that screen was opened, so going back reopens the screen with the same arguments.
         */
        private final ArrayList<FragmentTypeAndBundle> mStack;

        FragmentStack() {
            mStack = new ArrayList<>();
        }

        public boolean isEmpty() {
            return mStack.isEmpty();
        }

        public void clear() {
            mStack.clear();
        }

        /**
         * Leaves exactly one TILES entry with a null bundle. Backing out of the screen pushed next
         * therefore lands on the home screen, and one more back finishes the activity.
         */
        public void removeAllButHome() {
            mStack.clear();
            mStack.add(new FragmentTypeAndBundle(FragmentType.getDefaultHomeType(), null));
        }

        public void add(FragmentTypeAndBundle ftab) {
            mStack.add(ftab);
        }

        /**
         * Removes and returns the top entry. On an empty stack ArrayList.remove(-1) throws, which
         * is why goBack checks isEmpty before calling it.
         */
        public FragmentTypeAndBundle pop() {
            return mStack.remove(mStack.size() - 1);
        }

        /**
         * Same precondition as pop: the stack must not be empty. switchToFragment and
         * reincarnateOrUpdateCurrentFragment check isEmpty before peeking.
         */
        public FragmentTypeAndBundle peek() {
            return mStack.get(mStack.size() - 1);
        }

        public int size() {
            return mStack.size();
        }
    }

    /**
     * Pairs a screen type with the exact Bundle object used to open it. setUpNewFragment writes
     * keys such as user into that same object. When goBack replays an entry, those keys are
     * already present and are then overwritten with the current me.
     */
    public class FragmentTypeAndBundle {
        public final FragmentType fragmentType;
        public final Bundle bundle;
        public FragmentTypeAndBundle(FragmentType fragmentType, Bundle bundle) {
            this.fragmentType = fragmentType;
            this.bundle = bundle;
        }
    }

    /**
     * Last value read from the Parse AppSettings row. It is kept in a field so onServiceConnected
     * can resend it if the service was not bound when it arrived.
     */
    private float heartbeatPostProbability;
    /**
     * Filled by extractLinkedVendorInfo from status and registration messages. It is persisted by
     * saveLinkedVendorInfo, passed to the pairing screen, and cleared to null by
     * removeLinkedVendorInfo when the device is deregistered.
     */
    private Peripheral.BriratecVendor linkedVendor;
    private Peripheral.BriratecManufacturer linkedManufacturer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the rest of startup, so failures later in onCreate or
        // completeOnCreate are captured with the native crash handler included.
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Must exist before the ConfirmUserUtil callbacks, the receivers or onBackPressed touch
        // it. Those can all run before completeOnCreate builds the first screen.
        fragmentStack = new FragmentStack();

        // Provides the header views, buttons and content_frame that initStartingLayout and
        // switchToFragment look up by id.
        setContentView(R.layout.content_frame);

        // True only when the launching intent carries from_login. It forces a fresh URL map
        // download in completeOnCreate. The same extra is read again there to pull alarms and tile
        // settings.
        final boolean fromLogin = getIntent().getBooleanExtra("from_login", false);

        // Default preferences hold app-wide values such as the home fragment tag and the
        // device-enabled flags written by getAllowedDevicesFromParse.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The user preferences file holds the signed-in user, tile configuration, app version and
        // battery reminder state. Most SharedPreferencesUtil calls in this class read or write it.
        mPrefs = getSharedPreferences("user", 0);

        // Runs only when the user and session check passes. It reads me from preferences first,
        // because completeOnCreate and everything it calls dereference the user.
        Runnable onSuccessRun = new Runnable() {
            @Override
            public void run() {
                // check for user in shared preferences
                me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);

                completeOnCreate(fromLogin);
            }
        };
        // A failed check leaves for sign-in with logout false. me is therefore not cleared, and
        // the sign-in activity gets no logout extra.
        Runnable onFailureRun = new Runnable() {
            @Override
            public void run() {
                // the user is not valid or the request to confirm the user was unsuccessful,
                // so start/return to sign in screen
                exitAndStartSignIn(false);
            }
        };

        // On a new instance me is still null here, because it is assigned only inside the
        // callbacks. All of the remaining startup work happens in onSuccessRun once the check
        // reports back.
        ConfirmUserUtil.checkValidUserAndSession(this, me, mPrefs, onSuccessRun, onFailureRun);
    }

    /**
     * to be run after verifying that the user is a valid user
     *
     * @param fromLogin - did the user just login?
     */
    private void completeOnCreate(boolean fromLogin) {
        // check whether root url map exists in shared prefs - if not, get it, start the service
        if (fromLogin || !SharedPreferencesUtil.hasRootUrlMap(SharedPreferencesUtil.getUserPrefs
                (this)) || !SharedPreferencesUtil.getLastAppVersion(mPrefs, "1.0.215p").equals("1.0.215p")) {
            // The map is fetched behind a blocking dialog in three cases: the user just logged in,
            // no map is stored, or the last app version read from mPrefs differs from the literal
            // in the condition. The same literal is passed as the default, so a missing stored
            // version counts as a match.
            Log.d("RootUrlService", "app has been updated, loading map from server");

            // The dialog cannot be cancelled, so the user cannot interact with the screen before
            // onUrlMapReady starts and binds the background service.
            final BriratecProgressDialog dialog = new BriratecProgressDialog(BriratecMainActivity.this);
            dialog.setMessage(R.string.configuring_app);
            dialog.setCancelable(false);
            dialog.show();

            // The flag and the count are passed through to RootUrl unchanged. The listener handles
            // both outcomes, a received map and a null one, and dismisses the dialog in each.
            RootUrl.getInstance().getRootUrlMapFromServer(BriratecMainActivity.this, me, true,
                    5, new RootUrl.UrlMapReceivedListener() {
                        @Override
                        public void onMapReceivedFromServer(Context context, JSONObject mapFromServer) {
                            // A null map falls back to the copy in preferences. The map is
                            // stored only for a non-null one.
                            if (mapFromServer != null) {
                                // Starts the service and helpers first, then persists the fresh
                                // map to the user preferences so the next launch can take the fast
                                // branch.
                                onUrlMapReady();
                                dialog.dismiss();
                                SharedPreferencesUtil.putUrlMapIntoSharedPrefs(SharedPreferencesUtil
                                        .getUserPrefs(BriratecMainActivity.this), mapFromServer.toString());

                                Log.d("RootUrlService", "refreshRootUrlMap() on starting BriratecMainActivity");
                                Log.d("RootUrlService", "does contain map on BriratecMainActivity launch after refresh: " + SharedPreferencesUtil.hasRootUrlMap(mPrefs));

                            } else {
                                // With no map from the server, the stored copy is loaded, so
                                // startup still reaches onUrlMapReady. The dialog is dismissed on
                                // this path too.
                                RootUrl.getInstance().loadUrlMapFromSharedPrefs(BriratecMainActivity.this);
                                onUrlMapReady();
                                dialog.dismiss();
                            }
                        }
                    });
        } else {
            // Fast path: the stored map is loaded synchronously and used at once. The background
            // refresh that follows only overwrites the stored copy for the next launch and does
            // not call onUrlMapReady a second time.
            Log.d("RootUrlService", "app has not been updated, loading existing map from shared prefs");
            RootUrl.getInstance().loadUrlMapFromSharedPrefs(BriratecMainActivity.this);
            onUrlMapReady();
            RootUrl.getInstance().getRootUrlMapFromServer(BriratecMainActivity.this, me, false,
                    0, new RootUrl.UrlMapReceivedListener() {
                        @Override
                        public void onMapReceivedFromServer(Context context, JSONObject urlMap) {
                            if(urlMap != null) {
                                SharedPreferencesUtil.putUrlMapIntoSharedPrefs(SharedPreferencesUtil
                                        .getUserPrefs(BriratecMainActivity.this), urlMap.toString());
                            }
                        }
                    });
        }

        // Tags crash reports with the user id. This runs after onSuccessRun has reloaded me from
        // preferences.
        Crashlytics.getInstance().core.setUserIdentifier(me.getBriratecUserId() + "");
        
        setTheme(R.style.AppTheme);

        // initialize enabled/disabled feature set
        EnabledFeaturesUtil.getFeatureSetFromSharedPrefsImmediate(this);

        if(me != null)
            Crashlytics.getInstance().core.setUserEmail(me.getUsername());


        // After a fresh login, local purchase flags are reset and alarms are pulled from the
        // server. notificationSettingsCheck is also set, which holds the two notification requests
        // until onServiceConnected. On an ordinary launch, alarms not yet synced are pushed
        // instead.
        if(getIntent().getBooleanExtra("from_login", false)) {
            InAppPurchasesFragment.Product.resetAllPurchases();
            AlarmUtil.pullAlarmsFromServer(this);
            notificationSettingsCheck = true;
        } else {
            AlarmUtil.pushUnsyncedAlarmsToServer(this);
        }

        // Runs only after login, synchronously. Its listOfTiles result is stored in mPrefs before
        // initStartingLayout creates the tiles fragment that reads it.
        if(getIntent().getBooleanExtra("from_login", false))
            getTileConfigFromParse(me, mPrefs);

        // Must run before anything touches menu, briratecLogo or fragmentTitle. The later dialogs
        // and service callbacks rely on the layout being in place.
        initStartingLayout();
        writeToHeartbeatFile();
        saveCurrentParseInstallation();
        // Starts the AppSettings version chain at 1.0. loadAppSettings follows newVersion links
        // until it reaches a self-referencing row.
        loadAppSettings("1.0");
        checkVersionValidation();
        checkCertainVersions();

        // Billing is bound last. getPurchases runs only from the connection callback, once a
        // binder has arrived.
        bindInAppBillingService();
    }

    /**
     * to be called after the RootUrl class has been initialized with a URL map
     */
    private void onUrlMapReady() {
        // startService keeps BackgroundService running apart from this binding. bindService then
        // hands its messenger to backgroundServiceConnection, which registers mMessenger for
        // replies.
        startService(new Intent(this, BackgroundService.class));
        doBindBackgroundService();

        // Both helpers run only once a URL map is in place, since they are called from here and
        // nowhere before the map is loaded.
        AppLinkUtil.findWalgreensStatus(this);
        PurchasesUtil.sendUnsyncedReceipts(this, me);
    }

    /**
     * Side menu content. Its tag, Briratec_Navigation_Fragment, is what updateMenuSelection and
     * reincarnateOrUpdateCurrentFragment look it up by.
     */
    private BriratecNavigationFragment briratecNavigationFragment;
    /**
     * Created in initStartingLayout. switchToFragment, the nav button and swipeToOpenMenu call it
     * without a null check. onBackPressed falls back to the default back behavior while it is
     * still null.
     */
    private SlidingMenu menu;

    /**
     * Wires the header and the sliding menu, installs the navigation fragment, and opens the saved
     * home screen. It also sets briratecLogo and fragmentTitle, which every later title or header
     * change uses.
     */
    private void initStartingLayout() {
        briratecLogo = (ImageView)findViewById(R.id.briratecNavIcon);
        fragmentTitle = (TextView)findViewById(R.id.briratecFragmentTitle);

        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        // One named build flavor lets the menu open with an edge swipe. Every other flavor opens
        // it only through the nav button, unless swipeToOpenMenu later changes the mode.
        switch (BuildConfig.FLAVOR) {
            case "acerRedesign":
                menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                break;
            default:
                menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setSecondaryShadowDrawable(R.drawable.reverse_shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.nav_menu_frame);
        ImageButton backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The header back button follows the same path as the hardware back key: close the
                // menu, let the fragment handle it, or pop the custom stack.
                onBackPressed();
            }
        });
        ImageButton navButton = (ImageButton)findViewById(R.id.nav_button);
        navButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Toggles the menu. Opening it also closes the chart sub-menu, if a chart fragment
                // exists, and logs a menu-screen event. Closing it logs nothing.
                if(menu.isMenuShowing()) {
                    menu.showContent();
                } else {
                    menu.showMenu();
                    dismissSubMenus();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.MENU_SCREEN);
                }
            }

        });
        briratecNavigationFragment = new BriratecNavigationFragment();
        // Only in debug mode does the navigation fragment receive the user id as an argument.
        if(BriratecApplication.DEBUG_MODE) {
            Bundle bundle = new Bundle();
            bundle.putLong("briratecUserId", me.getBriratecUserId());
            briratecNavigationFragment.setArguments(bundle);
        }
        // replace uses the nav_menu_frame container from the menu layout attached just above, so
        // it must come after setMenu.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_menu_frame, briratecNavigationFragment, "Briratec_Navigation_Fragment")
                .commit();

        // The first screen is the type whose tag matches the saved home tag in prefs, opened with
        // the current user in its bundle. That switch becomes the bottom entry of fragmentStack.
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", me);

        switchToFragment(getFragmentTypeByTag(SharedPreferencesUtil.getHomeFragmentTag(prefs)), bundle);
    }

    /**
     * Follows a chain of AppSettings rows. A row whose newVersion differs from its version
     * triggers a query for newVersion. A row where they match (ignoring case) supplies
     * heartbeatPostProbability. Example: row 1.0 with newVersion 1.1, then row 1.1 with newVersion
     * 1.1, yields the probability from row 1.1 after two queries. A query error ends the chain
     * with nothing sent.
     */
    private void loadAppSettings(final String version) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AppSettings");
        query.whereEqualTo("version", version);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    if(object.getString("version").equalsIgnoreCase(object.getString("newVersion"))){
                        heartbeatPostProbability = object.getNumber("heartbeatPostProbability").floatValue();

                        setHeartbeatPostProbability(heartbeatPostProbability);
                    }
                    else{
                        loadAppSettings(object.getString("newVersion"));
                    }
                }
            }
        });
    }

    /**
     * Looks for an ObsoleteVersion row with the installed versionName. If one exists, a dialog
     * that cannot be cancelled is shown, and its button finishes the activity. If the lookup finds
     * nothing, object is null and no dialog appears.
     */
    private void checkVersionValidation() {
        try {
            String currentVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            ParseQuery<ParseObject> query = ParseQuery.getQuery("ObsoleteVersion");
            query.whereEqualTo("version", currentVersion);
            query.getFirstInBackground(new GetCallback<ParseObject>() {

                @Override
                public void done(ParseObject object, ParseException e) {
                    if(object != null) {
                        BriratecInfoDialog briratecDialog = new BriratecInfoDialog(BriratecMainActivity.this);
                        briratecDialog.setCancelable(false);
                        briratecDialog.setTitle(R.string.force_update_header);
                        briratecDialog.setMessage(R.string.force_update_desc);
                        briratecDialog.setPositiveButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        briratecDialog.show();
                    }
                }

            });
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "problem checking version validation", e);
        }
    }

    /**
     * Suggests an OS upgrade only when Build.MODEL and Build.VERSION.RELEASE both equal the one
     * pair of literals checked here. Every other device skips the dialog.
     */
    private void checkCertainVersions(){
        // suggest an OS upgrade on Nexus 5 devices running Android 4.4.2
        if(Build.MODEL.equals("Nexus 5")  && Build.VERSION.RELEASE.equals("4.4.2")) {
            BriratecInfoDialog briratecDialog = new BriratecInfoDialog(BriratecMainActivity.this);
            briratecDialog.setMessage(R.string.suggest_upgrade);
            briratecDialog.show();
        }
    }

    /**
     * Sends the probability to the service under code 1015 in the prob key when the messenger
     * exists. Otherwise it records that onServiceConnected must resend it. A RemoteException is
     * only printed, and the pending flag is still cleared.
     */
    private void setHeartbeatPostProbability(float prob){
        if (backgroundServiceMessenger != null) {
            Bundle b = new Bundle();
            b.putFloat("prob",prob);

            Message m = Message.obtain();
            m.what = 1015;
            m.setData(b);

            try {
                backgroundServiceMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            needsSetHeartbeatPostProbability = false;
        } else {
            needsSetHeartbeatPostProbability = true;
            Log.i(TAG,"no probability");
        }
    }

    /**
     * Empty override: nothing is added to outState, and the superclass method is not called from
     * here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Reads the UserConfiguration row for the user id with getFirst, so the caller waits for the
     * result. listOfTiles holds ordinals into TileSaveType: for example, [2,0] stores the third
     * constant, then the first. A missing row leaves the stored configuration as it was. A row
     * without the array stores an empty list.
     */
    private static void getTileConfigFromParse(User me,SharedPreferences mPrefs) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserConfiguration");
        Log.i("TILES", "user: " + me + " query:" + query);

        query.whereEqualTo("userId", me.getBriratecUserId());

        ParseObject object = null;
        try {
            object = query.getFirst();
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (object  != null) {
            JSONArray jsonArray = object.getJSONArray("listOfTiles");

            ArrayList<DraggableTileView.TileSaveType> list = new ArrayList<DraggableTileView.TileSaveType>();

            if(jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // Each integer indexes TileSaveType.values(). An entry that cannot be read
                        // as an int is logged and skipped, so the remaining tiles keep their
                        // order.
                        list.add(DraggableTileView.TileSaveType.values()[jsonArray.getInt(i)]);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
            SharedPreferencesUtil.putTileConfiguration(mPrefs, list);
        }
    }

    /**
     * Copies three boolean flags from the first DeviceEnabled row into the default preferences
     * with apply. If no row comes back and there is an error, only the error is logged.
     */
    private void getAllowedDevicesFromParse() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("DeviceEnabled");

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (parseObject != null) {
                    prefs.edit().putBoolean("BandEnabled", parseObject.getBoolean("BandEnabled"))
                            .putBoolean("TouchEnabled", parseObject.getBoolean("TouchEnabled"))
                            .putBoolean("PlayEnabled", parseObject.getBoolean("PlayEnabled"))
                            .apply();
                } else if (e != null) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Appends one CSV line per onCreate, e.g. "m,<current UTC time>,BriratecMainActivity
     * onCreate()".
     */
    public void writeToHeartbeatFile() {
        // Runs once per onCreate that passes the user check. The append happens in the background,
        // so startup does not wait on file I/O.
        String newString = "m," + DateUtil.getCurrentTimeUTC() + ",BriratecMainActivity onCreate()\n";
        InternalStorageUtil.appendFileInBackground(this, "heartbeat.csv", newString);
    }

    public void saveCurrentParseInstallation() {
        // saveEventually is called off the main thread. Parse queues the save and completes it
        // when a connection is available.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ParseInstallation.getCurrentInstallation().saveEventually();
                return null;
            }
        }.execute();
    }

    /**
     * Whether the user manually asked for a firmware update check
     */
    private boolean userIsAskingForUpdate;

    /**
     * A manual request first clears the don't-show-update preference. The ready-to-install dialog
     * can then appear again even if the user had turned it off.
     */
    public void checkFirmwareFile(boolean manual) {
        userIsAskingForUpdate = manual;
        if(userIsAskingForUpdate){
            SharedPreferencesUtil.setDontShowUpdate(this, false);
        }

        checkFirmwareFile();
    }

    /**
     * Send off a message to checkFirmware in service
     */
    private void checkFirmwareFile() {
        // If the peripheral is already updating, no check is sent. onInstall runs with isPlaya
        // false, which ignores the file name and reopens the pairing screen in firmware-update
        // mode, and the manual flag is cleared.
        if(PeripheralManager.getInstance(this).isUpdating()) {
            userIsAskingForUpdate = false;
            onInstall("njienugsj", false);
        } else {
            // Code 2030 goes to the service. While the service is unbound,
            // sendMessageToBackgroundService only logs it, and userIsAskingForUpdate stays as set.
            Message message = Message.obtain();
            message.what = 2030;
            sendMessageToBackgroundService(message);
        }
    }

    /**
     * Firmware update progress dialog
     */
    private FirmwareUpdateDialog firmwareUpdateDialog;

    /**
     * dialog shown to tell the user that a requested update is being prepared
     */
    private BriratecInfoDialog updateWaitDialog;
    /**
     * Show a dialog to allow users to update their firmware.
     * @param fileName - the filename of the firmware binary to update
     */
    public void showFirmwareUpdateDialog(final String fileName, int nameId) {
        // The dialog is created once and reused, and the file name is refreshed on every call.
        // nameId is replaced for one vendor and for the FUSION device type before being applied.
        if(firmwareUpdateDialog == null) {
            firmwareUpdateDialog = new FirmwareUpdateDialog(this, fileName, this);
        }
        firmwareUpdateDialog.setFileName(fileName);
        if(EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS)
            nameId = R.string.activity_monitor;
        else if(EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.FUSION)
            nameId = R.string.fusion;
        firmwareUpdateDialog.setNameId(nameId);
        firmwareUpdateDialog.show();
    }

    /**
     * dialog shown when disconnected from the device but trying to update firmware
     */
    private BriratecInfoDialog needsConnectionDialog;
    /**
     * The message text is formatted only when the dialog is first built. nameId from later calls,
     * including the vendor and device overrides, has no effect after that.
     */
    public void showFirmwareUpdateNeedsConnection(int nameId) {
        if(needsConnectionDialog == null) {
            needsConnectionDialog = new BriratecInfoDialog(this);
            needsConnectionDialog.setTitle(R.string.DEVICE_UPDATE_TITLE);
            if(EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS)
                nameId = R.string.activity_monitor;
            else if(EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.FUSION)
                nameId = R.string.fusion;
            String formattedString = String.format(getString(R.string.needs_connection), getString(nameId));
            needsConnectionDialog.setUntranslateableMessage(formattedString);
        }
        needsConnectionDialog.show();
    }

    /**
     * show dialog if last checkFirmwareFile request was done manually by user but no updates
     * were found
     */
    public void showNoUpdateAvailable() {
        Log.v(TAG, "Showing no firmware update available");
        // A new dialog is built on every call, so two quick results could show two copies.
        BriratecInfoDialog briratecDialog = new BriratecInfoDialog(this);

        briratecDialog.setMessage(R.string.no_update_available);

        briratecDialog.show();
    }

    /**
     * show dialog to tell users to wait if update was wanted and found
     */
    public void showPreparingUpdate() {
        Log.v(TAG, "Showing manual firmware update available message");
        // Any previous wait dialog is dismissed first, so only one is on screen. The
        // ready-to-install branch of handleMessage dismisses it and sets it to null.
        if(updateWaitDialog != null) {
            updateWaitDialog.dismiss();
            updateWaitDialog = null;
        }
        updateWaitDialog = new BriratecInfoDialog(this);

        updateWaitDialog.setMessage(R.string.preparing_update);

        updateWaitDialog.show();
    }
    /**
     * low battery warning dialog; the positive button stops further battery reminders
     */
    private BriratecInfoDialog batteryWarningDialog;
    /**
     * deviceId is a string resource id formatted into the message. Because the dialog is built
     * once, the first call fixes the text. The positive button stores BATTERY_LEVEL_REMINDER_SEEN
     * as the reminder time. The negative button only closes the dialog.
     */
    public void showBatteryWarningDialog(int deviceId) {
        if(batteryWarningDialog == null) {
            batteryWarningDialog = new BriratecInfoDialog(this);
            batteryWarningDialog.setTitle(R.string.battery_warning);
            batteryWarningDialog.setMessage(R.string.battery_warning_message, getString(deviceId));
            batteryWarningDialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, SharedPrefsConstants.BATTERY_LEVEL_REMINDER_SEEN);
                    batteryWarningDialog.dismiss();
                }
            });
            batteryWarningDialog.setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    batteryWarningDialog.dismiss();
                }
            });
        }
        batteryWarningDialog.show();
    }

	@Override
	protected void onStart() {
		Log.i(TAG, "BriratecMainActivity onStart() " + DateUtil.getCurrentDateAsString());
		super.onStart();
		// Location reporting is switched off before each analytics session starts. onStop ends the
		// session, so one session spans each visible period.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this);
	}

    /**
     * Built lazily on the first logout broadcast and reused afterwards. Its button leads to
     * sign-in.
     */
    private BriratecInfoDialog autoSignOutDialog;
	/**
	 * Removes the stored user and logs which screen was on top, if any. It then shows one dialog
	 * that cannot be cancelled, whose button goes to sign-in with logout true. The isShowing check
	 * stops repeated broadcasts from stacking dialogs.
	 */
	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Got logged out broadcast");
            SharedPreferencesUtil.removeUserFromSharedPref(mPrefs);
            HashMap<String, String> autoLogoutValues = new HashMap<String, String>();
            if(!fragmentStack.isEmpty())
                autoLogoutValues.put("fragment", fragmentStack.peek().fragmentType.getTag());
            LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTO_LOGOUT, autoLogoutValues);

            if(autoSignOutDialog == null) {
                autoSignOutDialog = new BriratecInfoDialog(BriratecMainActivity.this);
                autoSignOutDialog.setTitle(R.string.force_sign_out_title);
                autoSignOutDialog.setMessage(R.string.force_sign_out_message);
                autoSignOutDialog.setCancelable(false);
                autoSignOutDialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoSignOutDialog.dismiss();
                        exitAndStartSignIn(true);
                    }
                });
            }
            if(!autoSignOutDialog.isShowing()) {
                autoSignOutDialog.show();
            }
        }
	};

    /**
     * Refreshes the alarms list only if that fragment is currently attached. The broadcast is
     * otherwise ignored.
     */
    private final BroadcastReceiver alarmsChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getExistingFragmentByFragmentType(FragmentType.ALARMS_LIST);
            if(fragment != null) {
                ((AlarmsListFragment)fragment).notifyDataSetChanged();
            }
        }
    };

    /**
     * @param logout - if from user settings logout
     */
    private void exitAndStartSignIn(boolean logout) {
        // Stops the background service, starts the sign-in activity and finishes this one. With
        // logout true, me is cleared and the logout extra tells sign-in that this was a sign-out.
        stopService(new Intent(this, BackgroundService.class));

        Intent intent = new Intent();
        intent.setClass(this, RegistrationSignInActivity.class);

        if (logout){
            me = null;
            intent.putExtra("logout", true);
        }
        startActivity(intent);

        finish();
    }

    /**
     * Sets the static debug flag on the application class, then relaunches this activity. The new
     * instance sees the flag, so its navigation fragment receives the user id.
     */
    public void enableTestFragmentAndRestart(){
        BriratecApplication.DEBUG_MODE = true;
        Intent intent = new Intent();
        intent.setClass(BriratecMainActivity.this, BriratecMainActivity.class);
        startActivity(intent);
        finish();
    }

    // in-app purchases stuff
    private IInAppBillingService mBillingService;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1001 is handled. With RESULT_OK the data goes to PurchasesUtil, and
        // the purchases screen, if present, refreshes its list. Cancelled results and other codes
        // are ignored.
        switch (requestCode) {
            case 1001:
                if(resultCode == RESULT_OK) {
                    PurchasesUtil.onPurchaseAttemptComplete(this, data, me);
                    InAppPurchasesFragment inAppPurchasesFragment = (InAppPurchasesFragment) getExistingFragmentByFragmentType(
                            FragmentType.IN_APP_PURCHASES);
                    if(inAppPurchasesFragment != null)
                        inAppPurchasesFragment.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only when the resume check passes. It reloads me, registers both receivers (paired
        // with onPause), asks a bound service for fresh data, refreshes the social data and checks
        // alert messages.
        Runnable onSuccessRun = new Runnable() {
            @Override
            public void run() {
                me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);

                LocalBroadcastManager.getInstance(BriratecMainActivity.this).registerReceiver((logoutReceiver),
                        new IntentFilter(LOGGED_OUT_RECEIVER));
                LocalBroadcastManager.getInstance(BriratecMainActivity.this).registerReceiver(alarmsChangedReceiver,
                        new IntentFilter(ALARMS_CHANGED_RECEIVER));

                Log.i(TAG, "BriratecMainActivity onResume() " + DateUtil.getCurrentDateAsString());
                Log.i(TAG, "setting service to interactive");
                // backgroundServiceBound becomes true only in onServiceConnected. On the first
                // resume after creation, the update request therefore comes from the connection
                // callback instead.
                if(backgroundServiceBound) {
                    requestBackgroundServiceUpdate();
                    PeripheralManager.getInstance(BriratecMainActivity.this).checkForNewData();
                }

                // set up social manager stuff
                socialManager = SocialManager.getInstance(BriratecMainActivity.this);
                socialManager.setCurrentUser(me);
                socialManager.addSocialManagerListener(BriratecMainActivity.this);
                socialManager.loadAll();

                // If the service is not bound yet, this send is dropped. onServiceConnected
                // repeats the same check.
                checkGlobalAlertMessages();
            }
        };

        // Unlike onCreate, a failed check here logs the user out through TerminateUtil rather than
        // going straight to sign-in.
        Runnable onFailureRun = new Runnable() {
            @Override
            public void run() {
                Log.e("TerminateUtil", "User was kicked out by BriratecMainActivity because he wasn't a valid " +
                        "user in onResume()");
                TerminateUtil.logoutUser(BriratecMainActivity.this);
            }
        };

        ConfirmUserUtil.checkValidUserAndSession(this, me, mPrefs, onSuccessRun, onFailureRun);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs on every resume, before and regardless of the user check started in onResume.
        AppLinkUtil.getAllAvailabilities(this, me);

        // On return from location settings, and only if location is now enabled, the device
        // options fragment found by tag is told that location services are on.
        if(inLocationSettings) {
            inLocationSettings = false;
            if(LocationUtil.isLocationEnabled(this)) {
                DeviceOptionsFragment myDeviceOptionsFragment = (DeviceOptionsFragment) getExistingFragmentByFragmentType(
                        BriratecMainActivity.FragmentType.DEVICE_SETTINGS);
                myDeviceOptionsFragment.onLocationServicesTurnedOn();
            }
        }

        // On return from notification access settings with access granted, the settings list is
        // repopulated through GeneralNotificationSettingsUtil.
        if(inNotificationAccessSettings) {
            inNotificationAccessSettings = false;
            if(GeneralNotificationSettingsUtil.isNotificationAccessOn(this)) {
                setUpGeneralNotificationSettingsFragment();
            }
        }

    }

    /**
     * Reloads me from preferences and pushes it into the own-profile screen, if attached, with the
     * true flag.
     */
    private void reloadMe() {
        me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
        UserProfileFragment myProfileFragment = (UserProfileFragment)getExistingFragmentByFragmentType(
                BriratecMainActivity.FragmentType.MY_PROFILE);
        if(myProfileFragment != null)
            myProfileFragment.setUser(me, true);
    }

    /**
     * Sends code 1014 with mMessenger as replyTo, so the service's answers reach handleMessage.
     * Does nothing while the service is unbound.
     */
    private void requestBackgroundServiceUpdate() {
        if (backgroundServiceMessenger != null) {
            Message msg = Message.obtain();
            msg.replyTo = mMessenger;
            msg.what = 1014;
            try {
                backgroundServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
	protected void onRestart() {
		Log.i(TAG, "BriratecMainActivity onRestart() " + DateUtil.getCurrentDateAsString());
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "BriratecMainActivity onPause() " + DateUtil.getCurrentDateAsString());
		super.onPause();
		// Both receivers are unregistered on every pause. Broadcasts sent while paused are not
		// delivered to this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmsChangedReceiver);
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "BriratecMainActivity onStop() " + DateUtil.getCurrentDateAsString());
		super.onStop();
		FlurryAgent.onEndSession(BriratecMainActivity.this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "BriratecMainActivity onDestroy() " + DateUtil.getCurrentDateAsString());
		super.onDestroy();
        // Unbinds the background service first, then billing. Each unbind has its own guard.
        doUnbindBackgroundService();
        unbindInAppBillingService();
    }

	/**
	 * Falls back to the stored user when me is null. Returns true and logs the user's info when a
	 * user is found, and false when neither source has one.
	 */
	private boolean checkValidUserAndSession() {
		if(me == null) {
			me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
            if(me != null) {
                me.logUserInfo();
            } else {
                return false;
            }
		} else {
			me.logUserInfo();
		}

		return true;
	}

	/**
	 * Builds a new fragment for the type and attaches the bundle as its arguments, using an empty
	 * bundle when given null. Many types add the current user under user, and MY_PROFILE also sets
	 * isMe. These keys go into the caller's bundle, the same object kept on the stack. Returns
	 * null for MY_LAND, FEEDBACK and any type without a case.
	 */
	private Fragment setUpNewFragment(FragmentType fragmentType, Bundle bundle) {
        if(bundle == null)
            bundle = new Bundle();
        Fragment fragment;
        switch(fragmentType) {
            case MY_PROFILE:
                bundle.putSerializable("user", me);
                bundle.putBoolean("isMe", true);
                fragment = new UserProfileFragment();
                break;
            case USER_PROFILE:
                fragment = new UserProfileFragment();
                break;
            case CHART:
                bundle.putSerializable("user", me);
                fragment = new ChartFragment();
                break;
            case APP_GALLERY:
                fragment = new AppGalleryFragment();
                break;
            case APP_LINK:
                fragment = new AppLinkFragment();
                break;
            case ADD_FRIENDS:
                fragment = new AddFriendsFragment();
                break;
            case TIPS:
                fragment = new TipsFragment();
                break;
            case PAIRING:
                // Without Bluetooth LE, a dialog that cannot be cancelled is shown, and its button
                // switches to TILES. A pairing fragment is still returned here, without the user
                // argument.
                if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    final BriratecInfoDialog dialog = new BriratecInfoDialog((Context) this);
                    dialog.setTitle(R.string.ble_not_supported_title);
                    dialog.setMessage(R.string.ble_not_supported_text);
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchToFragment(FragmentType.TILES, null);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    fragment = new PairingFragment();
                } else {
                    bundle.putSerializable("user", me);
                    fragment = new PairingFragment();
                }
                break;
            case TEST:
                // The test fragment receives the service messenger as it is at creation time. It
                // is null if the service has not connected yet.
                TestFragment testFragment = new TestFragment();
                testFragment.setService(backgroundServiceMessenger);
                fragment = testFragment;
                break;
            case TILES:
                fragment = new TilesFragment();
                break;
            case CHAT_THREADS:
                bundle.putSerializable("user", me);
                fragment = new ChatThreadsFragment();
                break;
            case CHAT_CONVERSATION:
                bundle.putSerializable("user", me);
                fragment = new ChatConversationFragment();
                break;
            case CHAT_NEW:
                fragment = new ChatNewFragment();
                break;
            case LEADERBOARD:
                bundle.putSerializable("user", me);
                fragment = new LeaderboardFragment();
                break;
            case GOAL_SETTINGS:
                bundle.putSerializable("user", me);
                fragment = new GoalSettingsFragment();
                break;
            case USER_SETTINGS:
                bundle.putSerializable("user", me);
                fragment = new UserSettingsFragment();
                break;
            case APP_SETTINGS:
                bundle.putSerializable("user", me);
                fragment = new AppSettingsFragment();
                break;
            case GENERAL_NOTIFICATION_SETTINGS:
                bundle.putSerializable("user", me);
                fragment = new GeneralNotificationSettingsFragment();
                break;
            case WEB_VIEW:
                fragment = new BriratecWebViewFragment();
                break;
            case DEVICE_SETTINGS:
                fragment = new DeviceOptionsFragment();
                break;
            case DEVICE_INFO:
                fragment = new DeviceDebugInfoFragment();
                break;
            case ALARMS_LIST:
                fragment = new AlarmsListFragment();
                break;
            case ALARM_SET:
                fragment = new AlarmSetFragment();
                break;
            case WALGREENS:
                fragment = new WalgreensFragment();
                break;
            case IN_APP_PURCHASES:
                fragment = new InAppPurchasesFragment();
               break;
            case TUTORIAL:
                fragment = new TutorialFragment();
                break;
            case WEB_CHARTS:
                fragment = new WebChartsFragment();
                // The user is added after the fragment is constructed. That works because
                // setArguments runs only after the switch.
                bundle.putSerializable("user", me);
                break;
            case TUTORIAL_VIDEO_WEBVIEW:
                fragment = new TutorialVideoFragment();
                break;
            /**
             * These types have no fragment since they just start Activities
             */
            case MY_LAND:
            // switchToFragment hands these types to startActivityFromFragmentType and returns
            // first. This null is not reached through that path.
            case FEEDBACK:
                return null;
            default:
                return null;
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only UpdatableFragment instances receive the new bundle. Any other fragment keeps the
     * arguments it was created with.
     */
    private void setNewArguments(Fragment fragment, Bundle bundle) {
	    if(fragment instanceof UpdatableFragment)
            ((UpdatableFragment) fragment).setNewArguments(bundle);
    }

    public void switchToFragment(FragmentType fragmentType, Bundle bundle) {
        // fromStack comes from the bundle's FROM_STACK flag and is false for a null bundle.
        // reincarnateOrUpdateCurrentFragment relies on this to rebuild the top screen without
        // pushing it again.
        switchToFragment(fragmentType, bundle, bundle!= null && bundle.getBoolean(FragmentStack.FROM_STACK, false));
    }

	public void switchToFragment(FragmentType fragmentType, Bundle bundle, boolean fromStack) {
        // Activity-backed types start their activity and return here. The stack, header and menu
        // are untouched.
        if(startActivityFromFragmentType(fragmentType))
            return;
        // prevent duplication of same fragment
        if(!fromStack && !fragmentStack.isEmpty() &&
                fragmentStack.peek().fragmentType == fragmentType) {
            // The same type is already on top and this is not a replay. No new fragment is built,
            // so its arguments stay as they were even if the new bundle differs. Only the menu is
            // closed and the selection refreshed.
            menu.showContent();
            updateMenuSelection(fragmentType);
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Example: the clear flag with TILES empties the stack, then TILES is pushed below,
        // leaving one entry. With CHART, the stack becomes TILES, then CHART is pushed, so one
        // back returns home. Replays ignore the flag.
        if(!fromStack && bundle != null && bundle.getBoolean(BUNDLE_CLEAR_STACK, false)) {
            if(fragmentType == FragmentType.getDefaultHomeType())
                fragmentStack.clear();
            else
                fragmentStack.removeAllButHome();
        }

		// Built before the push. setUpNewFragment writes into the same bundle that is then stored
		// on the stack.
		Fragment fragment = setUpNewFragment(fragmentType, bundle);
        if(!fromStack) {
            fragmentStack.add(new FragmentTypeAndBundle(fragmentType, bundle));
        }

		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // replace drops whatever fragment is in content_frame and records no FragmentManager back
        // stack entry. History lives only in fragmentStack.
        fragmentTransaction.replace(R.id.content_frame, fragment, fragmentType.getTag());

        // commitAllowingStateLoss lets the switch go through even after the activity's state has
        // been saved, as can happen when a service message triggers it.
        fragmentTransaction.commitAllowingStateLoss();
        setVisibilityAndTextFromFragmentType(fragmentType, bundle);

        // The tiles screen gets daily activity data at once. It uses the cached value from code
        // 1001, or else the daily data from the user's motion state. If no user is stored, the
        // user is logged out and the method returns before the menu is closed.
        if(fragment instanceof TilesFragment) {
            if(currentActivityData == null) {
                if(me == null) {
                    me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
                    if(me == null) {
                        Log.e("TerminateUtil", "User was kicked out while trying to change fragments because he " +
                                "was null");
                        TerminateUtil.logoutUser(this);
                        return;
                    }
                }
                if(me.getMotionState() != null)
                    currentActivityData = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
            }
            if (currentActivityData != null)
                ((TilesFragment) fragment).updateActivityData(currentActivityData);
        }
        // Every completed switch closes the menu and highlights the new type in the navigation
        // list.
        menu.showContent();
        updateMenuSelection(fragmentType);
	}

    private void updateMenuSelection(final FragmentType fragmentType) {
        // Looked up by tag on each call, so this does nothing before the navigation fragment is
        // attached.
        Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment");
        if (menuFragment != null)
            ((BriratecNavigationFragment) menuFragment).setSelected(fragmentType);
    }

    /**
     * @param fragmentType - the FragmentType to search for
     * @return the existing fragment with the type's tag, if there is one. Otherwise, null.
     */
    private Fragment getExistingFragmentByFragmentType(FragmentType fragmentType) {
        // Finds the attached fragment by the type's tag. Because each switch replaces
        // content_frame, usually only the current screen's fragment is found for content types.
        return getSupportFragmentManager().findFragmentByTag(fragmentType.getTag());
    }

    /**
     * Resets the menu button from SHOW_MENU and shows the header, then lets each type set its
     * title, one right button and the left button. An argument of -1 matches no RightButton, so
     * all right buttons are hidden. Types such as APP_LINK, WEB_VIEW and CHAT_CONVERSATION skip
     * the title, which keeps whatever the previous screen set.
     */
    private void setVisibilityAndTextFromFragmentType(FragmentType fragmentType, Bundle bundle) {
        boolean showMenu = true;
        if(bundle != null)
            showMenu = bundle.getBoolean(SHOW_MENU, true);
        showMenuOption(showMenu);
        showHeader(true);
        switch(fragmentType) {
            case CHART:
                setFragmentTitle(R.string.charts);
                setRightButtonVisible(RightButton.CALENDAR.getViewId());
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case APP_GALLERY:
                setFragmentTitle(R.string.APP_GALLERY_TITLE);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case APP_LINK:
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case ADD_FRIENDS:
                setFragmentTitle(R.string.SLIDEOUT_FIND_FRIENDS);
                setRightButtonVisible(-1);
                // Only the one named build flavor shows a back button here. Other flavors keep
                // whichever left button the previous screen left visible.
                if(BuildConfig.FLAVOR.equals("acerRedesign"))
                    setLeftButtonVisible(LeftButton.BACK.getViewId());
                break;
            case TIPS:
                setFragmentTitle(R.string.tips_and_tricks);
                setRightButtonVisible(RightButton.REFRESH.getViewId());
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case MY_PROFILE:
                setFragmentTitle(R.string.my_profile);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case USER_PROFILE:
                setFragmentTitle(R.string.FRIENDS_PROFILE_TITLE);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case PAIRING:
                setRightButtonVisible(-1);
                // Pairing hides both the menu button and the whole header, overriding the defaults
                // applied before the switch.
                showMenuOption(false);
                showHeader(false);
                break;
            case TEST:
                setFragmentTitle(R.string.testing);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case TILES:
                // A zero title hides the text and shows the logo instead. The tiles screen is the
                // home screen, so it shows the logo.
                setFragmentTitle(0);
                briratecLogo.setVisibility(View.VISIBLE);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case CHAT_THREADS:
                setFragmentTitle(R.string.CHAT_TITLE);
                setRightButtonVisible(RightButton.COMPOSE.getViewId());
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case CHAT_CONVERSATION:
                setRightButtonVisible(RightButton.PORTRAIT.getViewId());
                if(BuildConfig.FLAVOR.equals("acerRedesign"))
                    setLeftButtonVisible(LeftButton.BACK.getViewId());
                break;
            case CHAT_NEW:
                setFragmentTitle(R.string.CHAT_NEW_MESSAGE);
                setRightButtonVisible(-1);
                if(BuildConfig.FLAVOR.equals("acerRedesign"))
                    setLeftButtonVisible(LeftButton.BACK.getViewId());
                break;
            case LEADERBOARD:
                setFragmentTitle(R.string.friends);
                setRightButtonVisible(RightButton.ADD_FRIENDS.getViewId());
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case GOAL_SETTINGS:
            case USER_SETTINGS:
            case APP_SETTINGS:
                setFragmentTitle(R.string.SETTINGS_TITLE);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case GENERAL_NOTIFICATION_SETTINGS:
                setFragmentTitle(R.string.notifications);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case WEB_VIEW:
                break;
            case DEVICE_SETTINGS:
                // The device settings header is visible only in the one named flavor. Elsewhere it
                // is hidden, although a title is still set on it.
                if(BuildConfig.FLAVOR.equals("acerRedesign"))
                    showHeader(true);
                else
                    showHeader(false);
                setFragmentTitle(R.string.device_settings);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case DEVICE_INFO:
                showHeader(false);
                setFragmentTitle(R.string.SETTINGS_DEVICE_TITLE);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
            case ALARMS_LIST:
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                showMenuOption(false);
                break;
            case ALARM_SET:
                setRightButtonVisible(RightButton.SAVE.getViewId());
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                showMenuOption(false);
                break;
            case WALGREENS:
            case IN_APP_PURCHASES:
                setRightButtonVisible(-1);
                showMenuOption(false);
                showHeader(false);
                break;
            case TUTORIAL:
                setRightButtonVisible(-1);
                showHeader(false);
                break;
            case WEB_CHARTS:
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                setFragmentTitle(R.string.charts);
                break;
            case TUTORIAL_VIDEO_WEBVIEW:
            case MY_LAND:
            case FEEDBACK:
            default:
                // Fallback for the remaining types: logo instead of title, no right button, and
                // the menu button on the left.
                setFragmentTitle(0);
                setRightButtonVisible(-1);
                setLeftButtonVisible(LeftButton.MENU.getViewId());
                break;
        }
    }

    /**
     * Zero means no title: the text is hidden and the logo shown. Any other value is a string
     * resource id displayed in place of the logo.
     */
    public void setFragmentTitle(int title) {
        if(title == 0) {
            fragmentTitle.setVisibility(View.GONE);
            briratecLogo.setVisibility(View.VISIBLE);
        } else {
            fragmentTitle.setVisibility(View.VISIBLE);
            fragmentTitle.setText(title);
            briratecLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the text, not visibility. After a zero title the new text stays hidden until
     * the int overload shows it.
     */
    public void setFragmentTitle(String title) {
        fragmentTitle.setText(title);
    }

    /**
     * Hides every left button whose id differs from the requested one, then shows the requested
     * view if the id resolves.
     */
    private void setLeftButtonVisible(int visibleViewId) {
        for(LeftButton leftButton : LeftButton.values()) {
            if(visibleViewId != leftButton.getViewId())
                findViewById(leftButton.getViewId()).setVisibility(View.GONE);
        }
        View button = findViewById(visibleViewId);
        if(button != null)
            findViewById(visibleViewId).setVisibility(View.VISIBLE);
    }

	/**
	 * Returns the view that was made visible, or null when the id resolves to nothing. For
	 * example, -1 hides all right buttons and returns null, because findViewById never matches
	 * View.NO_ID.
	 */
	public View setRightButtonVisible(int visibleViewId) {
		for(RightButton rightButton : RightButton.values()) {
            if(visibleViewId != rightButton.getViewId())
                findViewById(rightButton.getViewId()).setVisibility(View.GONE);
        }
        View button = findViewById(visibleViewId);
        if(button != null)
            findViewById(visibleViewId).setVisibility(View.VISIBLE);
		return button;
	}

    private void showMenuOption(boolean show) {
        findViewById(R.id.nav_button).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showHeader(boolean show) {
        findViewById(R.id.nav_header).setVisibility(show ? View.VISIBLE : View.GONE);
    }

	/**
	 * Header logo, set in initStartingLayout. setFragmentTitle toggles it against the title text.
	 */
	private ImageView briratecLogo;

	/**
	 * Linear search over every type's tag. Returns null when nothing matches, for example for a
	 * stored home tag that no longer exists.
	 */
	private FragmentType getFragmentTypeByTag(String tag) {
		for(FragmentType fragmentType : FragmentType.values()) {
			if(fragmentType.getTag().equals(tag))
				return fragmentType;
		}
		return null;
	}

    /**
     * Checks whether the given fragment type is at the top of the FragmentManager's back stack.
     *
     * @param fragmentType The FragmentType of fragment to check
     * @return Boolean of whether or not the given fragment is at the top
     */
    public boolean isAtTopOfStack(FragmentType fragmentType) {
        // Consults the FragmentManager back stack, not fragmentStack. The result is true only if
        // there is a back stack entry whose name equals the type's tag.
        final FragmentManager fm = getSupportFragmentManager();
        final int backCount = fm.getBackStackEntryCount();
        return (backCount > 0 && fragmentType.getTag().equals(fm.getBackStackEntryAt(backCount-1).getName()));
    }

	public void dismissSubMenus() {
        // Closes the chart screen's own menu, if that screen is attached, when the side menu
        // opens.
        ChartFragment chartFragment = (ChartFragment)getExistingFragmentByFragmentType(FragmentType.CHART);
        if(chartFragment != null)
            chartFragment.dismissMenu();
    }

    /**
     * @param fragmentType
     * @return - returns if has started an Activity
     */
    public boolean startActivityFromFragmentType(FragmentType fragmentType) {
        // MY_LAND starts another activity. FEEDBACK opens an email chooser addressed to the
        // support string resource. Returns true for these two types and false for all others,
        // which tells switchToFragment whether to stop.
        switch (fragmentType) {
            case MY_LAND:
                Intent intent = new Intent(this, CCMyLandActivity.class);
                startActivity(intent);
                break;
            case FEEDBACK:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                String[] TO = {getResources().getString(R.string.PAIRING_CONTACT_GENERAL)};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
                // The body lists account and app version, and adds the device model and firmware
                // only when device info is stored. A NameNotFoundException keeps whatever text was
                // built before it.
                String body = "";
                try {
                    body += String.format("%s\n", getString(R.string.support_important_info));
                    body += "-----\n";
                    body += String.format("Account: %s\n", me.getUsername());
                    body += String.format("App Version: %s\n",
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    if(SharedPreferencesUtil.getDeviceInfo(mPrefs) != null) {
                        body += String.format("Device Model: %s\n", getString(EnabledFeaturesUtil.getDeviceType().getBrandedName()));
                        body += String.format("Device SW: %s\n", SharedPreferencesUtil.getDeviceInfo(mPrefs).getMcuSW());
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "problem making email body", e);
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(emailIntent, ""));
                break;
            default:
                return false;
        }
        return true;
    }

	// PERIPHERAL STUFF
	private final Messenger mMessenger = new Messenger(new SafeHandler(this));
    /**
     * Set true in onServiceConnected and false in doUnbindBackgroundService. onServiceDisconnected
     * clears only the messenger, not this flag.
     */
    private boolean backgroundServiceBound;

    /**
     * Dispatches each service message by its what code. The tiles, pairing and device options
     * fragments are looked up once before the switch and may each be null, so every branch updates
     * only the screens that exist. Payloads come mostly from the data bundle; some codes use arg1
     * or obj instead.
     */
    @Override
    public void handleMessage(Message msg) {
        Bundle messageBundle = msg.getData();
        TilesFragment tilesFragment = (TilesFragment) getExistingFragmentByFragmentType(FragmentType.TILES);
        PairingFragment pairingFragment = (PairingFragment) getExistingFragmentByFragmentType(FragmentType.PAIRING);
        DeviceOptionsFragment deviceOptionsFragment = (DeviceOptionsFragment) getExistingFragmentByFragmentType(
                FragmentType.DEVICE_SETTINGS);

        switch (msg.what) {
            case 56: // format result
                // The format result arrives in msg.obj rather than the bundle, and is shown as a
                // long toast.
                String s = msg.obj.toString();
                toastFormatResult(s);
                break;
            case 1047: // persist user
                Log.i(TAG, "Persist user message received");
                // Replaces me with the user sent by the service and gives it to SocialManager.
                // Nothing is written to preferences here.
                Bundle bundle = msg.getData();
                me = (User)bundle.getSerializable("user");
                SocialManager.getInstance(this).setCurrentUser(me);
                break;
            case 1500: // alarms synced
                // The bundle holds success under boolean and a string resource id under integer.
                // The alarms screen gets the result if attached. A failure shows a warning dialog
                // unless one is already visible, and success shows a toast.
                if(messageBundle != null) {
                    boolean success = messageBundle.getBoolean("boolean");

                    int messageId = messageBundle.getInt("integer");
                    Fragment existingFragment = getExistingFragmentByFragmentType(FragmentType.ALARMS_LIST);
                    if(existingFragment != null) {
                        ((AlarmsListFragment)existingFragment).handleSyncResult(success);
                    }

                    if(!success) {
                        if(alarmResultDialog != null && alarmResultDialog.isShowing()) {
                        } else {
                            alarmResultDialog = new BriratecInfoDialog(this);
                            alarmResultDialog.setMessage(messageId);
                            alarmResultDialog.setWarningMode();
                            alarmResultDialog.show();
                        }
                    } else {
                        Toast.makeText(this, R.string.VIBRATING_ALARM_ALARMS_SAVED, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 1001: // activity data update
                // Caches the daily data for the next switch to tiles, and passes it to the
                // leaderboard, tiles and test screens. It also stores it in the user's motion
                // state, creating that state if missing.
                Log.v(TAG, "Received activity data from background service");
                ActivityData ad = (ActivityData) messageBundle.getSerializable("activityData");
                currentActivityData = ad;
                LeaderboardFragment lbFragment = (LeaderboardFragment) getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);
                if(lbFragment != null)
                    lbFragment.updateActivityData(ad);
                if (tilesFragment != null) {
                    tilesFragment.updateActivityData(ad);
                }
                TestFragment testFragment = (TestFragment) getExistingFragmentByFragmentType(FragmentType.TEST);
                if(testFragment != null) {
                    testFragment.showSteps(ad.getWalkCount());
                }
                if(me != null) {
                    if (me.getMotionState() == null) {
                        me.setMotionState(new Motion());
                    }
                    me.getMotionState().setActivityData(ad, Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                }
                break;
            case 1011: // energy update
                // Stores the energy data in the user's motion state, creating the state if needed,
                // and refreshes the own-profile screen with it. Ignored while me is null.
                if(me != null){
                    if(me.getMotionState() == null){
                        me.setMotionState(new Motion());
                    }
                    me.getMotionState().setEnergyData((Energy) messageBundle.getSerializable("energy"));
                    UserProfileFragment myProfileFragment = (UserProfileFragment)getExistingFragmentByFragmentType(FragmentType.MY_PROFILE);
                    if(myProfileFragment != null) {
                        myProfileFragment.setUser(me, true);
                    }
                }
                break;
            case 1010:
                Log.i("TAG", "got goal data");
                break;
            case 1007:
                Log.i("TAG", "got completed goal message");
                break;
            case 1008:
                Log.i("TAG", "got expired goal message");
                break;
            case 1110:
                // Shown only in debug mode. arg1 is formatted into the message text.
                if (BriratecApplication.DEBUG_MODE) {
                    BriratecInfoDialog dialog = new BriratecInfoDialog(this);
                    dialog.setTitle(R.string.bluetooth_error);
                    dialog.setMessage(R.string.characteristic_discovery_failure, msg.arg1);
                    dialog.show();
                }
                break;
            case 1050: // firmware install events
                // arg1 selects the firmware stage. The bundle carries the file name, a name string
                // id that defaults to R.string.play, and the check and progress results.
                switch (msg.arg1) {
                    case 1050: // ready to install
                        // Closes any wait dialog. An open pairing screen takes the file. Otherwise
                        // the update dialog appears unless the user chose not to see updates. The
                        // tiles screen is marked as having an update, and the manual flag is
                        // cleared.
                        String fileName = messageBundle.getString("bundle_filename");
                        int baseNameId = messageBundle.getInt("nameId", R.string.play);
                        if (updateWaitDialog != null && updateWaitDialog.isShowing()) {
                            updateWaitDialog.dismiss();
                            updateWaitDialog = null;
                        }
                        if(pairingFragment != null) {
                            pairingFragment.onInstallReady(fileName);
                        } else if (!SharedPreferencesUtil.getDontShowUpdate(this)) {
                            showFirmwareUpdateDialog(fileName, baseNameId);
                        } else {
                            Log.w(TAG, "Suppressing firmware update dialog; user preference");
                        }
                        userIsAskingForUpdate = false;
                        if (tilesFragment != null) {
                            tilesFragment.setUpdateAvailable(true);
                        }
                        break;
                    case 1052: // install completed
                        // Completion goes to the pairing screen if open, otherwise it closes the
                        // update dialog. Both the tiles and device options screens are then told
                        // no update is pending.
                        if(pairingFragment != null)
                            pairingFragment.onUpdateCompleted();
                        else if(firmwareUpdateDialog != null) {
                            firmwareUpdateDialog.dismiss();
                            firmwareUpdateDialog = null;
                        }
                        if (tilesFragment != null) {
                            tilesFragment.setUpdateAvailable(false);
                        }
                        if(deviceOptionsFragment != null) {
                            deviceOptionsFragment.updateAvailable(false);
                        }
                        break;
                    case 1053: // update check result
                        // The pairing screen only hears the no-update case. When pairing is absent
                        // or an update was found, a manual request shows one of three dialogs.
                        // Example: manual check, update found, device not connected, gives the
                        // needs-connection dialog. The manual flag is cleared afterwards.
                        boolean foundUpdate = messageBundle.getBoolean("bundle_has_update");
                        int foundNameId = messageBundle.getInt("nameId", R.string.play);
                        if(deviceOptionsFragment != null)
                            deviceOptionsFragment.updateAvailable(foundUpdate);
                        if(pairingFragment != null && !foundUpdate) {
                            pairingFragment.updateFound(false);
                        } else {
                            if (userIsAskingForUpdate) {
                                if (foundUpdate) {
                                    if (PeripheralManager.getInstance(this).isConnected()) {
                                        showPreparingUpdate();
                                    } else {
                                        showFirmwareUpdateNeedsConnection(foundNameId);
                                    }
                                } else {
                                    showNoUpdateAvailable();
                                }
                                userIsAskingForUpdate = false;
                            }
                        }
                        break;
                    case 1051: // install progress
                        // Progress is read from the bundle under the string key 1051 and passed on
                        // as a double.
                        double progress = messageBundle.getDouble(String.valueOf(1051));
                        if(pairingFragment != null)
                            pairingFragment.onUpdateProgress(progress);
                        else if(firmwareUpdateDialog != null) {
                            firmwareUpdateDialog.setProgress(progress);
                        }
                        break;
                    case 1054: // install failed
                        // A failure message reaches only the pairing screen. Otherwise the update
                        // dialog is dismissed and cleared without showing the error.
                        if(pairingFragment != null) {
                            String error = msg.getData().getString("string");
                            pairingFragment.onUpdateFailed(error);
                        } else if(firmwareUpdateDialog != null) {
                            firmwareUpdateDialog.dismiss();
                            firmwareUpdateDialog = null;
                        }
                        break;
                }
                break;
            case 1101: // device status update
                // connection_status updates isConnected. The first connected status received while
                // the tiles screen exists triggers onConnected and a new-data check. Vendor info
                // is saved only when both the vendor and manufacturer ids are present.
                isConnected = messageBundle.getBoolean("connection_status", false);
                if(firstStatusUpdate) {
                    if (isConnected) {
                        if (tilesFragment != null) {
                            tilesFragment.onConnected();
                            PeripheralManager.getInstance(this).checkForNewData();
                            firstStatusUpdate = false;
                        }
                    }
                }

                if(tilesFragment != null)
                    tilesFragment.onDeviceStatusResponse(messageBundle);

                if(extractLinkedVendorInfo(messageBundle)) {
                    saveLinkedVendorInfo();
                }

                if(pairingFragment != null) {

                    // The pairing screen is told device info arrived only when has_device_info is
                    // set, and receives the vendor stored in the field.
                    if(messageBundle.getBoolean("has_device_info", false))
                        pairingFragment.setDeviceInfoReceived(linkedVendor);
                }
                break;
            case 1062: // sleep state update
                if (tilesFragment != null) {
                    tilesFragment.updateCurrentSleepState(msg.getData().getBoolean("boolean"));
                }
                break;
            case 1072: // low battery alert
                showBatteryWarningDialog(msg.arg1);
                break;

            case 1091: // data received
                // A null bundle is replaced with an empty one, and the peripheral id defaults to
                // the id held by me. The device options screen therefore always gets an id when a
                // user exists.
                if(messageBundle == null)
                    messageBundle = new Bundle();
                if(messageBundle.getString("bundle_peripheral") == null && me != null)
                    messageBundle.putString("bundle_peripheral", me.getPebbleId());
                if(deviceOptionsFragment != null)
                    deviceOptionsFragment.onDataReceived(messageBundle);
                break;

            case 1071: // battery update
                if (tilesFragment != null) {
                    tilesFragment.updateBatteryPercent(msg.arg1);
                }
                break;

            case 1111: // connection error
                if(pairingFragment != null) {
                    Log.e(TAG, "failing connection...");
                    // The connection stage is an ordinal into ConnectionStage, read from integer.
                    // The tiles screen treats the error as a disconnect.
                    ConnectionStage connectionStage = ConnectionStage.values()[messageBundle.getInt("integer")];
                    pairingFragment.onConnectionFailed(connectionStage, null);
                }
                if(tilesFragment != null)  {
                    Log.d(TAG, "connection failed, resetting manual connect bar");
                    tilesFragment.onDisconnected();
                }
                break;

            case 1200: // error dialog
                // arg1, the string and the boolean from the bundle are passed to the shared error
                // dialog helper unchanged.
                BriratecInfoDialog.showErrorDialog(this, msg.arg1, messageBundle.getString("string"),
                        messageBundle.getBoolean("boolean"));
                break;

            case 1081: // bluetooth reset finished
                if(pairingFragment != null)
                    pairingFragment.onBluetoothResetFinished();
                break;
            case 1082: // user settings pushed
                UserSettingsFragment userSettingsFragment = (UserSettingsFragment) getExistingFragmentByFragmentType(
                        FragmentType.USER_SETTINGS);
                if(userSettingsFragment != null)
                    userSettingsFragment.userSettingsPushed(true);
                break;
            case 1084: // user settings push failed
                UserSettingsFragment userSettingsFragment1 = (UserSettingsFragment) getExistingFragmentByFragmentType(
                        FragmentType.USER_SETTINGS);
                if(userSettingsFragment1 != null) {
                    userSettingsFragment1.userSettingsPushed(false);
                }
                break;
            case 1048: // sign out
                // proceed defaults to true when the key is absent. Sign-in starts only if the user
                // settings screen exists and proceed is true.
                boolean proceed = messageBundle.getBoolean("boolean", true);
                UserSettingsFragment userSettingsFragment2 = (UserSettingsFragment) getExistingFragmentByFragmentType(
                        FragmentType.USER_SETTINGS);
                if(userSettingsFragment2 != null) {
                    userSettingsFragment2.finishSignOut();
                    if(proceed)
                        exitAndStartSignIn(true);
                }
                break;
            case 1083:
                // Clears the linked-app state and updates the tiles screen, if attached.
                unlinkWalgreens();
                break;

            case 2225: // authorizing device
                if(pairingFragment != null)
                    pairingFragment.onAuthorizingDeviceWithServer();
                break;
            case 2226: // encrypted token received
                if(pairingFragment != null)
                    pairingFragment.onEncryptedTokenRecieved();
                break;
            case 2227: // no device registered
                // integer, when 0 or more, is an ordinal into PairingErrors.Error. -1 or a missing
                // key means no specific error. The feature set is then updated with no result
                // listener.
                if(pairingFragment != null) {
                    PairingErrors.Error pairingError = null;
                    if(messageBundle.getInt("integer", -1) >= 0)
                        pairingError = PairingErrors.Error.values()[messageBundle.getInt("integer")];
                    pairingFragment.onConnectionFailed(ConnectionStage.NOT_SCANNING, pairingError);
                }
                EnabledFeaturesUtil.onNoDeviceRegistered(this, me, null);
                break;
            case 2224: // device registered on server
                // A device status request is sent only when the tiles screen is present. Vendor
                // info is saved when both ids arrive, and the pairing screen receives the stored
                // vendor.
                if (tilesFragment != null) {
                    tilesFragment.onConnected();
                    makeDeviceStatusRequest();
                }

                if(extractLinkedVendorInfo(messageBundle)) {
                    saveLinkedVendorInfo();
                }

                if (tilesFragment != null) {
                    tilesFragment.updateDevice();
                }
                if(pairingFragment != null)
                    pairingFragment.setDeviceInfoReceived(linkedVendor);
                break;
            case 2223: // device deregistered from server
                // Both screens receive the same success flag. The stored vendor info is removed,
                // and the feature update started there reports back to this activity through
                // onServiceResultReceived.
                if(pairingFragment != null)
                    pairingFragment.onDeviceDeregisteredFromServer(messageBundle.getBoolean("bundle_deregister_success"));
                if(deviceOptionsFragment != null)
                    deviceOptionsFragment.onDeviceDeregisteredFromServer(messageBundle.getBoolean("bundle_deregister_success"));
                if(tilesFragment != null)
                    tilesFragment.hideHeader();
                removeLinkedVendorInfo();
                break;
            case 2228: // connected
                // Marks the device connected, then asks for device status only if the tiles screen
                // exists to show it.
                isConnected = true;
                if(tilesFragment != null) {
                    tilesFragment.onConnected();
                    makeDeviceStatusRequest();
                }
                if(pairingFragment != null)
                    pairingFragment.onConnected();
                break;
            case 2230: // connecting
                if(tilesFragment != null)
                    tilesFragment.onConnecting();
                break;
            case 2221: // devices found
                // The peripheral list is stored in the bundle under the message code itself, as a
                // string.
                if(pairingFragment != null)
                    pairingFragment.setPeripherals((ArrayList<Peripheral>) messageBundle.getSerializable(String.valueOf(msg.what)));
                break;
            case 2229: // disconnected
                isConnected = false;
                if(tilesFragment != null)
                    tilesFragment.onDisconnected();
                if(pairingFragment != null) {
                    pairingFragment.onDisconnected();
                }
                break;
            case 2233: // searching
                Log.d(TAG, "Searching message received");
                if(tilesFragment != null)
                    tilesFragment.onSearching();
                break;
            case 2222: // connection status update
                if(pairingFragment != null)
                    pairingFragment.updateStatus(msg.arg1);
                // arg1 goes to the pairing screen. Only the value 5 also hides the tiles header.
                if(tilesFragment != null && msg.arg1 == 5)
                    tilesFragment.hideHeader();
                break;
            case 2231: // scan stopped
                if(tilesFragment != null) {
                    // Any non-zero arg1 is treated as a timeout.
                    boolean timeout = msg.arg1 != 0;
                    Log.d(TAG, "Scan stopped with timeout " + timeout);
                    tilesFragment.onScanStopped(timeout);
                }
                break;

            case 2234: // cradle status update
                if(pairingFragment != null)
                    pairingFragment.setCradleState(messageBundle.getBoolean("boolean"));
                break;
            case 2235: // pre-pairing successful
                if(pairingFragment != null)
                    pairingFragment.onAuthComplete();
                break;

            case 1700: // feature set changed
                // Rebuilds the current screen and refreshes the navigation menu so the new feature
                // set takes effect.
                onUpdatedFeatureSet();
                break;
            case 1300: // goal update
                if(tilesFragment != null)
                    tilesFragment.updateGoals(messageBundle);
                break;
            case 1600: // global alert check finished
                showAlertMessages();
                break;
            case 2045: // operation state change
                Log.d(TAG, "Received operation status from service");
                // The status is read only when a bundle is present, and passed to the tiles screen
                // if attached.
                if (messageBundle != null) {
                    BriratecOperationStatus status = (BriratecOperationStatus)messageBundle.
                            getSerializable("operation_status_bundle_code");
                    if(tilesFragment != null)
                        tilesFragment.onOpStateChange(status);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Latest daily data from code 1001. It stays null until the first update, and until then
     * switchToFragment falls back to the user's motion state.
     */
    private ActivityData currentActivityData;
	public void disconnect() {
        Message message = Message.obtain();
        // Code 1218 goes to the service. It is dropped with a log line while the service is
        // unbound.
        message.what = 1218;
        sendMessageToBackgroundService(message);
    }

    public void makeDeviceStatusRequest() {
        Message message = Message.obtain();
        // Code 1100 goes to the service. It is sent on connect and after the connected and
        // registered messages.
        message.what = 1100;
        sendMessageToBackgroundService(message);
    }

    /**
     * Kept so that a second failed sync does not open another dialog while one is showing.
     */
    private BriratecInfoDialog alarmResultDialog;

	/**
	 * getPurchases runs as soon as the binder arrives. mBillingService is set to null on
	 * disconnect, and getPurchases reads it on a background thread.
	 */
	final ServiceConnection mBillingServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
			getPurchases();
		}
	};

	private void bindInAppBillingService() {
		// Setting the package makes the bind intent explicit, so only the Play Store billing
		// service can receive it.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mBillingServiceConn, BIND_AUTO_CREATE);
	}

	private void unbindInAppBillingService() {
		// Unbinds only when a binder had been received.
		if(mBillingService != null)
			unbindService(mBillingServiceConn);
	}

    /**
     * Non-null only while the service is connected. Every send helper in this class checks it
     * before sending.
     */
    private Messenger backgroundServiceMessenger;
    /**
     * On connect, this callback registers mMessenger as a client, requests an update, resends a
     * pending probability, and marks the service bound. It then requests status and the code 64
     * value, checks alert messages, and after a login sends the two notification requests once. A
     * RemoteException skips the remaining sends inside the try, but the steps after it still run.
     */
    private final ServiceConnection backgroundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            backgroundServiceMessenger = new Messenger(service);
            Log.i(TAG, "Background Service Attached.");
            try {
                Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                backgroundServiceMessenger.send(msg);
                Log.i(TAG, "requesting update from service");
                requestBackgroundServiceUpdate();
                if(needsSetHeartbeatPostProbability)
                    setHeartbeatPostProbability(heartbeatPostProbability);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "Remote service connected");
            backgroundServiceBound = true;

            makeDeviceStatusRequest();
            getSnid();

            checkGlobalAlertMessages();

            if(notificationSettingsCheck) {
                sendGeneralNotificationGetRequest();
                sendNotificationSettingsGetRequest();
                notificationSettingsCheck = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            backgroundServiceMessenger = null;
            Log.i(TAG, "Remote service Disconnected.");
        }
    };



    void doBindBackgroundService() {
        // BIND_AUTO_CREATE creates the service if needed. The result arrives in
        // backgroundServiceConnection.
        bindService(new Intent(this, BackgroundService.class), backgroundServiceConnection, BIND_AUTO_CREATE);
        Log.i(TAG, "Binding.");
    }

    void doUnbindBackgroundService() {
        // Does nothing unless a connection completed. Before unbinding, it unregisters mMessenger
        // as a client and ignores a failed send.
        if (backgroundServiceBound) {
            if (backgroundServiceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    backgroundServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the
                    // service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(backgroundServiceConnection);
            backgroundServiceBound = false;
            Log.i(TAG, "Unbinding.");
        }
    }

	@Override
	public void onBackPressed() {
        // Order: close an open menu; otherwise let a BackableFragment consume the press; otherwise
        // goBack. Before initStartingLayout creates the menu, the default activity behavior runs.
        if(menu != null) {
            if(menu.isMenuShowing()) {
                menu.showContent();
            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(
                        R.id.content_frame);
                if (fragment instanceof BackableFragment) {
                    if (!((BackableFragment) fragment).onBackPressed(this))
                        goBack();
                } else {
                    goBack();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pops the current entry and replays the one below with its saved bundle, without pushing it
     * again. When nothing is left, the activity finishes. Example: with stack TILES, CHART, one
     * back shows TILES and a second back finishes.
     */
    public void goBack() {
        if(!fragmentStack.isEmpty())
            fragmentStack.pop();
        if (fragmentStack.isEmpty()) {
            finish();
        } else {
            FragmentTypeAndBundle fragmentTypeAndBundle = fragmentStack.peek();
            switchToFragment(fragmentTypeAndBundle.fragmentType, fragmentTypeAndBundle.bundle, true);
        }
    }

    public void sendAppToBackground() {
        // Launches the home screen instead of finishing, so this activity and its stack stay alive
        // in the task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void openLocationSettings() {
        // The flag makes onPostResume check location once this system screen is left.
        inLocationSettings = true;
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
    public void openNotificationAccessSettings() {
        // The flag makes onPostResume check notification access once this system screen is left.
        inNotificationAccessSettings = true;
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        startActivity(intent);
    }

    public void pressBackButton() {
        // Sends a down and up pair so the activity handles a full back key press, which reaches
        // onBackPressed.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        dispatchKeyEvent(back);
        KeyEvent back_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        dispatchKeyEvent(back_up);
    }

    public void sendMessageToBackgroundService(Message msg) {
        // Messages sent while the service is unbound are dropped with a log line, not queued.
        if(backgroundServiceMessenger != null) {
            try {
                backgroundServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "background service is null, cant send message what: " + msg.what);
        }
    }

    @Override
    public void onCompleteWithUnfriend() {
        // Reloads the leaderboard, if attached, with the true flag after a friend is removed.
        LeaderboardFragment lbfragment = (LeaderboardFragment) getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);
        if (lbfragment != null) {
            lbfragment.reloadLeaderboardData(true);
        }
    }

    @Override
    public void leaderboardUpdated() {
        // Ignored until onResume has created socialManager. Friends are sorted before the tiles
        // screen receives them, and the leaderboard reloads with the false flag.
        if(socialManager != null) {
            Log.i(TAG,"leaderboardUpdated");
            TilesFragment tilesFragment = (TilesFragment) getExistingFragmentByFragmentType(FragmentType.TILES);
            ArrayList<User> friends = socialManager.getAllFriendsOnLeaderBoard(false);
            Log.d(TAG, "friends size = " + friends.size());
            if (tilesFragment != null) {
                Log.d(TAG, "tilesFragment not null");
                socialManager.sortFriends(friends);
                tilesFragment.updateFriends(friends);
                tilesFragment.refreshTiles();
                Log.i(TAG, "TilesFragment updated with new user info");
            }
            LeaderboardFragment leaderboardFragment = (LeaderboardFragment) getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);
            if (leaderboardFragment != null) {
                leaderboardFragment.reloadLeaderboardData(false);
                Log.i(TAG, "LeaderboardFragment updated with new user info");
            }
        }
    }

    @Override
    public void chatThreadsUpdated(int unreadCount) {
        // Passes the unread count to the tiles screen and reloads the thread list, each only if
        // attached.
        TilesFragment tilesFragment = (TilesFragment)getExistingFragmentByFragmentType(FragmentType.TILES);
        if(tilesFragment != null)
            tilesFragment.updateUnreadChatCount(unreadCount);
        ChatThreadsFragment chatThreadsFragment = (ChatThreadsFragment)getExistingFragmentByFragmentType(FragmentType.CHAT_THREADS);
        if(chatThreadsFragment != null)
            chatThreadsFragment.loadChatThreads();
    }

    @Override
    public void friendsUpdated() {
        // Reloads friends in the new-chat screen and the thread list, each only if attached.
        ChatNewFragment chatNewFragment = (ChatNewFragment)getExistingFragmentByFragmentType(FragmentType.CHAT_NEW);
        if(chatNewFragment != null)
            chatNewFragment.loadFriends();
        ChatThreadsFragment chatThreadsFragment = (ChatThreadsFragment)getExistingFragmentByFragmentType(FragmentType.CHAT_THREADS);
        if(chatThreadsFragment != null)
            chatThreadsFragment.loadChatThreads();
    }

    @Override
    public void conversationUpdated(long friendId) {
        Log.i(TAG,"Conversation Updated"+friendId);
    }

    @Override
    public void onInstall(String fileName, boolean isPlaya) {
        // Nothing happens without a user. With isPlaya false, the file name is not used: the
        // pairing screen opens in firmware-update mode with a Peripheral built from the user's
        // stored id and address. With true, the file name goes to the service.
        if(me != null) {
            if (!isPlaya) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_firmware_update", true);
                Peripheral peripheral = new Peripheral(me.getPebbleId(), me.getPeripheralAddress(), 0);
                bundle.putSerializable("bundle_connected_peripheral", peripheral);
                switchToFragment(FragmentType.PAIRING, bundle);
            } else
                sendInstallMessage(fileName);
        }
    }

    private void sendInstallMessage(String fileName) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_filename", fileName);

        // Code 1049 carries the file name under bundle_filename.
        message.what = 1049;
        message.setData(bundle);

        sendMessageToBackgroundService(message);
    }

    public void enableInteractiveMode(boolean enabled) {
        Message message = Message.obtain();
        message.what = 1043;
        // Code 1043 with arg1 set to 1 to enable or 0 to disable.
        message.arg1 = enabled ? 1 : 0;
        sendMessageToBackgroundService(message);
    }

    /** @return returns our instance of the current user */
    public User getCurrentUser() {
        // Reloads from preferences when me is null, which also refreshes the own-profile screen.
        // The result can still be null if no user is stored.
        if(me == null) {
            reloadMe();
        }
        return me;
    }

    public void onUpdatedFeatureSet() {
        reincarnateOrUpdateCurrentFragment();
    }

    /**
     * Rebuilds the top screen from a copy of its bundle flagged FROM_STACK, so the screen is
     * replaced without a new stack entry and the stored bundle does not gain the flag. PAIRING and
     * TUTORIAL are left as they are. The navigation menu is refreshed in every case.
     */
    private void reincarnateOrUpdateCurrentFragment() {
        if(fragmentStack != null && !fragmentStack.isEmpty()) {
            FragmentTypeAndBundle fragmentTypeAndBundle = fragmentStack.peek();
            switch(fragmentTypeAndBundle.fragmentType) {
                case PAIRING:
                    break;
                case TUTORIAL:
                    break;
                default:
                    Bundle bundle;
                    if(fragmentTypeAndBundle.bundle != null) {
                        bundle = new Bundle(fragmentTypeAndBundle.bundle);
                    } else {
                        bundle = new Bundle();
                    }
                    bundle.putBoolean(FragmentStack.FROM_STACK, true);
                    switchToFragment(fragmentTypeAndBundle.fragmentType, bundle);
            }
        }
        BriratecNavigationFragment briratecNavigationFragment = (BriratecNavigationFragment) getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment");
        if(briratecNavigationFragment != null)
            briratecNavigationFragment.refreshMenu();
    }


    /**
     * Extracts information about the vendor and manufacturer of the band. If it has info availible,
     * it will return true, otherwise false. Any info discovered is stored in fields of this activity.
     *
     * @param bundle the bundle to get extra info from
     * @return true if the bundle has manufacturer/vendor info, otherwise false
     */
    private boolean extractLinkedVendorInfo(Bundle bundle) {
        // Ids are ordinals into the SDK enums. Example: vendorId 2 with no manufacturerId sets
        // linkedVendor to the third vendor but returns false, so callers save nothing.
        int vendorId = bundle.getInt("vendorId", -1);
        if(vendorId > -1) {
            linkedVendor = Peripheral.BriratecVendor.values()[vendorId];
        }
        int manufacturerID = bundle.getInt("manufacturerId", -1);
        if(manufacturerID > -1) {
            linkedManufacturer = Peripheral.BriratecManufacturer.values()[manufacturerID];
        }
        return vendorId > -1 && manufacturerID > -1;
    }

    private void saveLinkedVendorInfo() {
        // Saves whatever the fields hold at that moment. It is called only after
        // extractLinkedVendorInfo has returned true.
        SharedPreferencesUtil.saveManufacturer(this, linkedManufacturer);
        SharedPreferencesUtil.saveVendor(this, linkedVendor);
    }

    private void removeLinkedVendorInfo() {
        // Clears both the stored and the in-memory vendor info. It then asks EnabledFeaturesUtil
        // to recompute features with this activity as listener.
        SharedPreferencesUtil.removeSavedManufacturerAndVendor(this);
        linkedManufacturer = null;
        linkedVendor = null;
        EnabledFeaturesUtil.onNoDeviceRegistered(this, me, this);
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onServiceResultReceived(int resultCode, boolean isAvailable) {
        onUpdatedFeatureSet();
    }

    public IInAppBillingService getBillingService() {
        return mBillingService;
    }

    public void getPurchases() {
        getPurchases(null);
    }

    /**
     * Queries owned in-app items on a background thread with billing API version 3 and the given
     * continuation token, which is null for the first page. On RESPONSE_CODE 0, each purchase
     * whose payload userId matches the current user is marked purchased and its receipt is sent.
     * Pages repeat while a token comes back.
     */
    public void getPurchases(String token) {
        new AsyncTask<String, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(String... params) {
                Bundle ownedItems = null;
                try {
                    String token = null;
                    if(params.length > 0)
                        token = params[0];
                    Log.d("InAppPurchasesFragment", "getting purchases");
                    ownedItems = mBillingService.getPurchases(3, getPackageName(), "inapp", token);
                } catch (RemoteException e) {
                    Crashlytics.getInstance().core.logException(e);
                }
                return ownedItems;
            }

            @Override
            protected void onPostExecute(Bundle ownedItems) {
                if(ownedItems != null) {
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    switch (response) {
                        case 0:
                            ArrayList<String>  purchaseDataList =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String>  signatureList =
                                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            String continuationToken =
                                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            // Index i pairs each purchase with the signature at the same position.
                            // When the signature list is absent, the receipt is sent without a
                            // signature.
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                Log.d("InAppPurchasesFragment", purchaseData);

                                try {
                                    JSONObject jsonObject = new JSONObject(purchaseData);
                                    String productId = jsonObject.getString("productId");
                                    String developerPayload = jsonObject.getString("developerPayload");
                                    JSONObject developerObject = new JSONObject(developerPayload);
                                    long userId = developerObject.getLong("userId");
                                    Log.d("InAppPurchasesFragment", userId + "");
                                    String purchaseToken = jsonObject.getString("purchaseToken");

                                    InAppPurchasesFragment.Product product = InAppPurchasesFragment.Product.getProductFromProductId(productId);
                                    if(product != null) {
                                        // Purchases whose payload names another user id are
                                        // skipped, so only the signed-in user's products are
                                        // marked purchased.
                                        if(me.getBriratecUserId() == userId) {
                                            product.setPurchased(true);
                                            product.setPurchaseToken(purchaseToken);
                                            if(signatureList != null) {
                                                PurchasesUtil.sendReceiptData(BriratecMainActivity.this, null,
                                                        purchaseData, signatureList.get(i), me);
                                            } else {
                                                PurchasesUtil.sendReceiptData(BriratecMainActivity.this, null,
                                                        purchaseData, null, me);
                                            }
                                        }
                                    } else {
                                        Crashlytics.getInstance().core.logException(new RuntimeException("unknown " +
                                                "productId" +
                                                ": " + productId));
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, purchaseData, e);
                                }
                            }

                            // if continuationToken != null, call getPurchases again
                            // and pass in the token to get more purchased items
                            if (continuationToken != null) {
                                getPurchases(continuationToken);
                            } else {
                                // Runs only after the final page, so features are enabled once
                                // every owned product has been marked.
                                EnabledFeaturesUtil.enableFeaturesFromPurchases();
                            }
                            break;
                    }
                }
            }
        }.execute(token);
    }

    public void onWeatherAlertToggled(boolean on) {
        Message message = Message.obtain();
        message.what = 1400;
        // Code 1400 with arg1 set to 1 when on and 0 when off.
        message.arg1 = on ? 1 : 0;
        sendMessageToBackgroundService(message);
    }

    private void checkGlobalAlertMessages() {
        Message message = Message.obtain();
        // Called on resume and on service connect. If the resume send is dropped because the
        // service is unbound, the connect call covers it.
        message.what = 49;
        Log.e(TAG,"checking global messages");
        sendMessageToBackgroundService(message);
    }

    private void showAlertMessages() {
        // Shows dialogs for the alert messages that have not expired.
        AlertMessageUtil.getUnexpiredAlertMessagesAndDisplayDialogs(this);
    }

    public void setUpGeneralNotificationSettingsFragment() {
        // Repopulates the general notification settings list from its table through
        // GeneralNotificationSettingsUtil.
        GeneralNotificationSettingsUtil.populateGeneralNotificationSettingsListFromTable(this);
    }

    /**
     * Converts each setting to JSON in one array, stored as a string under installedAppList, then
     * opens the notification settings screen. A setting that fails to convert is left out.
     */
    public void setUpGeneralNotificationSettingsFragmentCallback(ArrayList<GeneralNotificationSettings> generalNotificationSettingsList) {
        Bundle bundle = new Bundle();
        JSONArray jsonArray = new JSONArray();
        for(GeneralNotificationSettings g : generalNotificationSettingsList) {
            try {
                JSONObject jsonObject = GeneralNotificationSettingsUtil.toJSONObject(g);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bundle.putString("installedAppList", jsonArray.toString());
        switchToFragment(FragmentType.GENERAL_NOTIFICATION_SETTINGS, bundle);
    }

    public void sendGeneralNotificationGetRequest() {
        //  send get request to api server to populate local table
        Message msg = Message.obtain();
        // Code 1700 asks the service to fill the local table from the server.
        msg.what = 1700;
        sendMessageToBackgroundService(msg);
    }

    public void sendGeneralNotificationPostRequest(String jsonString) {
        Message msg = Message.obtain();
        msg.what = 1701;
        // Code 1701 carries the JSON text in msg.obj rather than in a bundle.
        msg.obj = jsonString;
        sendMessageToBackgroundService(msg);
    }

    /**
     * Set after login in completeOnCreate. onServiceConnected sends both notification get requests
     * once and clears it.
     */
    private boolean notificationSettingsCheck = false;
    public void sendNotificationSettingsGetRequest() {
        Message msg = Message.obtain();
        // Code 1703 requests notification settings from the service.
        msg.what = 1703;
        sendMessageToBackgroundService(msg);
    }

    public void sendNotificationSettingsPostRequest() {
        Message msg = Message.obtain();
        // Code 1704 asks the service to post notification settings.
        msg.what = 1704;
        sendMessageToBackgroundService(msg);
    }

    public boolean checkNewInstalledApps() {
        // Reads the new-app-installed flag from preferences.
        return SharedPreferencesUtil.getNewAppInstalled(this);
    }

	private void toastFormatResult(String s) {
		Toast.makeText(this, "format result: " + s, Toast.LENGTH_LONG).show();
	}

    private void unlinkWalgreens() {
        // Clears the linked state in AppLinkUtil and updates the tiles screen, if attached.
        AppLinkUtil.setLinkedToWalgreens(false);
        Fragment f = getExistingFragmentByFragmentType(FragmentType.TILES);
        if(f != null)
            ((TilesFragment) f).updateWalgreensStatus(false);
    }

    private void getSnid() {
        Message message = Message.obtain();
        // Code 64 is sent once per service connection.
        message.what = 64;
        sendMessageToBackgroundService(message);
    }

    /**
     * Default preferences, holding the home fragment tag and the device-enabled flags.
     */
    private SharedPreferences prefs;

    /**
     * Current user. It is null until the first successful check and set to null on logout. It is
     * replaced by code 1047, reloaded from mPrefs on resume, and passed into most fragment
     * bundles.
     */
    private User me;

    /**
     * Set on each successful resume. leaderboardUpdated does nothing until then.
     */
    private SocialManager socialManager;

    /**
     * The user preferences file, opened in onCreate before the first user check reads it.
     */
    private SharedPreferences mPrefs;

    /**
     * Overrides the flavor-based touch mode set in initStartingLayout. menu must already exist
     * when this is called.
     */
    public void swipeToOpenMenu(boolean allow) {
        if(allow) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }
}
