/*
 * Shows a connection banner with a sleep switch and an elapsed-sleep timer. It moves through
 * display states: tap here (disconnected), then a tap sends message 2043 and shows the tap-band
 * prompt, then connecting, then connected, which changes to the sleep option after 2500 ms when
 * sleep is allowed. Turning the switch on or off starts or stops a one-second ticker and sends
 * message 1060 or 1061 to the background service. The sleep start time is kept in the user prefs,
 * and the sleep state lives in static fields, so a new fragment instance picks up where the last
 * one stopped. setCurrentSleepState sets the switch without sending any messages.
 */
package com.briratec.app.android.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.constants.Blacklists;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SleepModeFragment extends Fragment
{
    private static final String TAG = "SleepModeFragment";
    /**
     * Time in ms that the connected message stays up before the sleep option replaces it.
     */
    private static final int CONNECTED_MSG_TIME = 2500;
    private static final int ONE_SECOND = 1000;

    public static final String BUNDLE_ALLOW_SLEEP = "bundle_allow_sleep";
    /**
     * One static handler is shared by all instances, and it is recreated in onActivityCreated
     * before any display update uses it.
     */
    private static Handler fragHandler;

    private TextView mTimeView;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private SharedPreferences mPrefs;
    private Switch mSleepSwitch;
    private Handler mTimeHandler;
    private Runnable mUpdateTimeRunnable;

    /**
     * The static fields outlive the fragment instance; a startTime of -1 means no sleep is being
     * timed.
     */
    private static long startTime = -1;
    private static boolean sleepOn = false;
    private static boolean waitingForClick = true;

    private boolean canShowSleep = false;
    /**
     * True only while setCurrentSleepState calls setChecked, so the switch listener skips the
     * service messages for state that came from outside.
     */
    private boolean sleepStateManually = false;
    /**
     * Kept so that a view created after show or hide gets the same visibility.
     */
    private boolean visible = true;

    private State state = State.SHOWN;
    private enum State { SHOWN, HIDDEN, CONNECTED, DISCONNECTED, SCANNING, CONNECTING, SLEEP }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The prefs must be loaded before beginSleepTimer or showTapBand read from them.
        mPrefs = SharedPreferencesUtil.getUserPrefs(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "Creating sleepmode fragment view");
        super.onCreateView(inflater, container, savedInstanceState);

        View v;
        v = inflater.inflate(R.layout.sleep_mode_layout, container, false);

        mTimeView = (TextView) v.findViewById(R.id.sleep_timer);
        mSleepSwitch = (Switch) v.findViewById(R.id.sleep_switch);
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the tap-here state sets waitingForClick; showTapBand clears it, so repeated
                // taps send one message until showTapHere runs again.
                if (waitingForClick)
                {
                    showTapBand();
                    Message message = Message.obtain();
                    message.what = 2043;
                    ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(message);
                }
            }
        });

        v.setVisibility(visible ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The switch listener is attached further down, so this setChecked does not fire it; a
        // stored false also erases the saved start time.
        setCurrentSleepState(sleepOn);

        // Must come before showSleepOption or showTapHere, because updateDisplay uses fragHandler.
        fragHandler = new Handler();

        // Defaults to true when the key is absent; the arguments bundle itself must be present.
        canShowSleep = getArguments().getBoolean(BUNDLE_ALLOW_SLEEP, true);

        if(((BriratecMainActivity)getActivity()).isConnected()) {
            showSleepOption(getView());

        } else {
            showTapHere(getView());
        }

        mUpdateTimeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Elapsed time is now minus the start: a start 90 s ago shows 90000 ms as hours,
                // minutes and seconds.
                long time = System.currentTimeMillis();
                long elapsedTime = time - startTime;

                if(getActivity() != null) {
                    if(mTimeView.getVisibility() != View.VISIBLE) {
                        mTimeView.setVisibility(View.VISIBLE);
                    }
                    mTimeView.setText(DateUtil.getElapsedTimeInHoursMinutesSeconds(getActivity(), elapsedTime));
                    // The runnable reposts itself each second and stops once the fragment has no
                    // activity or endSleepTimer removes it.
                    mTimeHandler.postDelayed(mUpdateTimeRunnable, ONE_SECOND);
                }
            }
        };
        mTimeHandler = new Handler();

        if (getView() != null)
        {
            Switch sleepSwitch = (Switch) getView().findViewById(R.id.sleep_switch);

            sleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Updated for user changes and for calls from setCurrentSleepState alike.
                    sleepOn = isChecked;
                    if (isChecked)
                    {
                        beginSleepTimer();
                        if(!sleepStateManually) {
                            sendSleepStartMessage();
                        }
                    }
                    else
                    {
                        endSleepTimer();
                        if(!sleepStateManually) {
                            sendSleepEndMessage();
                        }
                    }
                }
            });
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if(sleepOn) {
            // The listener did not run for the restored state, so the ticking is restarted here
            // from the stored start time, or a new one if none is stored.
            beginSleepTimer();
        }
    }

    private void beginSleepTimer()
    {
        // A stored start is reused, so after recreation the timer counts from the first start; a
        // value of 0 or less means none is stored.
        startTime = SharedPreferencesUtil.getSleepStartTime(mPrefs);
        if(startTime <= 0)
        {
            startTime = System.currentTimeMillis();
            SharedPreferencesUtil.setSleepStartTime(mPrefs, startTime);
        }

        resumeSleepTimer();
    }

    private void resumeSleepTimer()
    {
        mTimeView.setVisibility(View.VISIBLE);
        // Cleared so that no old value shows before the first tick sets the text.
        mTimeView.setText("");
        mTimeHandler.post(mUpdateTimeRunnable);
    }

    private void endSleepTimer() {
        eraseStartTime();

        if(mTimeView != null) {
            mTimeView.setVisibility(View.GONE);
            // The ticker is removed only when the view exists, since the time handler is created
            // in the same setup.
            mTimeHandler.removeCallbacks(mUpdateTimeRunnable);
        }
    }

    private void eraseStartTime() {
        startTime = -1;

        if(mPrefs != null) {
            SharedPreferencesUtil.eraseSleepStartTime(mPrefs);
        }
    }

    public void showSleepOption() {
        showSleepOption(getView());
    }

    /**
     * Turning sleep off clears the stored start time, even before the view exists.
     */
    public void setCurrentSleepState(boolean on) {
        if(!on) {
            eraseStartTime();
        }

        if(mSleepSwitch != null) {
            sleepStateManually = true;
            mSleepSwitch.setChecked(on);
            sleepStateManually = false;
        } else {
            // With no switch yet, only the static flag is set, and onActivityCreated applies it
            // later.
            sleepOn = on;
        }
    }

    public void showTapBand() {
        showTapBand(getView());
    }

    public void showTapHere() {
        showTapHere(getView());
    }

    private void showSleepOption(View v)
    {
        if(canShowSleep) {
            Log.d(TAG, "sleepmode showSleepOption");
            updateDisplay(v, R.string.sleep_mode, View.VISIBLE);
            state = State.SLEEP;
            waitingForClick = false;
        }
        else
        {
            // When sleep is not allowed, the connected message is shown instead.
            showConnected();
        }
    }

    private void showTapBand(View v)
    {
        Log.d(TAG, "sleepmode showTapBand");
        int msgId = R.string.double_tap_device_to_connect;
        // The double-tap prompt is replaced by tap-and-hold when the stored device's MCU firmware
        // string is in the vendor's blacklist.
        DeviceInfo deviceInfo = SharedPreferencesUtil.getDeviceInfo(mPrefs);
        if( deviceInfo != null )
        {
            String fw = deviceInfo.getMcuSW();
            if ( fw != null )
            {
                EnabledFeaturesUtil.Vendor vendor = EnabledFeaturesUtil.getVendor();
                if( Blacklists.getDoubleTapBlacklist(vendor).contains(fw) )
                {
                    msgId = R.string.tap_and_hold_device_to_connect;
                }
            }
        }

        state = State.SCANNING;
        updateDisplay(v, msgId, View.GONE);

        waitingForClick = false;
    }

    private void showTapHere(View v)
    {
        Log.d(TAG, "sleepmode showTapHere");
        updateDisplay(v, R.string.tap_bar_to_connect, View.GONE);

        state = State.DISCONNECTED;
        waitingForClick = true;
    }

    public void showConnecting()
    {
        Log.d(TAG, "sleepmode showConnecting");
        state = State.CONNECTING;
        updateDisplay(getView(), R.string.manual_connecting_msg, View.GONE);

        waitingForClick = false;
    }

    public void showConnected()
    {
        Log.d(TAG, "sleepmode showConnected");
        // The sleep option is not covered by the connected message, but the delayed switch back is
        // still scheduled.
        if(state != State.SLEEP) {
            updateDisplay(getView(), R.string.manual_connected_msg, View.GONE);
            state = State.CONNECTED;
        }

        waitingForClick = false;
        // Needs fragHandler from onActivityCreated. After 2500 ms the sleep option is shown,
        // if sleep mode is allowed.
        fragHandler.postDelayed(connectedMsgClear, CONNECTED_MSG_TIME);
    }

    private final Runnable connectedMsgClear = new Runnable()
    {
        @Override
        public void run()
        {
            if(canShowSleep) {
                showSleepOption();
            }
        }
    };

    private void updateDisplay(View v, int resid, int sleepSwitchVisibility)
    {
        // With no view, nothing changes except a log line, and a pending switch back is not
        // canceled.
        if (v != null)
        {
            // cancel any pending switch back from the connected message
            fragHandler.removeCallbacks(connectedMsgClear);
            // set the visibility of the sleep switch
            v.findViewById(R.id.sleep_switch).setVisibility(sleepSwitchVisibility);

            // update text
            TextView text = (TextView) v.findViewById(R.id.header_text);
            text.setText(resid);
            // The content description is set to the resolved text, so accessibility services read
            // the same message.
            text.setContentDescription(text.getText());

            // UI will need to be redrawn after setting text
            v.requestLayout();
        }
        else
        {
            Log.d(TAG, "Tried to update SleepMode fragment while view is null");
        }
    }

    private void sendSleepStartMessage() {
        Message msg = Message.obtain();
        msg.what = 1060;
        ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(msg);
    }

    private void sendSleepEndMessage() {
        Message msg = Message.obtain();
        msg.what = 1061;
        ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(msg);
    }

    /**
     * Show the fragment
     */
    public void show() {
        // Visibility is stored first, so a view that does not exist yet picks it up in
        // onCreateView.
        state = State.SHOWN;
        visible = true;

        if(getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the fragment
     */
    public void hide() {
        state = State.HIDDEN;
        visible = false;

        if(getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }
}
