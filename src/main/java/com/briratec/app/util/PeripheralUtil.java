package com.briratec.app.util;

import android.content.Context;

import com.actiiv.app.android.R;
import com.briratec.sdk.Peripheral;

import java.util.regex.Pattern;

public class PeripheralUtil {

	public enum Device {
		BAND ("(STVG.*)|(G.*)", R.string.band_ota_file_type, R.drawable.band_big, R.string.band),
		TOUCH ("H.*", R.string.sh02_ota_file_type, R.drawable.touch_big, R.string.touch),
		PLAY ("(STV[A-D].*)|(5528.*)", R.string.play_ota_file_type, R.drawable.play_icon, R.string.play);

		final String pattern;
		final int fileNameId;
        final int iconId;
        final int nameId;

		Device(String peripheralRegEx, int fileNameId, int iconId, int nameId){
			pattern = peripheralRegEx;
			this.fileNameId = fileNameId;
            this.iconId = iconId;
            this.nameId = nameId;
		}

		public String getPattern(){
			return pattern;
		}

		public int getFileNameId(){
			return fileNameId;
		}

        public int getIconId(){
            return iconId;
        }

        public int getNameId() {
            return nameId;
        }
	}
	
	public static String translateName(Context context, Peripheral peripheral) {
		String devicePrettyName = "null";
		if(peripheral.getName() != null && context != null ){
			devicePrettyName = peripheral.getName();
			if(Pattern.matches(Device.PLAY.getPattern(), devicePrettyName)){
				devicePrettyName = String.format(context.getString(R.string.briratec_play_peripheral), peripheral.getCode());
			} else if(Pattern.matches(Device.BAND.getPattern(), devicePrettyName)){
				devicePrettyName = String.format(context.getString(R.string.briratec_band_peripheral), peripheral.getCode());
			}
		}
		return devicePrettyName;
	}

    /**
     * Attempts to determine the device type by String pattern matching on the name.
     * @param peripheral the name of the peripheral
     * @return the matching device, or null if none matches
     */
	public static Device getDeviceFromPeripheralName(String peripheral){
		Device ret = null;

		if(peripheral != null){
			if(Pattern.matches(Device.PLAY.getPattern(), peripheral)){
				ret = Device.PLAY;				
			} else if(Pattern.matches(Device.BAND.getPattern(), peripheral)){
				ret = Device.BAND;
			} else if(Pattern.matches(Device.TOUCH.getPattern(), peripheral)){
				ret = Device.TOUCH;
			}
		}
		
		return ret;
	}

	/**
	 * Checks if the peripheral has sleep tracking capabilities
	 * @param peripheral the name of the peripheral to check
	 * @return true if the peripheral has sleep tracking and false if it does not or is null
	 */
	public static boolean hasSleepCountingAbilities(String peripheral){
		boolean hasSleepCounting = false;
		Device device = getDeviceFromPeripheralName(peripheral);
		
		if(device != null){
			switch(device){
				case TOUCH: hasSleepCounting = true; break;
				case BAND: hasSleepCounting = true; break;
			}
		}
		
		return hasSleepCounting;
	}
	
	/**
	 * Checks if the peripheral has the ability to detect stairs
	 * @param peripheral the name of hte peripheral
	 * @return true if it has the ability and false otherwise
	 */
	public static boolean hasStairCountingAbilities(String peripheral){
		boolean stairCounting = false;
		Device device = getDeviceFromPeripheralName(peripheral);
		if(device != null ){
			switch(device){
				case PLAY: stairCounting = true; break;
			}
		}
		return stairCounting;
	}

	/**
	 * Determines if the battery level is valid (not negative) and if it is.. then it examines the device
	 * and how low the battery must be to determine if the  battery is low or not.
	 * @param batteryLevel the battery level in percent
	 * @param device the device the battery belongs to
	 * @return true if the battery is low, false otherwise
	 */
	public static boolean hasLowBattery(int batteryLevel, Device device) {
		boolean isLow = false;
		if(device == null || batteryLevel < 0) {
			isLow = false;
		} else {
			switch(device){
			case PLAY: isLow = batteryLevel <= 10; break;
			case BAND: isLow = batteryLevel <= 10; break;
			case TOUCH: isLow = batteryLevel <= 10; break;
			}
		}
		
		return isLow;
	}
}
