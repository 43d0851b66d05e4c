// Stand-in for the jar-jarred (repackaged) commons-codec Hex: hands on to org.apache.commons.codec.binary.Hex.
package org.jarjar.apache.commons.codec.binary;

public class Hex {

    public static char[] encodeHex(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHex(data);
    }

    public static String encodeHexString(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHexString(data);
    }
}
