/*
 * Shows the home screen's grid of tiles and keeps them current. When the activity is created, it
 * rebuilds the grid from the saved tile order in the user preferences, or from a default list, and
 * then appends any tile type the saved order lacks. Activity data, goals, friends, chat counts and
 * device events are then pushed to matching tiles by walking the grid's linked list from
 * firstTile. A device-connection header is a separate fragment, added once when the user has a
 * device id, and its prompts follow the connection callbacks. On stop, a changed layout is written
 * to preferences and posted to the server, and the change flag is cleared only after a 200 reply.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.scrollheader.BriratecScrollContentViewGroup;
import com.briratec.app.android.customviews.scrollheader.BriratecScrollView;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.manager.FileManager;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;
import com.briratec.app.tiles.ActivityProgressTile;
import com.briratec.app.tiles.ChatTile;
import com.briratec.app.tiles.DeviceTile;
import com.briratec.app.tiles.DoubleActivityProgressTile;
import com.briratec.app.tiles.DoubleChatTile;
import com.briratec.app.tiles.DoubleDeviceTile;
import com.briratec.app.tiles.DoubleLeaderboardTile;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.LeaderboardTile;
import com.briratec.app.tiles.MyLandTile;
import com.briratec.app.tiles.StoreTile;
import com.briratec.app.tiles.Tile;
import com.briratec.app.tiles.WalgreensTile;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TilesFragment extends Fragment implements ProfilePhotoLibrary.ProfilePhotoLibraryListener, AppLinkUtil.AppLinkUtilListener {

    private static final String TAG = "fragment_TILES";

    public static final String FRAGMENT_TAG = "fragment_TILES";

    //set to true to always ignore any stored tile configuration when recreating the tiles ui
    private static final boolean TEST_USE_DEFAULT_TILES = false;

    /**
     * Grid view found in onCreateView. Every method that walks or looks up tiles dereferences it,
     * so none of them may run before the view exists.
     */
    private DraggableTileView tileGridView;

    /**
     * Set only after onActivityCreated has built the tiles. Until then updateActivityData stores
     * its data without refreshing.
     */
    private boolean initialized;
    /**
     * Follows onResume and onPause so that onConnected does not turn interactive mode back on
     * while the fragment is paused.
     */
    private boolean paused = false;

    /**
     * Latest list from updateFriends. It may still be null when refreshTiles hands it to
     * leaderboard tiles.
     */
    private ArrayList<User> friends;
    /**
     * Latest data from updateActivityData, kept so onActivityCreated can apply data that arrived
     * before the tiles were built.
     */
    private ActivityData currentActivityData;

    /**
     * Header fragment showing connection and sleep prompts. setUpSleepFragment creates it once,
     * and each header method skips its work while this is null.
     */
    private SleepModeFragment sleepModeFragment = null;

    /**
     * Static, so one value is shared by every instance and outlives the fragment. It changes only
     * while the header fragment exists.
     */
    private static boolean connected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers for photo updates so leaderboard images can refresh. onDestroy removes the
        // same listener, so these two calls must stay paired.
        ProfilePhotoLibrary.getInstance().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "TileFragment onCreateView");

        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.tile_view, container, false);

        tileGridView = (DraggableTileView) v.findViewById(R.id.tileGridView);
        // Gives the grid a launcher it can configure and run to switch screens, or to message the
        // background service, through the hosting activity.
        tileGridView.setFragmentLauncher(new FragmentLauncher());

        // Lets linked-app loading call back into onLinkedAppsLoaded on this fragment.
        AppLinkUtil.setListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "TileFragment onActivityCreated");
        // The grid must be filled before anything below walks it. initialized is set only
        // afterwards, so earlier updateActivityData calls just store their data.
        initTileList();
        initialized = true;

        ((BriratecMainActivity)getActivity()).leaderboardUpdated();

        // Replays data that arrived before the tiles existed. With no data yet, the first
        // updateActivityData call does the refresh instead.
        if(currentActivityData != null) {
            refreshTiles();
        }

        // Runs after the grid exists because it may update the device shown by the grid and the
        // device tile's update badge.
        checkPeripheralInfo();

        ((BriratecMainActivity)getActivity()).makeDeviceStatusRequest();
    }

    private void initTileList() {
        // The saved order comes from the "user" preferences. An empty list means nothing has been
        // saved yet.
        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        List<DraggableTileView.TileSaveType> tilesList = SharedPreferencesUtil.getTileConfiguration(prefs);
        boolean[] includedTiles;

        //if user has no configuration saved, then add default tiles to tile grid
        if(tilesList == null || tilesList.isEmpty() || TEST_USE_DEFAULT_TILES) {
            Log.i("TILES", "couldn't find tileList, creating default");
            // Marks the layout as changed so onStop saves this default order to preferences and to
            // the server.
            tileGridView.setConfigChanged(true);

            tilesList = new ArrayList<>();
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_STEPS);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_TIME);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_DISTANCE);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_CALORIES);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_LEADERBOARD);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_STAIRS);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_CHAT);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_MYLAND);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_SLEEP);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_HEARTRATE);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_STRESS);
            tilesList.add(DraggableTileView.TileSaveType.TILE_CONTENT_HEALTH_STATUS);
        }

        // One flag per enum constant, indexed by ordinal, records which types the saved order
        // already named. Example: a saved order of STEPS then CHAT marks those two flags, and the
        // loop below then appends every other type in enum declaration order.
        DraggableTileView.TileSaveType[] values = DraggableTileView.TileSaveType.values();
        includedTiles = new boolean[values.length];

        Log.i("TILES", "tileList is of length " + tilesList.size());
        for (DraggableTileView.TileSaveType tileType : tilesList) {
            try {
                // A type is marked even when addTileFromTileType adds nothing for it, so a
                // disabled tile is not tried again below. A type listed twice in the saved order
                // is added twice.
                includedTiles[tileType.ordinal()] = true;
                addTileFromTileType(tileType);
            } catch(IndexOutOfBoundsException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        //add any missing tiles that are new
        for(int i = 0; i < includedTiles.length; i++) {
            if(!includedTiles[i]) {
                addTileFromTileType(values[i]);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scroll container is resumed only when the fragment has a view to find it in.
        if(getView() != null) {
            BriratecScrollContentViewGroup viewGroup = (BriratecScrollContentViewGroup) getView().findViewById(R.id.scrollingViewGroup);
            viewGroup.onResume();
        }

        ((BriratecMainActivity)getActivity()).enableInteractiveMode(true);
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        ((BriratecMainActivity)getActivity()).enableInteractiveMode(false);
        paused = true;
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so the shared photo library stops calling into this
        // fragment once it is gone.
        ProfilePhotoLibrary.getInstance().removeListener(this);
        super.onDestroy();
    }

    public void updateActivityData(ActivityData ad) {
        currentActivityData = ad;

        // Before onActivityCreated the data is only stored, because the grid has no tiles to
        // update yet.
        if(initialized) {
            refreshTiles();
        }
    }

    public void updateFriends(ArrayList<User> friends) {
        // Not pushed to tiles here. Leaderboard tiles receive the list on the next refreshTiles.
        this.friends = friends;
    }

    public void refreshTiles() {
        ActivityData ad = currentActivityData;

        // Walks the grid as a linked list through next. Progress tiles update only when attached
        // to an activity and data exists. Leaderboard tiles get friends even when it is null. The
        // points tile needs data. Among chat tiles, only the double one takes the unread count
        // here.
        for (Tile walker = tileGridView.firstTile; walker != null; walker = walker.next) {
            if (walker instanceof ActivityProgressTile || walker instanceof DoubleActivityProgressTile) {
                if(getActivity() != null && ad != null) {
                    walker.updateProgress(ad, ((BriratecMainActivity) getActivity()).getCurrentUser());
                }
            } else if (walker instanceof LeaderboardTile || walker instanceof DoubleLeaderboardTile) {
                walker.updateFriends(friends);
            }else if (walker instanceof WalgreensTile && ad != null) {
                ((WalgreensTile) walker).setPoints(ad);
            }

            else if(walker instanceof DoubleChatTile) {
                walker.setNewMessagesAmount(SocialManager.getInstance(getActivity()).getUnreadMessagesCount());
            }
        }
    }

    public void updateGoals(Bundle b) {
        // Goals come from the bundle keys below. A missing key reads as 0 from getLong or
        // getDouble, so a partial bundle sets those goals to zero. The bundle itself must be
        // non-null, and categories without a case keep their goal.
        for (Tile walker = tileGridView.firstTile; walker != null; walker = walker.next) {
            if (walker instanceof ActivityProgressTile) {
                switch(((ActivityProgressTile) walker).getActivity()) {
                    case STEP:
                        ((ActivityProgressTile) walker).setGoal(b.getLong("tile_goal_steps"));
                        break;
                    case CALORIE:
                        ((ActivityProgressTile) walker).setGoal(b.getDouble("tile_goal_calories"));
                        break;
                    case DISTANCE:
                        // The single tile takes its goal from the user's converted goal distance
                        // rather than this bundle value. It is left unchanged when the user or the
                        // profile is null.
                        double goalDistance = b.getDouble("tile_goal_distance");
                        User currentUser = ((BriratecMainActivity)getActivity()).getCurrentUser();
                        if(currentUser != null && currentUser.getProfile() != null) {
                            ((ActivityProgressTile) walker).setGoal(currentUser.getConvertedGoalDistance());
                        }
                        break;
                    case ACTIVITY_MINUTES:
                        ((ActivityProgressTile) walker).setGoal(b.getDouble("tile_goal_time"));
                        break;
                    case SLEEP:
                        //since we're all hours and no minutes, it's important to convert to hours first to avoid ruining the
                        //decimal value, so we divide by sixty
                        ((ActivityProgressTile) walker).setGoal(b.getDouble("tile_goal_sleep") / 60);
                        break;
                    case STAIR:
                        ((ActivityProgressTile) walker).setGoal(b.getLong("tile_goal_stairs"));
                        break;
                    default:
                        break;
                }
            } else if (walker instanceof DoubleActivityProgressTile) {
                switch(((DoubleActivityProgressTile) walker).getActivity()) {
                    case STEP:
                        ((DoubleActivityProgressTile) walker).setGoal(b.getLong("tile_goal_steps"));
                        break;
                    case CALORIE:
                        ((DoubleActivityProgressTile) walker).setGoal(b.getDouble("tile_goal_calories"));
                        break;
                    case DISTANCE:
                        double goalDistance = b.getDouble("tile_goal_distance");
                        User currentUser = ((BriratecMainActivity)getActivity()).getCurrentUser();
                        // Here the bundle value is used: WeightsAndMeasuresUtil converts it to
                        // miles when the profile's units field is non-zero, and it is passed
                        // through as is when the field is 0.
                        if(currentUser != null && currentUser.getProfile() != null) {
                            ((DoubleActivityProgressTile) walker).setGoal(currentUser.getProfile().getUnits() != 0 ?
                                    WeightsAndMeasuresUtil.convertToImperialMiles(goalDistance) : goalDistance);
                        }
                        break;
                    case ACTIVITY_MINUTES:
                        ((DoubleActivityProgressTile) walker).setGoal(b.getDouble("tile_goal_time"));
                        break;
                    case SLEEP:
                        //since we're all hours and no minutes, it's important to convert to hours first to avoid ruining the
                        //decimal value, so we divide by sixty
                        ((DoubleActivityProgressTile) walker).setGoal(b.getDouble("tile_goal_sleep") / 60);
                        break;
                    case STAIR:
                        ((DoubleActivityProgressTile) walker).setGoal(b.getLong("tile_goal_stairs"));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds one tile for the given type and appends it to the grid, or adds nothing when the
     * tile's feature is disabled or the user's device lacks the ability. The current user from the
     * hosting BriratecMainActivity must be non-null, since it is dereferenced without a check. Types
     * with no case here, such as heart rate, stress and health status from the default list, are
     * only logged.
     */
    private void addTileFromTileType(DraggableTileView.TileSaveType tileType) {
        User currentUser = ((BriratecMainActivity)getActivity()).getCurrentUser();
        switch (tileType) {
            // Both operands of this equals test are fixed literals that differ, so as written this
            // test, and each like it in this class, picks the single-size tile class.
            case TILE_CONTENT_STEPS:
                //the double tiles are only used by the "acerRedesign" build flavor
                Tile stepTile = "actiiv".equals("acerRedesign") ?
                        new DoubleActivityProgressTile(getActivity(), null) :
                        new ActivityProgressTile(getActivity(), null);

                stepTile.setActivity(Goal.Category.STEP, currentUser);
                stepTile.setGoal(currentUser.getGoalSteps());
                stepTile.setContentDescription(getString(R.string.step_tile_cont_desc));
                tileGridView.addTile(stepTile);
                break;
            case TILE_CONTENT_STAIRS:
                // The stairs tile appears only when the user's device id reports stair counting.
                if(PeripheralUtil.hasStairCountingAbilities(currentUser.getPebbleId())) {
                    ActivityProgressTile stairTile = new ActivityProgressTile(getActivity(), null);
                    stairTile.setActivity(Goal.Category.STAIR, currentUser);
                    stairTile.setGoal(currentUser.getGoalStairs());
                    stairTile.setContentDescription(getString(R.string.stair_tile_cont_desc));
                    tileGridView.addTile(stairTile);
                }
                break;
            case TILE_CONTENT_TIME:
                Tile timeTile = "actiiv".equals("acerRedesign") ?
                        new DoubleActivityProgressTile(getActivity(), null) :
                        new ActivityProgressTile(getActivity(), null);

                timeTile.setActivity(Goal.Category.ACTIVITY_MINUTES, currentUser);
                timeTile.setGoal(currentUser.getGoalMinutes());
                timeTile.setContentDescription(getString(R.string.activity_minutes_cont_desc));
                tileGridView.addTile(timeTile);
                break;
            case TILE_CONTENT_DISTANCE:
                Tile distanceTile = "actiiv".equals("acerRedesign") ?
                        new DoubleActivityProgressTile(getActivity(), null) :
                        new ActivityProgressTile(getActivity(), null);

                distanceTile.setActivity(Goal.Category.DISTANCE, currentUser);
                distanceTile.setGoal(currentUser.getConvertedGoalDistance());
                distanceTile.setContentDescription(getString(R.string.distance_tile_cont_desc));
                tileGridView.addTile(distanceTile);
                break;
            case TILE_CONTENT_CALORIES:
                Tile calorieTile = "actiiv".equals("acerRedesign") ?
                        new DoubleActivityProgressTile(getActivity(), null) :
                        new ActivityProgressTile(getActivity(), null);

                calorieTile.setActivity(Goal.Category.CALORIE, currentUser);
                calorieTile.setGoal(currentUser.getGoalCalories());
                calorieTile.setContentDescription(getString(R.string.calorie_tile_cont_desc));
                tileGridView.addTile(calorieTile);
                break;
            case TILE_CONTENT_SLEEP:
                //the sleep tile is only shown when a device is selected and it can collect sleep data
                if(currentUser.hasPebbleId() && PeripheralUtil.hasSleepCountingAbilities(currentUser.getPebbleId())) {
                    Tile sleepTile = "actiiv".equals("acerRedesign") ?
                            new DoubleActivityProgressTile(getActivity(), null) :
                            new ActivityProgressTile(getActivity(), null);

                    sleepTile.setActivity(Goal.Category.SLEEP, currentUser);
                    // Example: a stored goal of 480 becomes 8.0.
                    sleepTile.setGoal(currentUser.getGoalSleep() / 60.0); //tile value will be in hours for sleep
                    sleepTile.setContentDescription(getString(R.string.sleep_tile_cont_desc));
                    tileGridView.addTile(sleepTile);
                }
                break;
            case TILE_CONTENT_LEADERBOARD:
                // Feature flags gate this tile, the chat tile and the land tile. When a flag is
                // off nothing is added, and initTileList has already marked the type, so it is not
                // retried.
                if(EnabledFeaturesUtil.Feature.LEADERBOARD_TILE.isEnabled()) {
                    Tile friendsTile = "actiiv".equals("acerRedesign") ?
                            new DoubleLeaderboardTile(getActivity(), null) :
                            new LeaderboardTile(getActivity(), null);

                    friendsTile.setContentDescription(getString(R.string.friends_tile_cont_desc));
                    tileGridView.addTile(friendsTile);
                }
                break;
            case TILE_CONTENT_PLAY:
                // Shown only when the user has a device id. The later device callbacks look this
                // tile up by type and do nothing when it is absent.
                if(((BriratecMainActivity)getActivity()).getCurrentUser().hasPebbleId()) {
                    Tile playTile = "actiiv".equals("acerRedesign") ?
                            new DoubleDeviceTile(getActivity(), null) :
                            new DeviceTile(getActivity(), null);
                    playTile.setContentDescription(getString(R.string.device_tile_cont_desc));
                    tileGridView.addTile(playTile);
                }
                break;
            case TILE_CONTENT_CHAT:
                if(EnabledFeaturesUtil.Feature.CHAT_TILE.isEnabled()) {
                    Tile chatTile = "actiiv".equals("acerRedesign") ?
                            new DoubleChatTile(getActivity(), null) :
                            new ChatTile(getActivity(), null);

                    // Seeds the unread count at creation. Later changes arrive through
                    // updateUnreadChatCount.
                    chatTile.setNewMessagesAmount(SocialManager.getInstance(getActivity()).getUnreadMessagesCount());
                    chatTile.setContentDescription(getString(R.string.chat_tile_cont_desc));
                    tileGridView.addTile(chatTile);
                }
                break;
            case TILE_CONTENT_MYLAND:
                if(EnabledFeaturesUtil.Feature.MYLAND.isEnabled()) {
                    MyLandTile myLandTile = new MyLandTile(getActivity(), null);
                    myLandTile.setContentDescription(getString(R.string.myland_tile_cont_desc));
                    tileGridView.addTile(myLandTile);
                }
                break;
            case TILE_CONTENT_WALGREENS:
                // This tile and the store tile depend on the configured vendor rather than on a
                // feature flag.
                if(EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {

                    WalgreensTile tile = new WalgreensTile(getActivity(), null);
                    tile.setContentDescription(getString(R.string.walgreens_tile_cont_desc));
                    tileGridView.addTile(tile);
                    // Sets the linked or unlinked state right after adding the tile, which relies
                    // on getTileFromType finding the tile just added.
                    updateWalgreensStatus(AppLinkUtil.isLinkedToWalgreens());
                }
                break;
            case TILE_CONTENT_STORE:
                if(EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {
                    StoreTile storeTile = new StoreTile(getActivity(), null);
                    storeTile.setContentDescription(getString(R.string.walgreens_store_cont_desc));
                    tileGridView.addTile(storeTile);
                }
                break;
            default:
                // Reached for heart rate, stress, health status and any other type without a case,
                // so those add no tile.
                Log.i("TILES", "Unknown tile in tile configuration");
                break;
        }
    }

    public void updateUnreadChatCount(int count) {
        // Looks the chat tile up by its save type. Nothing happens if the grid has none.
        Tile chatTile = "actiiv".equals("acerRedesign") ?
                (DoubleChatTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_CHAT) :
                (ChatTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_CHAT);
        if(chatTile != null) {
            chatTile.setNewMessagesAmount(count);
        }
    }

    public void updateWalgreensStatus(boolean linked) {
        // Maps the flag to the tile's SYNCED or UNSYNCED category, and changes nothing when no
        // such tile exists. It runs when the tile is added and again from onLinkedAppsLoaded.
        WalgreensTile walgreensTile = (WalgreensTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_WALGREENS);
        if(walgreensTile != null) {
            if (linked) {
                walgreensTile.changeCatagory(WalgreensTile.Category.SYNCED);
            } else {
                walgreensTile.changeCatagory(WalgreensTile.Category.UNSYNCED);
            }
        }
    }

    public void onDeviceStatusResponse(Bundle deviceStatus) {
        final Tile deviceTile = "actiiv".equals("acerRedesign") ?
                (DoubleDeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY) :
                (DeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY);

        // A missing connection_status reads as false. A missing battery_level or last_sync reads
        // as 0 from getInt or getLong.
        boolean connectionStatus = deviceStatus.getBoolean("connection_status", false);

        if(deviceTile != null) {
            deviceTile.setBatteryPercent(deviceStatus.getInt("battery_level"));
            deviceTile.setConnected(connectionStatus);
            deviceTile.setSynced(deviceStatus.getLong("last_sync"));
        }
    }

    /**
     * Only the battery value changes here. Connection and sync state stay as last set.
     */
    public void updateBatteryPercent(int batteryPercent) {

        Tile deviceTile = "actiiv".equals("acerRedesign") ?
                (DoubleDeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY) :
                (DeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY);

        if(deviceTile != null) {
            deviceTile.setBatteryPercent(batteryPercent);
        }
    }

    @Override
    public void onPhotosUpdated() {
        // Only single-size leaderboard tiles reload their images here.
        for(Tile walker = tileGridView.firstTile; walker != null; walker = walker.next) {
            if(walker instanceof LeaderboardTile) {
                ((LeaderboardTile) walker).refreshImages();
            }
        }
    }

    public void checkPeripheralInfo() {
        //ble is unsupported in versions below jelly bean MR2
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below that level nothing changes, so the header keeps whatever state it had. The
            // user is dereferenced without a null check.
            User user = ((BriratecMainActivity) getActivity()).getCurrentUser();

            if (user.hasPebbleId()) {
                //show the header
                setUpSleepFragment();
                showHeader();

                tileGridView.updateDevice(PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId()));
                // Starts a background check for a newer device file. The result reaches
                // setUpdateAvailable later, on the main thread.
                checkUpdateStatus(user.getPebbleId());
            } else {
                hideHeader();
            }
        }
    }

    public void updateDevice() {
        // Unlike checkPeripheralInfo, this checks both the activity and the user, and it reports a
        // null user to Crashlytics instead of throwing.
        if(getActivity() != null) {
            User currentUser = ((BriratecMainActivity)getActivity()).getCurrentUser();

            if(currentUser != null) {
                PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(currentUser.getPebbleId());
                tileGridView.updateDevice(device);
            } else {
                Crashlytics.getInstance().core.logException(new IllegalStateException("User was null when trying to update device"));
            }
        }
    }

    public void checkUpdateStatus(String peripheralName) {
        // Captured now because the task runs later. The file lookup and the string resource in the
        // background step both use this reference.
        final FragmentActivity activity = getActivity();
        AsyncTask<String, Void, Boolean> updateTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                FileManager fileManager = FileManager.getInstance(activity);
                PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(params[0]);
                // When there is no file manager, or no device matches the name, the result is
                // false, which clears the update badge.
                if(fileManager != null && device != null) {
                    return fileManager.hasNewFile(activity.getString(device.getFileNameId()));
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean update) {
                // onPostExecute runs on the main thread, so touching the tile here is allowed.
                setUpdateAvailable(update);
            }
        };

        updateTask.execute(peripheralName);
    }

    public void setUpdateAvailable(boolean hasUpdateAvailable) {
        //the update badge only exists on the single device tile
        if("actiiv".equals("acerRedesign")) {
            return;
        }

        DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY);

        if(deviceTile != null) {
            deviceTile.setHasUpdate(hasUpdateAvailable);
        }
    }

    private void setUpSleepFragment() {
        // Keeps the header from being added to the activity's container more than once per
        // fragment instance.
        if(sleepModeFragment == null) {
            User currentUser = ((BriratecMainActivity)getActivity()).getCurrentUser();

            Bundle b = new Bundle();
            // Through this argument, the header learns whether the device can count sleep.
            b.putBoolean("bundle_allow_sleep", PeripheralUtil.hasSleepCountingAbilities(currentUser.getPebbleId()));
            sleepModeFragment = new SleepModeFragment();
            sleepModeFragment.setArguments(b);
            // commitAllowingStateLoss lets the add proceed even after the activity has saved its
            // state, accepting that the transaction can be lost on restore.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, sleepModeFragment).commitAllowingStateLoss();
        }
    }

    public void showHeader() {
        if(sleepModeFragment != null) {
            sleepModeFragment.show();
        }

        if(getView() != null) {
            final BriratecScrollView scrollView = (BriratecScrollView) getView().findViewById(R.id.scrollingTileView);
            // Posting defers the scroll until pending layout has run, so scrolling to the top uses
            // the laid-out content.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(BriratecScrollView.FOCUS_UP);
                }
            });
        }
    }

    public void hideHeader() {
        if(sleepModeFragment != null) {
            sleepModeFragment.hide();
        }
    }

    public void onConnected() {
        // connected is updated only while the header fragment exists.
        if(sleepModeFragment != null) {
            sleepModeFragment.showConnected();
            connected = true;
        }

        Tile deviceTile = "actiiv".equals("acerRedesign") ?
                (DoubleDeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY) :
                (DeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY);

        if(deviceTile != null) {
            deviceTile.setConnected(true);
        }

        // Interactive mode is re-enabled only when the fragment is attached and not paused, so the
        // setting made in onPause stays in force.
        if(getActivity() != null && !paused) {
            ((BriratecMainActivity)getActivity()).enableInteractiveMode(true);
        }
    }

    public void onConnecting() {
        if(sleepModeFragment != null) {
            sleepModeFragment.showConnecting();
        }
    }

    public void onDisconnected() {
        Log.d(TAG, "Tiles fragment reports disconnected, setting sleepmode");
        // Shows the header and scrolls to the top before switching the header to its tap prompt.
        // connected is cleared only while the header exists.
        if(sleepModeFragment != null) {
            connected = false;
            showHeader();
            sleepModeFragment.showTapHere();
        }

        Tile deviceTile = "actiiv".equals("acerRedesign") ?
                (DoubleDeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY) :
                (DeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY);

        if(deviceTile != null) {
            deviceTile.setConnected(false);
        }
    }

    public void onSearching() {
        Log.d(TAG, "Searching started...");
        if(sleepModeFragment != null) {
            sleepModeFragment.showTapBand();
        }
    }

    public void onScanStopped(boolean timeout) {
        Log.d(TAG, "Scan stopped with timeout " + timeout);
        if(sleepModeFragment != null) {
            // Only a timed-out scan resets the prompt. A scan stopped for any other reason leaves
            // the header as it is.
            if(timeout) {
                sleepModeFragment.showTapHere();
            }
        }
    }

    public void onOpStateChange(BriratecOperationStatus status) {
        Tile deviceTile = "actiiv".equals("acerRedesign") ?
                (DoubleDeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY) :
                (DeviceTile) tileGridView.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY);

        // Passes the operation status straight to the device tile, if one exists.
        if(deviceTile != null) {
            deviceTile.setOpStatus(status);
        }
    }

    public void updateCurrentSleepState(boolean sleeping) {
        // Ignored until the header fragment exists.
        if(sleepModeFragment != null) {
            sleepModeFragment.setCurrentSleepState(sleeping);
        }
    }

    /**
     * Called when the app link util determines that linked apps have been updated
     * So this fragment will update its own views accordingly
     */
    @Override
    public void onLinkedAppsLoaded() {
        //update any ui elements that reflect linked apps
        updateWalgreensStatus(AppLinkUtil.isLinkedToWalgreens());
    }

    @Override
    public void onStop() {
        // Saves only when the grid reports a change and the fragment is still attached to a
        // signed-in user, since the preferences and the API call need both.
        if(tileGridView.isConfigChanged() && getActivity() != null && ((BriratecMainActivity) getActivity()).getCurrentUser() != null) {
            saveTileConfig();
        }
        super.onStop();
    }

    /**
     * Stores the current tile configuration in shared prefs and on the backend
     */
    private void saveTileConfig() {
        // The local copy is written first, so the order is kept in preferences even if the post
        // below fails.
        SharedPreferences mPrefs = SharedPreferencesUtil.getUserPrefs(getActivity());
        SharedPreferencesUtil.putTileConfiguration(mPrefs, tileGridView.getListOfTiles());

        JSONArray tileListJson = new JSONArray();

        // Each type is written by ordinal, because the switch's fixed selector matches no case and
        // the default branch runs. Example: tiles with ordinals 3 and 0 give the body
        // {"tiles_configuration":[3,0]}.
        for(DraggableTileView.TileSaveType tileType : tileGridView.getListOfTiles()) {
            switch("actiiv") {
                case "acerRedesign":
                    tileListJson.put(tileType.name());
                    break;
                default:
                    tileListJson.put(tileType.ordinal());
            }
        }

        JSONObject wrapper = new JSONObject();
        // On a JSONException the error is logged and reported, and the request still goes out with
        // whatever the wrapper holds.
        try {
            wrapper.put("tiles_configuration", tileListJson);
        } catch(JSONException ex) {
            Log.e("TILES", ex.getMessage(), ex);
            Crashlytics.getInstance().core.logException(ex);
        }

        String tileList = wrapper.toString();

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // Only a 200 clears the change flag. Any other code leaves it set, so the next
                // onStop posts again.
                switch(resultCode) {
                    case 200:
                        Log.i("TILES", "tiles configuration persisted");
                        tileGridView.setConfigChanged(false);
                        break;
                    default:
                        // Logs the server's response text for a non-200 result.
                        Log.e("TILES", resultData.getString("response_string"));
                        break;
                }
            }

        };

        // The user is fetched again here. onStop has already checked that it is non-null before
        // calling this method.
        APIAccessUtil.postTileConfiguration(getActivity(), ((BriratecMainActivity)getActivity()).getCurrentUser(), resultReceiver, tileList);

    }

    /**
     * A Runnable handed to the tile grid. run does nothing until a fragment type is set, and the
     * bundle may be null. Both calls cast getActivity(), so they need the fragment to be attached
     * to a BriratecMainActivity.
     */
    public class FragmentLauncher implements Runnable {

        private BriratecMainActivity.FragmentType fragmentType;
        private  Bundle bundle;

        @Override
        public void run() {
            if (fragmentType != null) {
                ((BriratecMainActivity) getActivity()).switchToFragment(fragmentType, bundle);
            }
        }

        /**
         * Forwards the message to the background service through the hosting activity. Like run,
         * it needs the fragment to be attached.
         */
        public void sendMessage(Message message) {
            ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
        }

        public void setFragmentType(BriratecMainActivity.FragmentType type) {
            fragmentType = type;
        }

        public void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }

    }

}
