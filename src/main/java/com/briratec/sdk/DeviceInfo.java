/*
 * Describes a device as an immutable-by-default value built through the nested Builder: the caller
 * starts a Builder with the MCU software string, chains setters that each return the same Builder,
 * then calls build(), whose private constructor copies the Builder's fields into the new instance.
 * Reads go through getters, and setBattery is the only method that changes an instance after it is
 * built. The class is Serializable, so its field layout is tied to serialVersionUID.
 */
package com.briratec.sdk;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

  /**
   * Changing the non-transient fields without changing this value can break reading back instances
   * serialized earlier.
   */
  private static final long serialVersionUID = 1L;

  private String mcuHW, mcuSW, radioHW, radioSW, crc, hwInfo, serialNum, authToken, regDate;
  private int batteryPercent, resetCount, memAvail, screenOnCount, apiVer, fileWritesAvail, timezone;
  private long userID;

  private DeviceInfo() {
  }

  /**
   * Copies field by field, so a field added to both classes stays at its default until a line is
   * added here; the Builder's api_ver lands in apiVer.
   */
  private DeviceInfo(Builder b) {
    batteryPercent = b.batteryPercent;
    userID = b.userID;
    resetCount = b.resetCount;
    mcuSW = b.mcuSW;
    mcuHW = b.mcuHW;
    radioHW = b.radioHW;
    radioSW = b.radioSW;
    crc = b.crc;
    hwInfo = b.hwInfo;
    serialNum = b.serialNum;
    memAvail = b.memAvail;
    fileWritesAvail = b.fileWritesAvail;
    screenOnCount = b.screenOnCount;
    apiVer = b.api_ver;
    timezone = b.timezone;
  }

  /**
   * Setters can run in any order and more than once, and the last value wins; build() can be
   * called repeatedly, each time making a new DeviceInfo from the current values.
   */
  public static class Builder {
    private long userID;
    private String mcuHW, mcuSW, radioHW, radioSW, crc, hwInfo, serialNum, authToken, regDate;
    private int batteryPercent, resetCount, memAvail, screenOnCount, api_ver, fileWritesAvail, timezone;

    /**
     * The MCU software string is the one value required up front; mcuSW(String) can still replace
     * it before build().
     */
    public Builder(String mcu_sw) {
      this.mcuSW = mcu_sw;
    }

    public Builder batteryPercent(int val) {
      this.batteryPercent = val;
      return this;
    }

    /**
     * Takes an int and widens it to the long field, so only int-range IDs can be set here, though
     * getUserID returns a long.
     */
    public Builder userID(int val) {
      this.userID = val;
      return this;
    }

    public Builder resetCount(int val) {
      this.resetCount = val;
      return this;
    }

    public Builder mcuHW(String val) {
      this.mcuHW = val;
      return this;
    }

    public Builder mcuSW(String val) {
      this.mcuSW = val;
      return this;
    }

    public Builder crc(String val) {
      this.crc = val;
      return this;
    }

    public Builder radioHW(String val) {
      this.radioHW = val;
      return this;
    }

    public Builder radioSW(String val) {
      this.radioSW = val;
      return this;
    }

    public Builder hwInfo(String val) {
      this.hwInfo = val;
      return this;
    }

    public Builder serialNum(String val) {
      this.serialNum = val;
      return this;
    }

    public Builder memAvail(int val) {
      memAvail = val;
      return this;
    }

    public Builder fileWritesAvail(int val) {
      fileWritesAvail = val;
      return this;
    }

    public Builder screenOnCount(int val) {
      screenOnCount = val;
      return this;
    }

    public Builder apiVer(int val) {
      api_ver = val;
      return this;
    }

    /**
     * The value is stored unchanged; no range or unit is checked.
     */
    public Builder timezone(int tz) {
      timezone = tz;
      return this;
    }

    public DeviceInfo build() {
      return new DeviceInfo(this);
    }
  }

  public int getBatteryPercent() {
    return batteryPercent;
  }

  public int getMemAvail() {
    return memAvail;
  }

  public int getFileWritesAvail() {
    return fileWritesAvail;
  }

  public long getUserID() {
    return userID;
  }

  public int getResetCount() {
    return resetCount;
  }

  public String getMcuHW() {
    return mcuHW;
  }

  public String getMcuSW() {
    return mcuSW;
  }

  public String getHwInfo() {
    return hwInfo;
  }

  public String getRadioHW() {
    return radioHW;
  }

  public String getRadioSW() {
    return radioSW;
  }

  public String getSerialNum() {
    return serialNum;
  }

  public String getCrc() {
    return crc;
  }

  public String getAuthToken() {
    return authToken;
  }

  public String getRegDate() {
    return regDate;
  }

  /**
   * Lets a later battery reading update an already built instance without rebuilding it.
   */
  public void setBattery(int percent) {
    batteryPercent = percent;
  }

  public int getScreenOnCount() {
    return screenOnCount;
  }

  public int getApiVer() {
    return apiVer;
  }

  public int getTimezone() {
    return timezone;
  }
}
