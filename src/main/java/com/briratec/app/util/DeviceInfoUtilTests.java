/*
 * Tests DeviceInfoUtil.buildDeviceInfoJSON, which turns a built DeviceInfo plus a 20-character id,
 * a manufacturer id and a vendor id into a JSONObject. One test checks every output key and how
 * each input value is converted. Most of the other tests leave out or garble one of the four
 * hardware strings (mcuHW, hwInfo, radioHW, radioSW) and expect null instead of a partial object.
 * The last test shows those four strings are the only required inputs, since the result is
 * non-null with every other field unset.
 */
package com.briratec.app.util;

import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.SmallTest;

import com.briratec.sdk.DeviceInfo;

import junit.framework.Assert;

import org.json.JSONObject;

public class DeviceInfoUtilTests extends AndroidTestCase
{

  /**
   * Rebuilt in setUp before every test, so the setters chained in one test never leak into
   * another; each test calls build() on it once.
   */
  DeviceInfo.Builder builder;
  /**
   * Expected back unchanged under "dev-id-20B", while the 32-character serial set on the builder
   * goes to "dev-id-16B" instead.
   */
  String pebbleId = "H5B023E117EA52F22363";
  /**
   * Both ids are zero, so the assertions expect 0 under "mfr-id" and "vendor-id".
   */
  int mfrId = 0;
  int vendorId = 0;


  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    builder = new DeviceInfo.Builder(null);

  }

  @SmallTest
  public void testBuildEmptyDeviceInfoJSON() throws Exception
  {
    // Nothing was set on the builder, so the hardware strings are absent and null is expected even
    // though the three id arguments are valid.
    JSONObject result = DeviceInfoUtil.buildDeviceInfoJSON(builder.build(), "714211212", 1, 1);
    Assert.assertNull(result);
  }

  @SmallTest
  public void testCorrectDeviceInfoJSON() throws Exception
  {
    // Build the device information
    DeviceInfo deviceInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).mcuHW("2").hwInfo("0x00").radioHW("31").radioSW("41")
        .resetCount(288).build();

    // Get the JSON response
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(deviceInfo, pebbleId, mfrId, vendorId);
    Assert.assertNotNull(response);

    // Test if the individual elements of the JSON Object were built correctly
    Assert.assertEquals(76, response.getInt("battery level"));

    Assert.assertEquals(384640, response.getInt("space free"));

    Assert.assertEquals(995, response.getInt("file free"));

    Assert.assertEquals(17, response.getInt("screenOn Count"));

    // mcuSW is passed through as a string, so "1.222" stays text and is not turned into a number.
    Assert.assertEquals("1.222", response.getString("mcu-sw-ver"));

    Assert.assertEquals("485B023E117EA52F222FBC02EEB7D100", response.getString("dev-id-16B"));

    Assert.assertEquals(5, response.getInt("api-ver"));

    // A negative timezone such as -28 is kept as-is.
    Assert.assertEquals(-28, response.getInt("timezone"));

    // mcuHW "2" comes back as the integer 2, so the util parses it rather than copying the string.
    Assert.assertEquals(2, response.getInt("mcu-hw-ver"));

    // hwInfo "0x00" is read as hexadecimal and yields 0, so the "0x" prefix must be accepted by
    // the parse.
    Assert.assertEquals(0, response.getInt("mcu-hw-info"));

    // radioHW "31" and radioSW "41" come back as the ints 31 and 41.
    Assert.assertEquals(31, response.getInt("radio-hw-ver"));

    Assert.assertEquals(41, response.getInt("radio-sw-ver"));

    Assert.assertEquals(pebbleId, response.getString("dev-id-20B"));

    Assert.assertEquals(mfrId, response.getInt("mfr-id"));

    Assert.assertEquals(vendorId, response.getInt("vendor-id"));

    Assert.assertEquals(288, response.getInt("reset count"));

    // Timestamp only has to not be null
    Assert.assertNotNull(response.getString("timestamp"));

  }

  @SmallTest
  public void testNullMcuHW() throws Exception
  {
    // Same inputs as the full test except mcuHW is never set, so the null result isolates the
    // missing-mcuHW check.
    DeviceInfo testInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).resetCount(288).hwInfo("0x00").radioHW("31").radioSW("41")
        .build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(testInfo, pebbleId, mfrId, vendorId);

    Assert.assertNull(response);
  }

  @SmallTest
  public void testBadMcuHW() throws Exception
  {
    // "2:31" is not a plain integer, so parsing mcuHW fails and the whole result must be null.
    DeviceInfo testInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).resetCount(288).mcuHW("2:31").hwInfo("0x00").radioHW("31")
        .radioSW("41").build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(testInfo, pebbleId, mfrId, vendorId);

    Assert.assertNull(response);
  }

  @SmallTest
  public void testNullHWInfo() throws Exception
  {
    DeviceInfo testInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).resetCount(288).mcuHW("2").radioHW("31").radioSW("41").build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(testInfo, pebbleId, mfrId, vendorId);

    Assert.assertNull(response);
  }

  @SmallTest
  public void testBadHWInfo() throws Exception
  {
    // hwInfo is text that cannot be read as a hex number, which must also give null.
    DeviceInfo testInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).resetCount(288).mcuHW("2").hwInfo("poop butt").radioHW("31")
        .radioSW("41").build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(testInfo, pebbleId, mfrId, vendorId);

    Assert.assertNull(response);
  }

  @SmallTest
  public void testNullRadioHw() throws Exception
  {
    DeviceInfo testInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).resetCount(288).mcuHW("2").hwInfo("0x00").radioSW("41").build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(testInfo, pebbleId, mfrId, vendorId);

    Assert.assertNull(response);
  }

  @SmallTest
  public void testBadRadioHw() throws Exception
  {
    // A number followed by extra words still fails, so the parse must consume the whole string,
    // not just a leading number.
    DeviceInfo testInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).resetCount(288).mcuHW("2").hwInfo("0x00").radioHW("31 million")
        .radioSW("41").build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(testInfo, pebbleId, mfrId, vendorId);

    Assert.assertNull(response);
  }

  @SmallTest
  public void testNullRadioSW() throws Exception
  {

    DeviceInfo testInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).resetCount(288).mcuHW("2").hwInfo("0x00").radioHW("31").build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(testInfo, pebbleId, mfrId, vendorId);

    Assert.assertNull(response);
  }

  @SmallTest
  public void testBadRadioSW() throws Exception
  {
    // A radioSW made only of symbols cannot be parsed and gives null.
    DeviceInfo testInfo = builder.batteryPercent(76).memAvail(384640).fileWritesAvail(995)
        .screenOnCount(17).mcuSW("1.222").serialNum("485B023E117EA52F222FBC02EEB7D100")
        .apiVer(5).timezone(-28).resetCount(288).mcuHW("2").hwInfo("0x00").radioHW("31")
        .radioSW("%^&#^*((^#Q%0").build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(testInfo, pebbleId, mfrId, vendorId);

    Assert.assertNull(response);

  }

  @SmallTest
  public void testNullValues() throws Exception
  {

    // Only the four hardware strings are set and battery, memory, serial and the rest stay unset,
    // yet the result must be non-null, so those other fields are optional.
    DeviceInfo deviceInfo = builder.mcuHW("2").hwInfo("0x00").radioHW("31").radioSW("41").build();
    JSONObject response = DeviceInfoUtil.buildDeviceInfoJSON(deviceInfo, pebbleId, mfrId, vendorId);
    Assert.assertNotNull(response);

  }
}
