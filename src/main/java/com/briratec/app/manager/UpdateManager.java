/*
 * Tracks the progress and connection status of a device update as one shared state machine and
 * reports each change to a single listener. The update and connection callbacks each map their
 * input to an UpdateEvent and pass it to changeState. changeState updates `state` only for events
 * flagged as stages, and `displayState` only for events flagged for display. It forwards every
 * event to the listener whether or not either field changed. Only the updating flag is accessed
 * under synchronization; the other fields are read and written without locks.
 */
package com.briratec.app.manager;

import android.content.Context;

import com.briratec.sdk.PeripheralManager;

public class UpdateManager {
    private static volatile UpdateManager instance = null;
    private boolean updating;
    private boolean hasUpdate = false;
    private int curProgressPercent;
    private Context context;


    /**
     * The first constructor argument marks an update stage and the second marks a state the UI
     * should show. Events with both flags false, such as SUCCESS, RESTARTING and the error
     * results, change neither field and only reach the listener.
     */
    public enum UpdateEvent {
        NOT_UPDATING(true, true),
        INITIAL_FORMAT(true, true),
        TRANSFERRING(true, true),
        FINISHING(true, true),
        RESTARTING(false, false),

        BLE_PROBLEMS(false,true),
        CP_BUSY(false,true),
        CONNECTING(false,true),
        CONNECTED(false, true),
        DISCONNECTED(false, true),

        SUCCESS(false, false),
        BRIRATEC_ERROR(false, false),
        BRIRATEC_ERROR_BUSY(false, false),
        BRIRATEC_ERROR_NOT_EMPTY(false, false),
        BRIRATEC_ERROR_LOW_POWER(false, false),
        BRIRATEC_ERROR_FILE_TOO_LARGE(false, false);


        private final boolean isStage;
        private final boolean isDisplayState;

        UpdateEvent(boolean isState, boolean isDisplayState) {
            this.isStage = isState;
            this.isDisplayState = isDisplayState;
        }

        public boolean getIsState () {
            return isStage;
        }
    }



    private UpdateListener mListener;


    private UpdateEvent state = UpdateEvent.NOT_UPDATING;
    private UpdateEvent displayState = UpdateEvent.NOT_UPDATING;


    /**
     * Double-checked locking depends on the instance field being volatile, so other threads never
     * see a partly built object.
     */
    static public UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }

        return instance;
    }

    private UpdateManager() {

    }

    public synchronized boolean getUpdating() {
        return updating;
    }

    public synchronized void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean hasUpdate () {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    /**
     * SUCCESS is sent to the listener without changing either field. NOT_UPDATING then resets both
     * state and displayState.
     */
    public void onOtaCompleted() {
        hasUpdate = false;
        changeState(UpdateEvent.SUCCESS);
        changeState(UpdateEvent.NOT_UPDATING);
    }


    public void onUpdateProgress(double progress) {
        // progress is taken as a fraction of 1, and the cast truncates. For example, 0.999 becomes
        // 99, and only a value of at least 1.0 but below 1.01 reaches exactly 100.
        int percentProgress = ((int)(100.0 * progress));

        if (percentProgress == 100) {
            // Complete
            changeState(UpdateEvent.FINISHING);
        } else if (percentProgress < curProgressPercent) {
            // Restart
            changeState(UpdateEvent.RESTARTING);
        } else {
            // Check to see if we were finishing and now transferring again
            // or coming from not updating
            if (state != UpdateEvent.TRANSFERRING)
                changeState(UpdateEvent.TRANSFERRING);
        }

        curProgressPercent = percentProgress;
    }



    public int getUpdatePercent() {
        return curProgressPercent;
    }

    /**
     * BRIRATEC_OK starts the update at INITIAL_FORMAT. Each error code maps to the UpdateEvent of
     * the same name, and any other code is ignored.
     */
    public void onStartUpdateResult(PeripheralManager.BriratecErrorCode result) {
        switch (result) {
            case BRIRATEC_OK:
                changeState(UpdateEvent.INITIAL_FORMAT);
                break;
            case BRIRATEC_ERROR:
                changeState(UpdateEvent.BRIRATEC_ERROR);
                break;
            case BRIRATEC_ERROR_BUSY:
                changeState(UpdateEvent.BRIRATEC_ERROR_BUSY);
                break;
            case BRIRATEC_ERROR_NOT_EMPTY:
                changeState(UpdateEvent.BRIRATEC_ERROR_NOT_EMPTY);
                break;
            case BRIRATEC_ERROR_LOW_POWER:
                changeState(UpdateEvent.BRIRATEC_ERROR_LOW_POWER);
                break;
            case BRIRATEC_ERROR_FILE_TOO_LARGE:
                changeState(UpdateEvent.BRIRATEC_ERROR_FILE_TOO_LARGE);
                break;
            default:
                break;
        }
    }

    public void onConnected() {
        changeState(UpdateEvent.CONNECTED);
    }

    public void onConnecting() {
        changeState(UpdateEvent.CONNECTING);
    }

    public void onDisconnected() {
        // INITIAL_FORMAT is sent first so that state rolls back to the first stage. DISCONNECTED
        // then changes only displayState, leaving state at INITIAL_FORMAT.
        changeState(UpdateEvent.INITIAL_FORMAT);
        changeState(UpdateEvent.DISCONNECTED);
    }

    /**
     * The error message is not used. Only BLE_PROBLEMS is shown.
     */
    public void onConnectionFailed(String errorMessae) {
        changeState(UpdateEvent.BLE_PROBLEMS);
    }

    /**
     * Only one listener is held, and setting a new one replaces the previous one. Passing null
     * stops notifications.
     */
    public void setListener(UpdateListener newListener) {
        mListener = newListener;
    }

    private void changeState(UpdateEvent newState) {
        if (newState.isStage) {
            state = newState;
        }

        if(newState.isDisplayState) {
            displayState = newState;
        }

        if (mListener != null) {
            mListener.receiveEvent(newState);
        }
    }

    public UpdateEvent getState() {
        return state;
    }

    public UpdateEvent getDisplayState() { return displayState; }

    public interface UpdateListener {
        void receiveEvent(UpdateEvent event);
    }


}
