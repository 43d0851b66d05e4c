/*
 * Shows the stored alarms in a list and lets the user open one, add one, or send them all to the
 * device. Saving goes through beginSave. It refuses while the peripheral is updating; otherwise it
 * sets AlarmUtil's device sync flag, asks the background service to do the transfer by message,
 * and blocks the screen with a non-cancelable busy dialog. handleSyncResult, called with the
 * outcome, updates the list and closes the dialog, and leaves the screen if the save began from
 * the back-press warning. onBackPressed stops the user leaving while any listed alarm is not
 * synced to the device.
 */
package com.briratec.app.android.alarm;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.BackableFragment;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.sdk.PeripheralManager;

import java.util.ArrayList;
import java.util.List;

public class AlarmsListFragment extends ListFragment implements BackableFragment {
    public static final String FRAGMENT_TAG = "fragment_ALARMS";
 
    private AlarmAdapter alarmAdapter;
    private BriratecProgressDialog busyDialog;

    /**
     * Set only by the back-press warning's save choice; it makes a successful sync also navigate
     * back.
     */
    private boolean quitAfterSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_list_layout, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset on each activity creation so an earlier back-press save does not carry over.
        quitAfterSave = false;

        ((BriratecMainActivity) getActivity()).setFragmentTitle(R.string.VIBRATING_ALARM_SUMMARY_TITLE);
 
        alarmAdapter = new AlarmAdapter(getActivity(), new ArrayList<Alarm>());
        alarmAdapter.setSyncButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginSave();
            }
        });
        // Loaded synchronously on the main thread; determineShowSave follows so the save button
        // matches the initial count.
        alarmAdapter.addAll(AlarmTable.getAlarmsToShow(getActivity()));
        determineShowSave();
        setListAdapter(alarmAdapter);
        
        setClickables();
        
        setUpBusyDialog();
        
        //If a sync is already in progress it needs to be blocked
        if (AlarmUtil.isSyncInProgress()) {
        	// The flag lives statically in AlarmUtil and outlives this fragment, so a recreated
        	// screen stays blocked until handleSyncResult or the back key dismisses the dialog.
        	busyDialog.show();
        }
    }
    
    
    @Override
    public void onDestroyView() {
        // Dismissed here so the dialog does not stay on screen after the fragment's view is gone.
        if (busyDialog != null) {
            busyDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle bundle = new Bundle();
        // The chosen alarm is passed as a Serializable under "serializable"; the add button in
        // setClickables passes no bundle instead.
        bundle.putSerializable("serializable", alarmAdapter.getItem(position));
        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ALARM_SET, bundle);
    }

    /**
     * Redraws the rows and rechecks the save button; used when starting a save and after a failed
     * sync.
     */
    public void notifyDataSetChanged() {
        alarmAdapter.notifyDataSetChanged();
        determineShowSave();
    }

    /**
     * Relies on getView, so it only works after onCreateView; an empty list hides the button as
     * GONE, taking no layout space.
     */
    private void determineShowSave() {
        //Show or hide sync button
        if (alarmAdapter.getCount() > 0) {
            getView().findViewById(R.id.save).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.save).setVisibility(View.GONE);
        }
    }
    
    /**
     * The busy dialog is dismissed in both cases; on success with quitAfterSave set, goBack runs
     * before the dismiss.
     */
    public void handleSyncResult(boolean success) {
    	if (success) {
            //Mark the alarms as synced locally
            alarmAdapter.notifySuccessfulSync();
            determineShowSave();

            if (quitAfterSave)
                ((BriratecMainActivity)getActivity()).goBack();
    	} else {
            notifyDataSetChanged();
        }

        busyDialog.dismiss();
    }

    private void setClickables() {
        getView().findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ALARM_SET, null);
            }
        });

        getView().findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginSave();
            }
        });
    }

    /**
     * Both the adapter's sync button and the save button end here. Message code 1500 goes out with
     * no data, and the busy dialog stays up until handleSyncResult or the back key dismisses it.
     */
    private void beginSave() {
        //Do not allow some actions while an update is active
        if (PeripheralManager.getInstance(getActivity()).isUpdating()) {
            BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
            dialog.setMessage(R.string.ota_block_alarm);
            dialog.show();
        } else {
            // Set before the message is sent so isSyncInProgress is already true if the screen is
            // recreated while the transfer runs.
            AlarmUtil.setDeviceSyncInProgress(true);

            notifyDataSetChanged();

            //Ask the background service to push the alarms to the device
            Message message = Message.obtain();
            message.what = 1500;
            ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(message);

            busyDialog.show();
        }
    }
    
    private void setUpBusyDialog() {
        busyDialog = new BriratecProgressDialog(getActivity());
        busyDialog.setMessage(R.string.syncing_alarm);
        busyDialog.setCancelable(false);
        // The back key while syncing leaves the screen and closes the dialog but does not itself
        // clear AlarmUtil's sync flag.
        busyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
                    ((BriratecMainActivity)getActivity()).goBack();
                    busyDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
    }
    
    private void refreshAlarmAdapter() {
    	AsyncTask<Void, Void, List<Alarm>> alarms = new AsyncTask<Void, Void, List<Alarm>> () {
    		
			@Override
			protected List<Alarm> doInBackground(Void... params) {
	    		return AlarmTable.getAlarmsToShow(getActivity());
			}
    		
    		@Override
    		protected void onPostExecute(List<Alarm> alarms) {
    			alarmAdapter.clear();
    			alarmAdapter.addAll(alarms);
                determineShowSave();
    		}
    	};
    	
    	alarms.execute();
    }

    //Check for any unsaved alarms
    @Override
    public boolean onBackPressed(final BriratecMainActivity briratecMainActivity) {
        for (int i = 0; i < alarmAdapter.getCount(); i++) {
            Alarm rawAlarm = alarmAdapter.getItem(i);
            if (!rawAlarm.isSyncedToDevice()) {
                final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                dialog.setMessage(R.string.unsaved_alarms_warning);
                dialog.setNegativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        briratecMainActivity.goBack();
                    }
                });
                dialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        quitAfterSave = true;
                        beginSave();
                    }
                });
                dialog.show();
                return true;
            }
        }

        // Every alarm is synced, or the list is empty, so the activity handles back normally.
        return false;
    }
}
