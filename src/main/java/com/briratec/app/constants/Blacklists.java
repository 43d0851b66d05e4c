package com.briratec.app.constants;

import com.briratec.app.util.EnabledFeaturesUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class that contains various blacklists for features that do not work with certain devices. Add devices here when
 * certain features do not work properly.
 */
public class Blacklists {
  /**
   * Maps each vendor to the device version strings on which double tap is off. The static block
   * below fills it once, before any lookup.
   */
  public static final Map<EnabledFeaturesUtil.Vendor, Set<String>> DOUBLE_TAP = new HashMap<>();

  static {
    initDoubleTap();
  }

  private static void initDoubleTap() {
    // Entries are plain strings with no range meaning, so each version to exclude must be listed
    // on its own.
    Set<String> sbwSet = new HashSet<>();
    sbwSet.add("1.44");
    sbwSet.add("1.53");
    sbwSet.add("1.33");
    sbwSet.add("1.59");
    sbwSet.add("1.62");
    DOUBLE_TAP.put(EnabledFeaturesUtil.Vendor.SBW, sbwSet);

    Set<String> briratecSet = new HashSet<>();
    briratecSet.add("1.129");
    briratecSet.add("1.108");
    briratecSet.add("1.132");
    briratecSet.add("1.146");
    briratecSet.add("1.155");
    briratecSet.add("1.139");
    briratecSet.add("1.156");
    briratecSet.add("2.157");
    briratecSet.add("2.186");
    briratecSet.add("1.157");
    briratecSet.add("1.174");
    briratecSet.add("1.175");
    briratecSet.add("1.176");
    briratecSet.add("1.177");
    briratecSet.add("1.178");
    briratecSet.add("1.179");
    briratecSet.add("1.180");
    briratecSet.add("1.181");
    briratecSet.add("1.182");
    briratecSet.add("1.183");
    briratecSet.add("1.184");
    briratecSet.add("1.185");
    briratecSet.add("1.186");
    briratecSet.add("1.187");
    briratecSet.add("1.188");
    briratecSet.add("1.189");
    briratecSet.add("1.190");
    briratecSet.add("1.191");
    briratecSet.add("1.192");
    briratecSet.add("1.193");
    briratecSet.add("1.194");
    briratecSet.add("1.195");
    briratecSet.add("1.196");
    briratecSet.add("1.197");
    briratecSet.add("1.198");
    briratecSet.add("4.195");
    briratecSet.add("4.191");


    DOUBLE_TAP.put(EnabledFeaturesUtil.Vendor.BRIRATEC, briratecSet);

    Set<String> acerSet = new HashSet<>();
    acerSet.add("1.23");
    acerSet.add("1.28");
    acerSet.add("1.29");
    DOUBLE_TAP.put(EnabledFeaturesUtil.Vendor.ACER, acerSet);
  }

  /**
   * Returns the blacklist of device versions that do not work with double tap.
   *
   * @return blacklist of device versions that do not work with double tap
   */
  public static Set<String> getDoubleTapBlacklist(EnabledFeaturesUtil.Vendor vendor) {
    // Vendors with their own entry get that set; DEFAULT with no entry falls back to the BRIRATEC
    // set; any other vendor, null included, gets a new empty set. Stored sets are returned as they
    // are, so adding to one changes the blacklist for every later caller.
    if (DOUBLE_TAP.containsKey(vendor)) {
      return DOUBLE_TAP.get(vendor);
    } else if (vendor == EnabledFeaturesUtil.Vendor.DEFAULT) {
      return DOUBLE_TAP.get(EnabledFeaturesUtil.Vendor.BRIRATEC);
    } else {
      return new HashSet<>();
    }
  }
}
