/*
 * Provides a debug screen of buttons that force app events, such as adding steps, forcing a
 * rollover, sending weather alerts, formatting the device, crashing the app, or logging out. Most
 * buttons build a Message with a numeric what code and an optional Bundle, then pass it to
 * sendMessage, which forwards it through the Messenger given to setService. Until setService
 * supplies a non-null Messenger, every such message is dropped without any error. A few buttons
 * act locally instead: posting a notification, throwing an exception, or calling PeripheralManager
 * or TerminateUtil. showSteps lets the host refresh the step count shown by this screen.
 */
package com.briratec.app.android.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInputDialog;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.util.TerminateUtil;
import com.briratec.sdk.PeripheralManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a test fragment.
 *
 * It allows the tester to force certain events such as
 * the rolling over of a milestone.
 *
 */
public class TestFragment extends Fragment {
    /**
     * Fragment Tag.
     */
    public static final String FRAGMENT_TAG = "fragment_TEST";
    /**
     * Inclusive upper bound of the version list, so with 30 the list holds 31 entries.
     */
    private static final int maxGaeVersion = 30;
    
    /**
     * Filled once when the class loads. Index 0 holds "Default" and indices 1 to 30 hold "1" to
     * "30", so every nonzero index equals the version it shows.
     */
    private static final List<CharSequence> gaeVersions = new ArrayList<CharSequence>();
    static {
        // The loop uses <= so that maxGaeVersion itself is included in the list.
        for (int i = 0; i <= maxGaeVersion; i++) {
            if (i == 0) {
                gaeVersions.add("Default");
            } else {
                gaeVersions.add(Integer.toString(i));
            }
        }
    }

    private TextView currentGaeServerVersionTextView;
    /**
     * Stays null until setService is called, and sendMessage skips sending while it is null.
     */
    private Messenger serviceMessenger;

    /**
     * Replaces any earlier Messenger; passing null makes later button presses send nothing.
     */
    public void setService(Messenger service) {
        serviceMessenger = service;
    }

    /**
     * Each findViewById result is cast and used at once, so the layout must contain every id
     * looked up here or a NullPointerException or ClassCastException follows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        //inflate
        View v = inflater.inflate(R.layout.test_view, container, false);
        
        //handle clicks
        Button step1Button = (Button) v.findViewById(R.id.step1);
        // The four step buttons differ only in the count they pass to cheatSteps: 1, 10, 100 or
        // 1000.
        step1Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TestFragment.this.cheatSteps(1);
							
			}
		});
        
        Button step10Button = (Button) v.findViewById(R.id.step10);
        step10Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TestFragment.this.cheatSteps(10);
				
			}
		});
        
        Button step100Button = (Button) v.findViewById(R.id.step100);
        step100Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TestFragment.this.cheatSteps(100);				
				
			}
		});
        
        Button step1000Button = (Button) v.findViewById(R.id.step1000);
        step1000Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TestFragment.this.cheatSteps(1000);
							
			}
		});
        
        Button resetActivity = (Button) v.findViewById(R.id.resetActivity);
        resetActivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TestFragment.this.resetActivity();
							
			}
		});
                
        Button milestoneDayRollover = (Button) v.findViewById(R.id.dayRollOver);
        milestoneDayRollover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TestFragment.this.milestoneDayRollover();
							
			}
		});
        
        Button milestoneWeekRollover = (Button) v.findViewById(R.id.weekRollOver);
        milestoneWeekRollover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TestFragment.this.milestoneWeekRollover();
							
			}
		});
              
        
        // One press queues 1000 messages with what code 2000, and no data.
        Button testResetAccelerometer = (Button) v.findViewById(R.id.testResetAccelerometer);
        testResetAccelerometer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // send the accelerometer reset request many times in a row
                for (int i = 0; i < 1000; i++) {

                    // A fresh Message is obtained on each pass, so each of the 1000 sends hands
                    // over its own instance.
                    Message msg = Message.obtain();
                    msg.what = 2000;
                    sendMessage(msg);
                }
            }
        });
       
        
        
        //
        // test notification button
        //
        
        Button testNotification = (Button) v.findViewById(R.id.testNotification);
        testNotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Notification notification = new NotificationCompat.Builder(getActivity())
                .setContentTitle("Notification test")
                .setContentText("Briratec actionbar notification test")
                .setSmallIcon(R.drawable.icon_notification)
                .build();

                NotificationManager notificationManager = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // FLAG_AUTO_CANCEL makes the system remove the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // The fixed id 0 means repeated presses replace the same notification instead of
                // adding new ones.
                notificationManager.notify(0, notification);

            }
        });

        TextView textView = (TextView) v.findViewById(R.id.currentSteps);
        // Shows the starting count from the current user; later updates arrive through showSteps.
        textView.setText(String.valueOf(SocialManager.getInstance(getActivity()).getCurrentUser().getSteps()));
        
        Button formatDevice = (Button) v.findViewById(R.id.format_device);
        formatDevice.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                formatAttachedDevice();                
            }
        });
       
        
        Button flushMessageLogs = (Button) v.findViewById(R.id.flush_message_logs);
        flushMessageLogs.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                flushMessageLogs();
            }
        });
                                          
        Button forceCrash = (Button) v.findViewById(R.id.force_crash);
        forceCrash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forceCrash();                
            }
        });
          
        // Kept as a plain View, so the layout may use any clickable view type for this id.
        View forceNDKCrash = v.findViewById(R.id.force_ndk_crash);
        
        forceNDKCrash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forceNDKCrash();                
            }
        });
        
        Button sendWeatherHere = (Button) v.findViewById(R.id.send_weather_alert_here);
        sendWeatherHere.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // arg1 tells the two weather requests apart: 0 here with no data, and 1 from the
                // coordinates dialog, with latitude and longitude in the Bundle.
                Message msg = Message.obtain();
                msg.what = 1401;
                msg.arg1 = 0;
                sendMessage(msg);
            }
        });
                
        Button sendWeatherLocation = (Button) v.findViewById(R.id.send_weather_alert_location);
        sendWeatherLocation.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                final BriratecInputDialog coordDialog = new BriratecInputDialog(getActivity());
                coordDialog.setTitle(R.string.coordinates);
                
                // for testing, pre-populate the lat long fields with default coordinates
                final EditText latitude = coordDialog.getNewEditTextFieldWithHeader(getActivity().getResources().getString(R.string.latitude), "");
                latitude.setText(Double.toString(37.489164));
                // The signed and decimal flags allow a minus sign and a decimal point, which a
                // value such as -122.238417 needs.
                latitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                
                final EditText longitude = coordDialog.getNewEditTextFieldWithHeader(getActivity()
                        .getResources().getString(R.string.longitude), "");
                longitude.setText(Double.toString(-122.238417));
                longitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                
                coordDialog.setOptionalMode();
                coordDialog.setPositiveButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses the same what code 1401 as the plain weather button, but sets arg1
                        // to 1 and attaches a Bundle.
                        Message msg = Message.obtain();
                        msg.what = 1401;
                        msg.arg1 = 1;
                        Bundle b = new Bundle();
                        // Both fields must parse as doubles. An empty or non-numeric entry leaves
                        // the dialog open and nothing is sent.
                        try {
                            b.putDouble("latitude", Double.parseDouble(latitude.getText().toString()));
                            b.putDouble("longitude", Double.parseDouble(longitude.getText().toString()));
                        } catch (NumberFormatException e) {
                            return;
                        }
                        msg.setData(b);
                        sendMessage(msg);
                        // Dismissed only after both values parse. It is dismissed even when
                        // sendMessage had no Messenger to send through.
                        coordDialog.dismiss();
                    }});
                coordDialog.show();
            }
            
        });
        
        Button sendDeviceInfo = (Button) v.findViewById(R.id.send_device_info);
        sendDeviceInfo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                sendDeviceInfo();                
            }
        });
        
        Button forceLogout = (Button) v.findViewById(R.id.force_logout);
        forceLogout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // force logout the user.
                TerminateUtil.logoutUser(getActivity());
            }
        });
        
        TextView crashlytics = (TextView)v.findViewById(R.id.crashlytics);
        // Shows the version strings reported by the crash-reporting and analytics libraries, for
        // use in test reports.
        crashlytics.setText("Crashlytics version: " + Crashlytics.getInstance().getVersion());
        
        TextView flurry = (TextView)v.findViewById(R.id.flurry);
        flurry.setText("Flurry version: " + FlurryAgent.getReleaseVersion());
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);
    }

    private void resetActivity() {
    	Log.i("INFO", "resetting activity");
    }

    private void milestoneDayRollover() {
    	
    	// Sends the rollover message before logging, so the log line does not show whether the
    	// send succeeded.
    	forceRollOver();
    	Log.i("INFO", "milestone day rollover");
    	
    }

    /**
     * Builds ActivityData whose values all scale linearly with the step count. Its fourth, fifth
     * and sixth arguments are steps times 1.90, 0.000473 and 0.0001, so 100 steps gives 190.0,
     * 0.0473 and 0.01. The second and third arguments are zero. The object travels serialized
     * under the key "activityData", with what code 1029.
     */
    private void cheatSteps(int steps) {
    	Bundle b = new Bundle();
    	// steps*1.90 is double arithmetic, so for 1000 steps it gives 1900.0 with no int overflow.
    	ActivityData ad = new ActivityData(steps, 0, 0, steps*1.90, steps*0.000473, steps*0.0001);
    	b.putSerializable("activityData", ad);
    	Message msg = Message.obtain();
    	msg.what = 1029;
    	msg.setData(b);
    	sendMessage(msg);
    	
    	Log.i("INFO", "cheat step "+steps);
  
    }

    /**
     * Sends what code 1028 with no data; only the day rollover button uses it.
     */
    private void forceRollOver() {
    	Message msg = Message.obtain();
    	msg.what = 1028;
    	sendMessage(msg);
    }
    
    /**
     * The single path through which every message from this fragment leaves. A RemoteException is
     * logged under the fragment tag and not rethrown, so the calling click handler still returns
     * normally.
     */
    private void sendMessage(Message msg) {
    	if (serviceMessenger != null) {
    		try {
    			serviceMessenger.send(msg);
    		} catch (RemoteException e) {
    			Log.e(FRAGMENT_TAG, e.getLocalizedMessage(), e);
    		}
    	}
    }


    private void milestoneWeekRollover() {
    	Log.i("INFO", "milestone week rollover");
    	
    }

    /**
     * getView() is null before onCreateView runs and after the view is destroyed; in those cases
     * the new count is dropped, not stored.
     */
    public void showSteps(int steps) {

        if (getView() != null) {
            TextView textView = (TextView) getView().findViewById(R.id.currentSteps);
            textView.setText(String.valueOf(steps));
        }
    }
    
    
    
    private void formatAttachedDevice() {
        Log.i("INFO", "forcing device format");
        Message msg = Message.obtain();
        // Sends what code 55 with no data.
        msg.what = 55;
        sendMessage(msg);  
    }
    
    private void flushMessageLogs() {
    	Log.i("INFO", "flushing message logs");
        Message msg = Message.obtain();
        // Sends what code 57 with no data.
        msg.what = 57;
        sendMessage(msg);  
    }
    
    private void forceCrash() {
        // The exception is thrown inside the click handler and nothing here catches it.
        throw new RuntimeException();
    }
    
    private void forceNDKCrash() {
        // Delegates the crash to the peripheral SDK instance for the current activity.
        PeripheralManager.getInstance(getActivity()).crash();
    }
    
    
    private void sendDeviceInfo() {
        Log.i("INFO", "sending device info");
        Message msg = Message.obtain();
        // Sends what code 58 with no data.
        msg.what = 58;
        sendMessage(msg);
    }

}
