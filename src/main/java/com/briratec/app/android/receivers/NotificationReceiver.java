/*
 * Receives a broadcast carrying an array of Message objects and hands each one to the
 * PeripheralManager given at construction, chosen by type: notifications are added as general
 * notifications, surveys as yes/no surveys, and any other type is skipped.
 */
package com.briratec.app.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briratec.app.model.Message;
import com.briratec.app.util.DateUtil;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.BriratecDateTime;

public class NotificationReceiver extends BroadcastReceiver {

	public static final String BUNDLE_EXTRA = "bundle_extra";
	private PeripheralManager peripheralManager;
	
	public NotificationReceiver(PeripheralManager peripheralManager) {
		this.peripheralManager = peripheralManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle extra = intent.getBundleExtra(BUNDLE_EXTRA);
		// The sender must put a Bundle under BUNDLE_EXTRA that holds a Message array under
		// "bundle_message_array"; both are read without a null check.
		Message messageArr[] = (Message[]) extra.getSerializable("bundle_message_array");
		
		for (Message m : messageArr) {

			// Trigger and expiry arrive as UTC milliseconds and are converted to BriratecDateTime.
			BriratecDateTime triggerDate = DateUtil.getBriratecDateTimeFromUTCmillis(m.getTrigger());
			BriratecDateTime expiredDate = DateUtil.getBriratecDateTimeFromUTCmillis(m.getExpires());
			
			switch (m.getType()) {
	
			case NOTIFICATION:
				peripheralManager.addNotification(m.getMessageId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, m.getText(),
						m.getName(), triggerDate, expiredDate);
				break;
			case SURVEY:
				// Each survey is offered with the two fixed answers "Y" and "N".
				peripheralManager.addSurvey(m.getMessageId(), m.getText(), new String[] { "Y",
				"N" }, 
				triggerDate, expiredDate);
				
				break;
			default:
				// do nothing
				break;
			}
		}
	}
}
