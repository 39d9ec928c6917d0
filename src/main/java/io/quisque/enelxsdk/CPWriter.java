/*
 * Writes one byte payload to a GATT characteristic on the charging unit behind a charging point.
 * The characteristic is chosen from the requested field and the point's side. Building the object
 * only prepares a GattWriter, and start must be called to send it. The writer's completion or
 * failure reaches the subclass's onSuccess or onError through MainThread.run.
 */
package io.quisque.enelxsdk;

import app.charging.ble.BleUuids;
import app.charging.ble.GattWriter;
import app.charging.ble.MainThread;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class CPWriter {

  public enum Field {
    NOTIFY,
    CHARGE
  }

  public GattWriter transfer;

  public CPWriter(ChargingPoint cp, Field field, byte[] content) {

    UUID charUuid = null;

    // Both cases use the same nested switch on cp.side, so a null field or a null side throws
    // NullPointerException here, before the IllegalArgumentException check below.
    switch (field) {
      case NOTIFY:
        switch (cp.side) {
          case LEFT:
            charUuid = BleUuids.notifyLeftCharacteristicUuid;
            break;
          case RIGHT:
            charUuid = BleUuids.notifyRightCharacteristicUuid;
            break;
        }
        break;
      case CHARGE:
        switch (cp.side) {
          case LEFT:
            charUuid = BleUuids.chargeLeftCharacteristicUuid;
            break;
          case RIGHT:
            charUuid = BleUuids.chargeRightCharacteristicUuid;
            break;
        }
        break;
    }

    // charUuid is still null only when no case matched, so an unmapped field and side pair fails
    // at construction and nothing is written.
    if (charUuid == null) {
      throw new IllegalArgumentException(
          "unable to associate characteristic UUID to field "
              + field
              + " on side "
              + cp.side);
    }

    transfer = new GattWriter(cp.chargingUnit.device, charUuid, content) {
      @Override
      public void onWritten() {
        MainThread.run(CPWriter.this::onSuccess);
      }

      @Override
      public void onFailure(Exception exception) {
        MainThread.run(() -> onError(exception));
      }
    };
  }

  public void start(Context context) {
    transfer.start(context);
  }

  public abstract void onSuccess();

  public abstract void onError(Exception ex);
}
