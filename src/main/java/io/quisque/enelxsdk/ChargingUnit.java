/*
 * Mutable record of one charging unit's last seen state: its device, serial number, status of each
 * side, signal strength and timestamp.
 */
package io.quisque.enelxsdk;

import android.bluetooth.BluetoothDevice;

public class ChargingUnit {
  public enum Status {
    NOT_AVAILABLE,
    IDLE,
    CHARGE,
    BOOKING,
    FAULT,
    WAITING_FOR_PLUG,
  }

  public BluetoothDevice device;
  public String serialNumber;
  public Status leftStatus;
  public Status rightStatus;
  public int rssi;

  public long timestamp;
}
