// Host-side stand-in for the band's native protocol library (bledebugcommwrapper), as a Robolectric shadow of
// PeripheralManagerWrapper's native methods. It answers as the library answers while no band is linked: nothing to
// send, no data, unknown ids, and BRIRATEC_ERROR_NO_COMMUNICATION for the operations that need the band.
// System.loadLibrary in the class's static initializer is a no-op under Robolectric's instrumentation.
package com.briratec.host;

import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecActivityGoal;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecDate;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.BriratecFile;
import com.briratec.sdk.BriratecUserProfile;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.briratec.sdk.PeripheralManagerWrapper", isInAndroidSdk = false)
public class ShadowPeripheralManagerWrapper {
	static final int NO_COMMUNICATION = 8;
	/** The goal and milestones the app handed the band last. */
	public static BriratecActivityGoal goal;
	public static BriratecActivityGoal[] milestones;
	/** The alarms the app handed the band last. */
	public static BriratecAlarm[] alarms;
	/** The battery level a linked band reports; -1 while none is. */
	public static int battery = -1;
	/** The notifications ("type|message|title") and surveys ("survey|message|responses") the app handed the band. */
	public static final java.util.List<String> handed = new java.util.ArrayList<>();

	@Implementation protected static void receivedPacket(byte[] uuidBuffer, int length) {}
	@Implementation protected static boolean setMilestones(BriratecActivityGoal[] milestones, int size) { ShadowPeripheralManagerWrapper.milestones = milestones; return false; }
	@Implementation protected static boolean setActivityGoal(BriratecActivityGoal goal) { ShadowPeripheralManagerWrapper.goal = goal; return false; }
	@Implementation protected static void startFileTests() {}
	@Implementation protected static boolean startFileTestsWithParameters(int numToTest, int fileSize, int numTests, int maxFails, boolean dumpToLog, int delayBetweenTests) { return false; }
	@Implementation protected static void resyncTime() {}
	@Implementation protected static void resendData() {}
	@Implementation protected static boolean checkForNewData() { return false; }
	@Implementation protected static void setLogWrite(boolean enable) {}
	@Implementation protected static int flushMessageLog() { return NO_COMMUNICATION; }
	@Implementation protected static void updateUser(BriratecUserProfile profile) {}
	@Implementation protected static void finishRegistration(String cryptString) {}
	@Implementation protected static void beginRegistration(BriratecActivityData lastData) {}
	@Implementation protected static void didConnect(int isNewConnect) {}
	@Implementation protected static void didDisconnect() {}
	@Implementation protected static void getFiles() {}
	@Implementation protected static void debugAuthDevice() {}
	@Implementation protected static void removeUser() {}
	@Implementation protected static void addNotification(int notificationID, int notificationType, String title, String message, BriratecDateTime startTime, BriratecDateTime endTime) { handed.add(notificationType + "|" + title + "|" + message); }
	@Implementation protected static void addSurvey(int surveyID, String message, String responses, BriratecDateTime surveyStartTime, BriratecDateTime surveyEndTime) { handed.add("survey|" + message + "|" + responses); }
	@Implementation protected static void musicPlayingStateChanged(boolean isPlaying) {}
	@Implementation protected static int getBattery() { return battery; }
	@Implementation protected static void enableSleepTrackingMode() {}
	@Implementation protected static void disableSleepTrackingMode() {}
	@Implementation protected static boolean enableInteractiveMode() { return false; }
	@Implementation protected static boolean disableInteractiveMode() { return false; }
	@Implementation protected static String getFirmwareVersion() { return null; }
	@Implementation protected static String getHardwareVersion() { return null; }
	@Implementation protected static String getRadioVersion() { return null; }
	@Implementation protected static String getCRC() { return null; }
	@Implementation protected static int getManufacturerID() { return -1; }
	@Implementation protected static int getVendorID() { return -1; }
	@Implementation protected static String getAdvertisingName(String baseName) { return baseName; }
	@Implementation protected static String getRadioFirmwareVersion() { return null; }
	@Implementation protected static BriratecOperationStatus getOperationStatus() { return null; }
	@Implementation protected static int deleteAll() { return NO_COMMUNICATION; }
	@Implementation protected static boolean deleteActivityTotals(BriratecDate[] dates, int size) { return false; }
	@Implementation protected static boolean deleteActivityMinutes(BriratecDate[] dates, int size) { return false; }
	@Implementation protected static boolean deleteActivityDays(BriratecDate[] dates, int size) { return false; }
	@Implementation protected static boolean deletePedometerStateLogs(BriratecDate[] dates, int size) { return false; }
	@Implementation protected static boolean deleteSleepLogs(BriratecDateTime[] dates, int size) { return false; }
	@Implementation protected static boolean deleteActivityDataList(BriratecDateTime[] dates, int size) { return false; }
	@Implementation protected static int deleteBriratecFiles(int type, BriratecFile[] files, int size) { return NO_COMMUNICATION; }
	@Implementation protected static long getRegisteredAccountID() { return 0; }
	@Implementation protected static int getResetCount() { return 0; }
	@Implementation protected static int deleteSurveyAnswer(int surveyID) { return NO_COMMUNICATION; }
	@Implementation protected static int getDeviceCPVersion() { return 0; }
	@Implementation protected static int runUpdateWithFileName(String briratecFileName) { return NO_COMMUNICATION; }
	@Implementation protected static boolean isPowered() { return false; }
	@Implementation protected static boolean checkBattery() { return false; }
	@Implementation protected static void crash() {}
	@Implementation protected static void setCustomActivity(int inactivityTimeMs, int activitySensitivity) {}
	@Implementation protected static int getSleepTrackingState() { return 0; }
	@Implementation protected static int setVibratingAlarms(BriratecAlarm[] alarms, int alarmIndex, int size, int alarmHours, int alarmMins) { ShadowPeripheralManagerWrapper.alarms = alarms; return NO_COMMUNICATION; }
}
