/*
 * Connects the native bledebugcommwrapper library with one Java listener, using static members
 * only. Requests toward the native side go through the native declarations. The static non-native
 * methods, named for device events, hand their arguments to the listener. Most of them post a
 * Runnable to the shared handler, so the listener runs on that handler's looper thread in posting
 * order. sendPacket, isMusicPlaying and getApplicationID instead reach the listener directly on
 * the calling thread. The static listener is the only shared mutable state, and setHandler must
 * install it before callbacks run, because several posted Runnables call it without a null check.
 */
package com.briratec.sdk;

import android.os.Handler;
import android.util.Log;

import com.briratec.sdk.datatypes.BriratecOperationStatus;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Internal class for interfacing with the SDK
 */
class PeripheralManagerWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	static final String TAG = "PeriphManWrapper";

	static { // load the library
		// Runs once when the class is initialized, so every native declaration below resolves
		// against this library. If the library cannot be loaded, class initialization fails with
		// UnsatisfiedLinkError and no member of the class can be used.
		System.loadLibrary("bledebugcommwrapper");
	}

	/**
	 * Single listener shared by every callback. It stays null until setHandler runs, and a later
	 * setHandler call replaces it for every callback that has not yet run.
	 */
	static PeripheralManagerWrapperListener listener; // interested party
	/**
	 * Created during class initialization with the no-argument constructor, so it binds to the
	 * Looper of whichever thread first initializes this class. That thread needs a Looper or
	 * initialization throws, and every posted callback runs on that thread in posting order.
	 */
	final static Handler handler = new Handler();

	/**
	 * Asks the listener synchronously on the calling thread and dereferences listener directly, so
	 * setHandler must have run first.
	 */
	protected static String getApplicationID() {
		return listener.getApplicationID();
	}
	
	/**
	 * In this class, queuePacket, getApplicationID, isMusicPlaying and sdkError are called on
	 * whatever thread calls in. Every other method is invoked from a Runnable posted to handler,
	 * so implementations of those run on the handler's thread.
	 */
	protected interface PeripheralManagerWrapperListener {
		void queuePacket(byte[] packet);

		String getApplicationID();

		void OTAUpdateCompleted();

		void OTAUpdateFailed(int failCode);

		void OTAUpdateProgress(double progress);

		void authDeviceWithServer(String dataString);

		void updateDeviceInfo(DeviceInfo devInfo);

		void updateActivityTotals(BriratecActivityTotal[] totalActivities);

		void updateActivityMinutes(BriratecActivityMinutes[] minutes);

		void updateCumulativeData(BriratecCumulativeActivityData[] latestData);

		void updateCumulativeDays(BriratecCumulativeActivityDay[] cumulativeDays);

		void updateDeviceSleepLogs(BriratecSleepActivityLog[] logs);

		/**
		 * A periodic activity data update.
		 */
		void activityUpdated(BriratecActivityData activityData);

		void infoAvailable();

		void receivedSurveyAnswer(int surveyID, int choiceID, String questionString);

		void notificationStateChanged(int notificationID, int state);

		void surveyStateChanged(int surveyID, int newState);

		void receivedMusicCommand(int playbackCommand);

		boolean isMusicPlaying();

		void deviceSleepModeChanged(int newSleepMode);

		void writeLogs(String log, boolean clearLog);

		void deviceStateUpdated(int deviceStateEnum);
		
		void testUpdateElapsed(double seconds);
		
		void testUpdateProgress(int curFile, int numFiles, int curTest,
				int numTests, int fileSize);
		
		void testUpdateDuration(double seconds);
		
		void testUpdateStatus(String status);
		
		void testUpdatePass(int numSuccess);
		
		void testUpdateFail(int numFails);
		
		void testEnded();
		
		void sdkError(int errorCode, String description);

		void didRetrievePedometerStateLogs(BriratecPedometerStateLog[] pedoStateLogs);

		void operationStatusChanged(BriratecOperationStatus status);

		void didRetrieveMessageLogs(MessageLog[] logs);

		void didRetrieveBriratecFiles(BriratecFile.FileType fileType, BriratecFile[] files);

		void busyStatusChanged(int cpOpCode, int sdkOpCode, long seconds);

		void didSaveAlarmsToPeripheral(boolean success, long[] timestamps);
	}

	/**
	 * Despite the name, this sets the listener, not the handler. Posted Runnables read the static
	 * field when they run, so a callback that is already queued reaches whichever listener is
	 * current at that moment.
	 */
	static void setHandler(PeripheralManagerWrapperListener listener) {
		PeripheralManagerWrapper.listener = listener;
	}

	static native void receivedPacket(byte[] uuidBuffer, int length);
	/**
	 * Like the delete methods further down, this passes an array together with a separate element
	 * count to the native side.
	 */
	static native boolean setMilestones(BriratecActivityGoal[]milestones, int size);
	static native boolean setActivityGoal(BriratecActivityGoal goal);
	static native void startFileTests();
	static native boolean startFileTestsWithParameters(int numToTest,
			int fileSize, int numTests, int maxFails,
			boolean dumpToLog, int delayBetweenTests);
	static native void resyncTime();
	static native void resendData();
	static native boolean checkForNewData();
	static native void setLogWrite(boolean enable);
	static native int flushMessageLog();

	/**
	 * Queues the packet on the caller's thread rather than through the handler. Both logging
	 * helpers index fixed positions, so each is called only when the buffer holds enough bytes
	 * for it.
	 */
	static void sendPacket(byte[] buffer, int length) {
		// Example: a 1-byte buffer skips both helpers and logs only the Arrays.toString line. A
		// buffer of 2 to 21 bytes adds the two-byte hex line, and one of 22 bytes or more also
		// adds the decimal dump of its first 22 bytes.
		if (buffer.length >= 2)
			Log.v(TAG, printUUID(buffer));
		if (buffer.length >= 22)
			Log.v(TAG, printByteArray(buffer));
		Log.v(TAG, "Received packet to send: " + Arrays.toString(buffer));
		// Without a listener, the packet is logged as an error and dropped; nothing is queued or
		// retried.
		if (listener != null)
			listener.queuePacket(buffer); // pass the packet data up
		else
			Log.e(TAG, "PeripheralManagerWrapperListener is NULL");
	}

	static native void updateUser(BriratecUserProfile profile);
	static native void finishRegistration(String cryptString);
	static native void beginRegistration(BriratecActivityData lastData);
	static native void didConnect(int isNewConnect);
	static native void didDisconnect();
	public static native void getFiles();
	static native void debugAuthDevice();
	static native void removeUser();

	/**
	 * The log line sits outside the null check and reads info.getUserID(), so info must be
	 * non-null even when no listener is set.
	 */
	static void didRetrieveDeviceInfo(final DeviceInfo info) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.updateDeviceInfo(info);
				Log.d(TAG, "Device Info user id: " + info.getUserID());
			}
		});
	}

	static void infoAvailable() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.infoAvailable();
				Log.i(TAG, "Device info now available");
			}
		});
	}

	/**
	 * Answers synchronously on the caller's thread rather than through handler, because a value
	 * must be returned. Without a listener it reports false.
	 */
	static boolean isMusicPlaying() {
		if (listener != null)
			return listener.isMusicPlaying();
		else {
			Log.e(TAG, "cannot determine music state, handler not set");
			return false;
		}
	}

	/**
	 * The posted Runnable calls listener without a null check and calls toString on activityData,
	 * so both must be non-null when it runs.
	 */
	static void activityUpdated(final BriratecActivityData activityData) {
		handler.post(new Runnable() {
			public void run() {
				listener.activityUpdated(activityData);
				Log.v(TAG, "activitydata is " + activityData.toString());
			}
		});
	}
	
	static native void addNotification(int notificationID, int notificationType,
			String title, String message, BriratecDateTime startTime, BriratecDateTime endTime);

	static native void addSurvey(int surveyID, String message,
			String responses, BriratecDateTime surveyStartTime, BriratecDateTime surveyEndTime);

	static native void musicPlayingStateChanged(boolean isPlaying);
	static native int getBattery();

	/**
	 * Hands the string to the listener's authDeviceWithServer on the handler thread. The log line
	 * comes first, so it appears even if the listener call throws.
	 */
	static void sendRegistrationInfo(final String dataString) {
		handler.post(new Runnable() {
			public void run() {
				Log.i(TAG, "sending registration info");
				listener.authDeviceWithServer(dataString);
			}
		});
	}

	static void updateCompleted() {
		handler.post(new Runnable() {
			public void run() {
				Log.i(TAG, "OTA Completed");
				listener.OTAUpdateCompleted();
			}
		});
	}

	/**
	 * faiCode is passed unchanged as the listener's failCode.
	 */
	static void updateFailed(final int faiCode) {
		handler.post(new Runnable() {
			public void run() {
				Log.i(TAG, "OTA failed");
				listener.OTAUpdateFailed(faiCode);
			}
		});
	}

	static void updateProgress(final double progress) {
		handler.post(new Runnable() {
			public void run() {
				listener.OTAUpdateProgress(progress);
				Log.i(TAG, "Progress " + progress);
			}
		});
	}

	/**
	 * The test callbacks from here down to testEnded forward their arguments unchanged through
	 * handler, with no logging and no null check on listener.
	 */
	static void testUpdateElapsed(final double seconds) {
		handler.post(new Runnable() {
			public void run() {
				listener.testUpdateElapsed(seconds);
			}
		});
	}

	static void testUpdateProgress(final int curFile, final int numFiles,
			final int curTest, final int numTests, final int fileSize) {
		handler.post(new Runnable() {
			public void run() {
				listener.testUpdateProgress(curFile, numFiles, curTest,
						numTests, fileSize);
			}
		});
	}

	static void testUpdateDuration(final double seconds) {
		handler.post(new Runnable() {
			public void run() {
				listener.testUpdateDuration(seconds);
			}
		});
	}

	static void testUpdateStatus(final String status) {
		handler.post(new Runnable() {
			public void run() {
				listener.testUpdateStatus(status);
			}
		});
	}

	static void testUpdatePass(final int numPassed) {
		handler.post(new Runnable() {
			public void run() {
				listener.testUpdatePass(numPassed);
			}
		});
	}

	static void testUpdateFail(final int numFailed) {
		handler.post(new Runnable() {
			public void run() {
				listener.testUpdateFail(numFailed);
			}
		});
	}

	static void testEnded() {
		handler.post(new Runnable() {
			public void run() {
				listener.testEnded();
			}
		});
	}

	/**
	 * States 0 to 6 are each logged by name before forwarding, and any other value skips logging
	 * but is still passed on. Example: 3 logs BRIRATEC_PERIPHERAL_STATE_AUTHORIZED, then calls
	 * deviceStateUpdated(3). A state of 9 logs nothing and calls deviceStateUpdated(9).
	 */
	static void updateStatus(final int state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (state == 0) {
					// BRIRATEC_PERIPHERAL_STATE_UNKNOWN,
					Log.i(TAG, "BRIRATEC_PERIPHERAL_STATE_UNKNOWN");
				} else if (state == 1) {
					// BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED,
					Log.i(TAG, "BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED");
				} else if (state == 2) {
					// BRIRATEC_PERIPHERAL_STATE_COMM_ERROR,
					Log.i(TAG, "BRIRATEC_PERIPHERAL_STATE_COMM_ERROR");
				} else if (state == 3) {
					// BRIRATEC_PERIPHERAL_STATE_AUTHORIZED,
					Log.i(TAG, "BRIRATEC_PERIPHERAL_STATE_AUTHORIZED");
				} else if (state == 4) {
					// BRIRATEC_PERIPHERAL_STATE_AUTHORIZING,
					Log.i(TAG, "BRIRATEC_PERIPHERAL_STATE_AUTHORIZING");
				} else if (state == 5) {
					// BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED,
					Log.i(TAG, "BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED");
				} else if (state == 6) {
					// BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR
					Log.i(TAG, "BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR");
				}

				listener.deviceStateUpdated(state);
			}
		});
	}

	/**
	 * Forwards the text and the clear flag as given; whether anything is cleared is up to the
	 * listener.
	 */
	static void writeLogs(final String log, final boolean clearLog) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.writeLogs(log, clearLog);
			}
		});
	}

	/**
	 * Each element is logged through toString before delivery, so the array and every element must
	 * be non-null. The whole array is then handed over in a single call.
	 */
	static void didRetrievePastActivityTotals(
			final BriratecActivityTotal[] pastTotals) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "activity totals callback received");
				for (BriratecActivityTotal elem : pastTotals)
					Log.v(TAG, "Received ActivityTotal " + elem.toString());

				if (listener != null) {
					listener.updateActivityTotals(pastTotals);
				}
			}
		});
	}

	/**
	 * Unlike the totals callback, elements are not logged one by one here; only the array
	 * reference is forwarded.
	 */
	static void didRetrievePastActivityMinutes(
			final BriratecActivityMinutes[] pastActivityMinutes) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "activity minutes callback received");
				if (listener != null) {
					listener.updateActivityMinutes(pastActivityMinutes);
				}
			}
		});
	}
	
	/**
	 * Logs each entry at debug level, then calls listener without a null check.
	 */
	static void didRetrievePedometerStateLogs(final BriratecPedometerStateLog[] pedoStateLogs) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "pedometer state logs callback received");
				for (BriratecPedometerStateLog log : pedoStateLogs)
					Log.d(TAG, "pedolog: " + log.toString());

				listener.didRetrievePedometerStateLogs(pedoStateLogs);
			}
		});
	}

	static void didRetrieveSleepLogs(final BriratecSleepActivityLog[] sleepLogs) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "sleeplogs callback received");
				Log.v(TAG, "logging sleepLog data for testing");
				for (int i = 0; i < sleepLogs.length; i++)
					Log.v(TAG, "Received sleeplog " + sleepLogs[i].toString());

				if (listener != null) {
					listener.updateDeviceSleepLogs(sleepLogs);
				}
			}
		});
	}

	static void didRetrieveCumulativeData(final BriratecCumulativeActivityData[] pastData) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "cumulative data block received");
				for (BriratecCumulativeActivityData elem : pastData)
					Log.v(TAG, "Received past cumulative data " + elem.toString());

				if (listener != null) {
					listener.updateCumulativeData(pastData);
				}
			}
		});
	}

	/**
	 * Logs the count first, so an empty array logs "Received 0 past cumulative activity days" and
	 * still reaches the listener as an empty array.
	 */
	static void didRetrieveCumulativeDays(final BriratecCumulativeActivityDay[] pastDays) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Received " + pastDays.length + " past cumulative activity days");
				for (int i = 0; i < pastDays.length; i++) {
					Log.v(TAG, "Received cumulative day " + pastDays[i].toString());
				}

				if (listener != null) {
					listener.updateCumulativeDays(pastDays);
				}
			}
		});
	}

	/**
	 * questionID is logged as the answer number and passed into the listener's choiceID parameter;
	 * answerStr fills questionString.
	 */
	static void didRetrieveSurveyAnswer(final int surveyID, final int questionID, final String answerStr) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Received a survey answer!");
				Log.d(TAG, "Received survey answer " + questionID + " for survey " + surveyID);

				listener.receivedSurveyAnswer(surveyID, questionID, answerStr);
			}
		});
	}

	static void notificationStateChanged(final int notificationID, final int state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "received notification state id:" + notificationID + ", state:" + state);
				listener.notificationStateChanged(notificationID, state);
			}
		});
	}

	static void surveyStateChanged(final int surveyID, final int state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "received survey state. id:" + surveyID + ", state:" + state);
				listener.surveyStateChanged(surveyID, state);
			}
		});
	}

	static void didReceiveMusicCommand(final int playbuttonCommand) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.receivedMusicCommand(playbuttonCommand);
			}
		});
	}

	static native void enableSleepTrackingMode();
	static native void disableSleepTrackingMode();

	/**
	 * Forwarded to deviceSleepModeChanged and guarded by a null check, unlike several other
	 * callbacks in this class.
	 */
	static void sleepTrackingStateChanged(final int newState) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "Sleep tracking mode changed");

				if (listener != null) {
					listener.deviceSleepModeChanged(newState);
				}
			}
		});
	}
	
	static native boolean enableInteractiveMode();
	static native boolean disableInteractiveMode();
	static native String getFirmwareVersion();
	static native String getHardwareVersion();
	static native String getRadioVersion();
	static native String getCRC();
	static native int getManufacturerID();
	static native int getVendorID();
	static native String getAdvertisingName(String baseName);
	static native String getRadioFirmwareVersion();
	static native BriratecOperationStatus getOperationStatus();
	static native int deleteAll();
	/**
	 * Each delete takes the array plus a separate size. Sleep logs and activity data lists are
	 * keyed by BriratecDateTime; the others are keyed by BriratecDate.
	 */
	static native boolean deleteActivityTotals(BriratecDate[] dates, int size);
	static native boolean deleteActivityMinutes(BriratecDate[] dates, int size);
	static native boolean deleteActivityDays(BriratecDate[] dates, int size);
	static native boolean deletePedometerStateLogs(BriratecDate[] dates, int size);
	static native boolean deleteSleepLogs(BriratecDateTime[] dates, int size);
	static native boolean deleteActivityDataList(BriratecDateTime[] dates, int size);
	/**
	 * The file type travels as an int here, while didRetrieveBriratecFiles maps its int back to a
	 * FileType with fromInt.
	 */
	static native int deleteBriratecFiles(int type, BriratecFile[] files, int size);
	static native long getRegisteredAccountID();
	static native int getResetCount();
	static native int deleteSurveyAnswer(int surveyID);
	static native int getDeviceCPVersion();
	static native int runUpdateWithFileName(String briratecFileName);
	static native boolean isPowered();
	static native boolean checkBattery();
	static native void crash();
	static native void setCustomActivity(int inactivityTimeMs, int activitySensitivity);
	static native int getSleepTrackingState();
	/**
	 * Passes the alarms with an index and a size, plus an hour and minute pair; the int result
	 * comes straight from the native side.
	 */
	static native int setVibratingAlarms(BriratecAlarm[] alarms, int alarmIndex, int size, int alarmHours, int alarmMins);

	
	/**
	 * The two ints are wrapped in a BriratecOperationStatus on the handler thread, which gives each
	 * post its own instance.
	 */
	static void operationStatusChanged(final int opStatusType, final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Received operation status changed to type " + opStatusType + ", progress " + progress);

				listener.operationStatusChanged(new BriratecOperationStatus(opStatusType, progress));
			}
		});
	}
	

	/**
	 * messageLogs.length is read for the log line, so a null array throws on the handler thread
	 * before the listener is reached.
	 */
	static void didRetrieveMessageLogs(final MessageLog[] messageLogs) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Retrieved " + messageLogs.length + " message logs from SDK.");

				listener.didRetrieveMessageLogs(messageLogs);
			}
		});		
	}
	

	/**
	 * The int code is mapped to BriratecFile.FileType inside the Runnable, so the conversion
	 * happens on the handler thread and the converted value is both logged and delivered.
	 */
	static void didRetrieveBriratecFiles(final int fileType, final BriratecFile[] files) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				BriratecFile.FileType type = BriratecFile.FileType.fromInt(fileType);
				Log.d(TAG, "Retrieved " + files.length + " Briratec files of type " + type + " from SDK.");

				listener.didRetrieveBriratecFiles(type, files);
			}
		});		
	}
	

	/**
	 * busyStartTime is forwarded unchanged as the listener's seconds argument; no conversion
	 * happens here.
	 */
	static void busyStatusChanged(final int cpOpCode, final int sdkOpCode, final long busyStartTime) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.busyStatusChanged(cpOpCode, sdkOpCode, busyStartTime);
			}
		});		
	}


	/**
	 * The Runnable captures the array reference, so changes the caller makes to timestamps before
	 * it runs are visible to the listener.
	 */
	static void didSaveAlarmsToPeripheral(final boolean success, final long[] timestamps) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.didSaveAlarmsToPeripheral(success, timestamps);
			}
		});		
	}
	

	/**
	 * Reads indexes 0 through 21 only, so it needs at least 22 bytes and ignores the rest. Each
	 * byte is shown unsigned, so a byte of -1 prints as [255].
	 */
	public static String printByteArray(final byte[] reversed) {
		return "Java Received  [" + unsignedStringFromByte(reversed[0])
				+ "]  [" + unsignedStringFromByte(reversed[1]) + "]  ["
				+ unsignedStringFromByte(reversed[2]) + "] ["
				+ unsignedStringFromByte(reversed[3]) + "] ["
				+ unsignedStringFromByte(reversed[4]) + "] ["
				+ unsignedStringFromByte(reversed[5]) + "] ["
				+ unsignedStringFromByte(reversed[6]) + "] ["
				+ unsignedStringFromByte(reversed[7]) + "] ["
				+ unsignedStringFromByte(reversed[8]) + "] ["
				+ unsignedStringFromByte(reversed[9]) + "] ["
				+ unsignedStringFromByte(reversed[10]) + "] ["
				+ unsignedStringFromByte(reversed[11]) + "] ["
				+ unsignedStringFromByte(reversed[12]) + "] ["
				+ unsignedStringFromByte(reversed[13]) + "] ["
				+ unsignedStringFromByte(reversed[14]) + "] ["
				+ unsignedStringFromByte(reversed[15]) + "] ["
				+ unsignedStringFromByte(reversed[16]) + "] ["
				+ unsignedStringFromByte(reversed[17]) + "] ["
				+ unsignedStringFromByte(reversed[18]) + "] ["
				+ unsignedStringFromByte(reversed[19]) + "] ["
				+ unsignedStringFromByte(reversed[20]) + "] ["
				+ unsignedStringFromByte(reversed[21]) + "]";
	}

	/**
	 * %02X on a Byte prints a negative value as its unsigned two-digit hex, so bytes 10 and -1
	 * give [0A] [FF]. Only the first two bytes are read.
	 */
	public static String printUUID(final byte[] reversed) {
		return "Java UUID Received: [" + String.format("%02X", reversed[0])
				+ "] [" + String.format("%02X", reversed[1]) + "]";
	}

	/**
	 * The cast sign-extends the byte, and masking with 0xFF keeps the low eight bits. This maps
	 * -128 to 128 and -1 to 255, while 0 to 127 stay unchanged.
	 */
	public static String unsignedStringFromByte(final byte b) {
		return String.valueOf((int) b & 0xFF);
	}

	/**
	 * Calls the listener directly on the current thread instead of posting, and needs a listener
	 * already set.
	 */
	private static void reportSdkError(int errorCode, String description) {
		listener.sdkError(errorCode, description);
	}
}
