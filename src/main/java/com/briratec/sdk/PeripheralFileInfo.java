package com.briratec.sdk;

import java.io.Serializable;

/**
 * Holds a file's name, size, CRC, a second known CRC and a can-verify flag, exposed through
 * read-only getters with no setters.
 */
class PeripheralFileInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  private int CRC, knownCRC, size;
  private boolean canVerify;
  private String name;

  public String getName() {
    return name;
  }

  public int getSize() {
    return size;
  }

  public int getCRC() {
    return CRC;
  }

  public int getKnownCRC() {
    return knownCRC;
  }

  public boolean canVerify() {
    return canVerify;
  }
}
