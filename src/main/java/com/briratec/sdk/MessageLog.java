/*
 * Holds one received file as a record: its name, its content, the CRC that was computed and the
 * CRC that was expected, an attempt count, a timestamp and a timezone. The package-private
 * constructor copies the bytes into chars, and toString gives a one-line summary for logs.
 */
package com.briratec.sdk;

public class MessageLog {

  // File info
  private String filename;
  private char[] data;
  private int expectedCrc, crc, attempt = 0, timezone;
  private BriratecDateTime timestamp;

  MessageLog() {
  }

  MessageLog(String filename, byte[] data, int expectedCrc, int crc, int attempt, BriratecDateTime timestamp, int timezone) {
    this.filename = filename;
    final char[] d = new char[data.length];
    for (int i = 0; i < data.length; i++) {
      d[i] = (char) data[i];
    }
    this.data = d;
    this.expectedCrc = expectedCrc;
    this.crc = crc;
    this.attempt = attempt;
    this.timestamp = timestamp;
    this.timezone = timezone;
  }

  public String getFilename() {
    return filename;
  }

  public char[] getData() {
    // Returns the stored array itself, so changes by the caller show up in this object.
    return data;
  }

  public int getExpectedCrc() {
    return expectedCrc;
  }

  public int getCrc() {
    return crc;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(filename).append(" ").append(data.length).append(" ").append(crc);
    // The expected CRC is shown only on a mismatch: a 128-byte file with crc 42 and expected 57
    // prints "name 128 42/57 Attempt info: ...".
    if (expectedCrc != crc) {
      sb.append("/").append(expectedCrc);
    }
    sb.append(" Attempt info: ").append(attempt).append(" ").append(timestamp).append(" ").append(timezone);
    return sb.toString();
  }

  public int getAttempt() {
    return attempt;
  }

  public BriratecDateTime getTimestamp() {
    return timestamp;
  }

  public int getTimezone() {
    return timezone;
  }
}
