/*
 * Models a scanned Bluetooth-style peripheral by name, address and signal strength (RSSI), plus a
 * mutable connection state taken from the integer constants below. Ordering by compareTo puts
 * stronger signals first, and the static helpers turn a state into a display name or a
 * connected/not-connected test. Two nested enums pair manufacturer and vendor IDs with short
 * names. Name, address and RSSI are fixed at construction; only the state changes later.
 */
package com.briratec.sdk;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class Peripheral implements Comparable<Peripheral>, Serializable {

  /**
   * States 3 to 6 count as connected in isConnectedState; 0 to 2 do not.
   */
  public static final int
      BRIRATEC_PERIPHERAL_STATE_UNKNOWN = 0, BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED = 1, BRIRATEC_PERIPHERAL_STATE_COMM_ERROR = 2,
      BRIRATEC_PERIPHERAL_STATE_AUTHORIZED = 3, BRIRATEC_PERIPHERAL_STATE_AUTHORIZING = 4,
      BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED = 5, BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR = 6;

  /**
   * Changing the non-transient fields without changing this value can break reading back instances
   * serialized earlier.
   */
  private static final long serialVersionUID = 3L;

  private final String name, address;
  private final int rssi;
  /**
   * Starts at 0, which is BRIRATEC_PERIPHERAL_STATE_UNKNOWN.
   */
  private int currentState;

  public enum BriratecManufacturer {
    /**
     * MANUFACTURER_NONE and MANUFACTURER_UNKNOWN use 0xFF and -1, keeping them apart from the real
     * ID 0.
     */
    MANUFACTURER_YF(0, "yf"), MANUFACTURER_NONE(0xFF, "none"), MANUFACTURER_UNKNOWN(-1, "default");

    private final int id;
    private final String manufacturerName;

    BriratecManufacturer(int id, String manufacturerName) {
      this.id = id;
      this.manufacturerName = manufacturerName;
    }

    public int getId() {
      return this.id;
    }

    public String getManufacturerName() {
      return this.manufacturerName;
    }
  }

  public enum BriratecVendor {
    VENDOR_BRIRATEC(0, "briratec"), VENDOR_SBW(1, "sbw"), VENDOR_ACER(2, "acer"),
    VENDOR_TOFASCO(3, "3plus"), VENDOR_WALGREENS(4, "walgreens"), VENDOR_ACTIV(5, "e3"),
    /**
     * VENDOR_NONE uses 0xFFFF and VENDOR_UNKNOWN uses -1, keeping them apart from the real IDs 0
     * to 5.
     */
    VENDOR_NONE(0xFFFF ,"none"), VENDOR_UNKNOWN(-1, "default");

    private final int id;
    private final String vendorName;

    BriratecVendor(int id, String vendorName) {
      this.id = id;
      this.vendorName = vendorName;
    }

    public int getId() {
      return this.id;
    }

    public String getVendorName() {
      return this.vendorName;
    }
  }

  public Peripheral(String name, String address, int RSSI) {
    this.name = name;
    this.address = address;
    this.rssi = RSSI;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public int getRSSI() {
    return rssi;
  }

  @Override
  public int compareTo(@NonNull Peripheral another) {
    // Reversed order: the higher RSSI sorts first; comparing RSSI -40 with -70 gives -70 - (-40) =
    // -30, so -40 comes first.
    return (another.getRSSI() - rssi);
  }

  /**
   * Stores any int without checking it against the constants; getStateName reports unlisted values
   * as "Undefined".
   */
  public void updateState(int newState) {
    currentState = newState;
  }

  public int getState() {
    return currentState;
  }

  public static String getStateName(int state) {
    String stateName;
    switch (state) {
      case BRIRATEC_PERIPHERAL_STATE_UNKNOWN:
        stateName = "Unknown";
        break;
      case BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED:
        stateName = "Not Connected";
        break;
      case BRIRATEC_PERIPHERAL_STATE_COMM_ERROR:
        stateName = "Error";
        break;
      case BRIRATEC_PERIPHERAL_STATE_AUTHORIZED:
        stateName = "Authorized";
        break;
      case BRIRATEC_PERIPHERAL_STATE_AUTHORIZING:
        stateName = "Authorizing";
        break;
      case BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED:
        stateName = "Not Authorized";
        break;
      case BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR:
        stateName = "Auth Error";
        break;
      default:
        stateName = "Undefined";
    }
    return stateName;
  }

  public String getCode() {
    // Needs a name of at least 20 chars and then joins chars 12-13 with chars 16-17 into a 4-char
    // code; a shorter or null name gives "".
    return (name != null && name.length() >= 20) ? name.substring(12, 14) + name.substring(16, 18) : "";
  }

  public static boolean isConnectedState(int state) {
    return (state == BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED ||
        state == BRIRATEC_PERIPHERAL_STATE_AUTHORIZED ||
        state == BRIRATEC_PERIPHERAL_STATE_AUTHORIZING ||
        state == BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(name).append(" ").append(address).append(" ");
    // RSSI 0 is treated as unset and left out; the result always ends with a space.
    if (rssi != 0) sb.append(rssi).append(" ");
    return sb.toString();
  }
}
