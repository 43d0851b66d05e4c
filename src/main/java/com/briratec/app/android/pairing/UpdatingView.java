/*
 * Drives the firmware update screen, turning update events from the UpdateManager into progress
 * bar, status text and button changes. onViewCreation finds the views, registers this object as
 * the manager's listener and replays the manager's current state so the screen starts in step with
 * it. Each event in receiveEvent is handled on the UI thread, and the CONNECTED event looks at the
 * manager's stored state to choose its texts. Errors switch to a failure layout, and both the
 * leave button and a completed update go to the next screen when the flow came from pairing and
 * finish pairing otherwise.
 */
package com.briratec.app.android.pairing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.datatypes.ConnectionStage;

public abstract class UpdatingView extends PairingView implements PairingFragment.UpdateProgressListener, PairingFragment.ConnectionListener, UpdateManager.UpdateListener {

    private static final String TAG = "UpdatingView";

    // ms to show the restarting message
    private static final int RESTARTING_MSG_TIME = 10000;

    private ProgressBar progressBar;
    private TextView percentTextView;
    private TextView stateTextView;
    private TextView statusMessage;
    private TextView userMessage;
    /**
     * Shown in place of the status and user messages while a temporary message is active; see
     * setTemporaryMessage.
     */
    private TextView tempStatusMessage;
    private TextView tempUserMessage;
    private TextView leaveLayoutText;

    /**
     * Company and device name string ids kept from onViewCreation, for formatting messages later.
     */
    private int deviceResId;
    private int companyResId;

    /**
     * When a subclass sets this, getNextView returns it instead of the default next screen.
     */
    protected PairingView mNext;

    int currentStep = 0;

    /**
     * Created along with the view, so its delayed runnables run on the Looper of the thread that
     * constructed the view.
     */
    private final Handler mHandler = new Handler();

    private boolean firstConnection = true;

    public UpdatingView(Context context, OnPairingAction listener, int companyName, int deviceName, int deviceImageResId,
                        int modelLogoId) {
        super(context, listener, companyName, deviceName, deviceImageResId, modelLogoId);
    }

    /**
     * Expects at least four ids in res: company name and device name strings at 0 and 1, header
     * image and logo at 2 and 3, the same order the constructor takes them.
     */
    @Override
    protected void onViewCreation(final Integer... res) {
        super.onViewCreation(res);

        addView(R.layout.updating_layout);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        ((ImageView) findViewById(R.id.header_image)).setImageResource(res[2]);
        ((ImageView) findViewById(R.id.header_logo)).setImageResource(res[3]);

        percentTextView = (TextView) findViewById(R.id.percent_text);
        stateTextView = (TextView) findViewById(R.id.state_text);
        statusMessage = (TextView) findViewById(R.id.status_message);
        tempStatusMessage = (TextView) findViewById(R.id.status_message_temp);
        userMessage = (TextView) findViewById(R.id.user_message);
        tempUserMessage = (TextView) findViewById(R.id.user_message_temp);

        View leaveLayoutButton = findViewById(R.id.leave_update_button);
        leaveLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (didComeFromPairing()) {
                    notifyNextClicked();
                } else {
                    notifyPairingFinished();
                }
            }
        });
        leaveLayoutText = (TextView) findViewById(R.id.leave_update_text);

        // The views are looked up before registering, since receiveEvent writes to them as soon as
        // any event arrives.
        UpdateManager.getInstance().setListener(this);

        deviceResId = res[1];
        companyResId = res[0];

        // Replays the manager's current state so the screen matches an update that is already in
        // progress.
        applyDisplayState();
    }

    public abstract PairingView getDefaultNextView();

    // The update listener interface. We will receive updates to the state of the update on this
    // callback, and will update our UI to reflect them
    @Override
    public void receiveEvent(final UpdateManager.UpdateEvent newEvent) {
        Log.v(TAG, "The updating view received event " + newEvent);

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if ("actiiv".equals("acerRedesign")) {
                    userMessage.setText(String.format(getResources().getString(R.string.important_update_message),
                            getResources().getString(companyResId),
                            getResources().getString(deviceResId)));
                    statusMessage.setText(String.format(getResources().getString(
                            R.string.device_updating_version), getResources().getString(deviceResId)));
                } else {
                    // The manager's stored state, which can differ from newEvent; only the
                    // CONNECTED case uses it.
                    final UpdateManager.UpdateEvent curState = UpdateManager.getInstance().getState();
                    // Events with no case here leave every view unchanged.
                    switch (newEvent) {
                        // Resting states with no updates to display
                        case NOT_UPDATING:
                            stateTextView.setText(R.string.update_state_intro);
                            statusMessage.setText(R.string.update_status_message_intro);
                            userMessage.setText(R.string.update_user_message_connecting);
                            setIndeterminate(true);
                            break;

                        case INITIAL_FORMAT:
                            stateTextView.setText(R.string.update_state_intro);
                            statusMessage.setText(R.string.update_status_message_intro);
                            userMessage.setText(R.string.update_user_message_connecting);
                            setIndeterminate(true);
                            break;

                        case FINISHING:
                            stateTextView.setText(R.string.update_state_finishing);
                            statusMessage.setText(R.string.update_status_message_restarting_device);
                            userMessage.setText(R.string.update_user_message_connecting);
                            setIndeterminate(true);
                            break;

                        // Temporary messages, which will return to the current state after some time
                        case RESTARTING:
                            stateTextView.setText(R.string.update_state_restart_update);
                            statusMessage.setText(R.string.update_status_message_restarting_update);
                            userMessage.setText(R.string.update_user_message_restarting_update);
                            setIndeterminate(false);
                            setTemporaryMessage("mkboesnmbesd",
                                                RESTARTING_MSG_TIME);
                            break;

                        case TRANSFERRING:
                            stateTextView.setText(R.string.update_state_transfer);
                            statusMessage.setText(R.string.update_status_message_transferring);
                            userMessage.setText(R.string.update_user_message_connecting);
                            setIndeterminate(false);
                            // Fills the percent text from the manager straight away;
                            // onProgressUpdated replaces it with the formatted value on the next
                            // progress report.
                            applyPercent(true);
                            break;

                        case CONNECTING:
                            // Only the messages change here; the state text and progress bar keep
                            // whatever the last state set.
                            statusMessage.setText(R.string.update_status_message_reconnecting);
                            userMessage.setText(R.string.update_user_message_connecting);
                            break;

                        case CONNECTED:
                            // A reconnect during initial formatting or finishing shows that
                            // stage's texts with an empty user message; in any other state the
                            // stored state is replayed through receiveEvent.
                            if (curState == UpdateManager.UpdateEvent.INITIAL_FORMAT) {
                                stateTextView.setText(R.string.update_state_format);
                                statusMessage.setText(R.string.update_status_format);
                                userMessage.setText("");
                            } else if (curState == UpdateManager.UpdateEvent.FINISHING) {
                                stateTextView.setText(R.string.update_state_finishing);
                                statusMessage.setText(R.string.update_status_finishing);
                                userMessage.setText("");
                            } else {
                                // just make sure we get the current state
                                receiveEvent(UpdateManager.getInstance().getState());
                            }
                            break;

                        case DISCONNECTED:
                            statusMessage.setText(R.string.update_status_message_reconnecting);
                            userMessage.setText(R.string.update_user_message_connecting);
                            break;

                        case BLE_PROBLEMS:
                            statusMessage.setText(R.string.update_status_error_ble);
                            userMessage.setText(R.string.update_user_error_ble);
                            break;

                        // Each error case hides the progress area and relabels the leave button
                        // through setFailScreen; this first one reuses the BLE_PROBLEMS texts but
                        // also shows the failure state.
                        case BRIRATEC_ERROR:
                            stateTextView.setText(R.string.update_state_failure);
                            statusMessage.setText(R.string.update_status_error_ble);
                            userMessage.setText(R.string.update_user_error_ble);
                            setIndeterminate(false);
                            setFailScreen(true);
                            break;

                        case BRIRATEC_ERROR_BUSY:
                            stateTextView.setText(R.string.update_state_failure);
                            statusMessage.setText(R.string.update_status_error_busy);
                            userMessage.setText(R.string.update_user_error_busy);
                            setIndeterminate(false);
                            setFailScreen(true);
                            break;

                        case BRIRATEC_ERROR_NOT_EMPTY:
                            stateTextView.setText(R.string.update_state_failure);
                            statusMessage.setText(R.string.update_status_fail_not_empty);
                            userMessage.setText(R.string.update_user_fail_not_empty);
                            setIndeterminate(false);
                            setFailScreen(true);
                            break;

                        case BRIRATEC_ERROR_LOW_POWER:
                            stateTextView.setText(R.string.update_state_failure);
                            statusMessage.setText(R.string.update_status_fail_power);
                            userMessage.setText(R.string.update_user_fail_power);
                            setIndeterminate(false);
                            setFailScreen(true);
                            break;

                        case BRIRATEC_ERROR_FILE_TOO_LARGE:
                            stateTextView.setText(R.string.update_state_failure);
                            statusMessage.setText(R.string.update_status_fail_file);
                            userMessage.setText(R.string.update_user_fail_file);
                            setIndeterminate(false);
                            setFailScreen(true);
                            break;
                    }
                }
            }
        });

    }

    @Override
    public void onProgressUpdated(final double progressPercent) {
        // progressPercent is a fraction: 0.4567 sets the bar to 45, because the cast truncates,
        // and passes 45.67 to the formatter for the percent text.
        final int percentProgress = (int) (progressPercent * 100);
        progressBar.setProgress(percentProgress);
        final String percentProgressString = NumberFormatterUtil
                .getOneDecimalPlaceString(progressPercent * 100);
        percentTextView.setText(String.format(getContext().getString(
                R.string.percent), percentProgressString));
    }

    /**
     * Passing true only makes the bar indeterminate; false also forces it visible, so a hidden bar
     * reappears once real progress is known.
     */
    private void setIndeterminate(final boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
        if (!indeterminate) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Switch to the temporary message views, then revert after some time
    private void setTemporaryMessage(final String messageId, final int length) {

        // Both permanent views are hidden and their temporary twins shown, then mHandler swaps
        // them back after length milliseconds; a second call before then posts its own separate
        // revert.
        statusMessage.setVisibility(View.GONE);
        tempStatusMessage.setVisibility(View.VISIBLE);
        userMessage.setVisibility(View.GONE);
        tempUserMessage.setVisibility(View.VISIBLE);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                statusMessage.setVisibility(View.VISIBLE);
                tempStatusMessage.setVisibility(View.GONE);
                userMessage.setVisibility(View.VISIBLE);
                tempUserMessage.setVisibility(View.GONE);
            }
        }, length);
    }

    /**
     * true hides the whole progress area and relabels the leave button; false only restores the
     * background label and leaves the progress area's visibility as it is.
     */
    private void setFailScreen(final boolean failed) {
        if (failed) {
            leaveLayoutText.setText(R.string.update_button_failed);
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        } else {
            leaveLayoutText.setText(R.string.update_button_background);
        }
    }

    // set the current state of the update from the UpdateManager
    private void applyStage() {
        receiveEvent(UpdateManager.getInstance().getState());
    }

    private void applyDisplayState() {
        final UpdateManager.UpdateEvent state = UpdateManager.getInstance().getState();
        receiveEvent(state);
        receiveEvent(UpdateManager.getInstance().getState());
    }

    private void applyPercent(final boolean showPercent) {
        if (showPercent) {
            // Shows the manager's raw percent value as text, without the formatting used in
            // onProgressUpdated.
            percentTextView.setText("" + UpdateManager.getInstance().getUpdatePercent());
        } else {
            percentTextView.setText("");
        }
    }

    @Override
    public void onUpdateCompleted() {
        // Same routing as the leave button: the next step when the flow came from pairing,
        // otherwise pairing is finished.
        if (getListener().didComeFromPairing() == true) {
            notifyNextClicked();
        } else {
            notifyPairingFinished();
        }
    }

    @Override
    public void onUpdateStartedResult(PeripheralManager.BriratecErrorCode result) {

    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {

        // A next screen chosen at runtime in mNext wins; otherwise the subclass default is used.
        PairingView view = mNext;
        if (view == null) {
            view = getDefaultNextView();
        }

        return view;
    }

    @Override
    public void onConnected() {
        // Connection callbacks only log; screen changes come through receiveEvent instead.
        Log.i(TAG, "onConnected");
    }

    @Override
    public void onConnectionFailed(final ConnectionStage connectionStage) {
        Log.i(TAG, "onConnectionFailed");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "onDisconnected");
    }

}
