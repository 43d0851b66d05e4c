package com.briratec.sdk.datatypes;

/**
 * The stage a connection attempt was in when it failed. Sent between service and activity as
 * its ordinal.
 */
public enum ConnectionStage {
	/** Failed after the scan, while connecting to a found device */
	NOT_SCANNING,
	/** Failed while scanning for devices */
	SCANNING
}
