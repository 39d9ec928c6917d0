/*
 * Gives each Robolectric test a ready host: an enabled adapter, the LE feature and the library's
 * required permissions, with the library's static records emptied. Tests build fake units with
 * unit and serve, push advertisements into the running scan with advertise, and run the main
 * looper with idle or idleFor. Dispatcher posts the BLE layer's work to that looper, so nothing
 * reaches a Recorder until it runs. Each Recorder turns callbacks into text lines that a test
 * takes and compares.
 */
package io.quisque.enelxsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.charging.ble.BleScanner;
import app.charging.ble.BleUuids;
import app.charging.ble.PointHub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Drives the library's host under Robolectric: the adapter, the LE scanner and the units. */
@RunWith(RobolectricTestRunner.class)
public abstract class BleHost {
  protected Application context;
  protected BluetoothAdapter adapter;
  /** What the app's scan callback is told, and what a job's callback is told. */
  protected final Recorder scan = new Recorder();
  protected final Recorder job = new Recorder();

  @Before
  public void readyHost() {
    context = RuntimeEnvironment.getApplication();
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(context).grantPermissions(EnelXManager.requiredPermissions);
    // Both maps are static, so units heard in one test would otherwise still be known in the next
    // and change which events it sees.
    BleScanner.records.clear();
    PointHub.pointsByAddress.clear();
  }

  /** The library's state is static: no test may leave a scan running for the next. */
  @After
  public void stopScanning() {
    EnelXManager.stopScan(context, scan);
    idle();
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  protected BluetoothLeScanner scanner() {
    return adapter.getBluetoothLeScanner();
  }

  /** A unit whose GATT service holds the given writable characteristics. */
  protected BluetoothDevice unit(String address, UUID... characteristics) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    serve(device, BluetoothGatt.GATT_SUCCESS, characteristics);
    return device;
  }

  /** Gives the unit's next connections its service, whose writes end with the given GATT status. */
  protected static void serve(BluetoothDevice device, int writeResult, UUID... characteristics) {
    // The service is built once, and the interceptor adds this same instance to each later
    // connection. A value set on a characteristic during one job is therefore still there in the
    // next, until serve runs again.
    BluetoothGattService service = new BluetoothGattService(BleUuids.chargingServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (UUID uuid : characteristics) {
      service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }
    shadowOf(device).setGattConnectionInterceptor(gatt -> {
      shadowOf(gatt).addDiscoverableService(service);
      shadowOf(gatt).setWriteCharacteristicResult(writeResult);
    });
  }

  /** 18 bytes of service data: the prefix, an unused byte, the serial, left and right status. */
  protected static byte[] serviceData(String serial, char left, char right) {
    // The result is as long as servicePrefix, which must hold at least 18 bytes, and only bytes 12
    // to 17 are overwritten. For serial "123" with '1' and '2', bytes 13 to 15 are '1', '2', '3',
    // byte 16 is '1' and byte 17 is '2'.
    byte[] data = BleScanner.servicePrefix.clone();
    data[12] = '0';
    // A serial shorter than three bytes makes arraycopy throw, and a longer one gives only its
    // first three.
    System.arraycopy(serial.getBytes(), 0, data, 13, 3);
    data[16] = (byte) left;
    data[17] = (byte) right;
    return data;
  }

  /** Delivers one advertisement carrying the given service data to the running scan. */
  protected void advertise(BluetoothDevice device, byte[] serviceData, int rssi) {
    byte[] raw = new byte[4 + serviceData.length];
    // The length byte counts the type byte 0x16 (service data with a 16-bit UUID) and the two UUID
    // bytes as well as the data. So 18 bytes of data give a length of 21 and a 22-byte record.
    raw[0] = (byte) (3 + serviceData.length);
    raw[1] = 0x16;
    raw[2] = (byte) 0xAA;
    raw[3] = (byte) 0xFE;
    System.arraycopy(serviceData, 0, raw, 4, serviceData.length);
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(raw), rssi, 0);
    // Walks a copy of the callbacks, so one that stops or restarts the scan while handling this
    // result cannot change the list mid-loop.
    for (ScanCallback callback : new ArrayList<>(shadowOf(scanner()).getScanCallbacks())) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
    idle();
  }

  protected void advertise(BluetoothDevice device, String serial, char left, char right, int rssi) {
    advertise(device, serviceData(serial, left, right), rssi);
  }

  /** Writes every callback of the library as one line. */
  protected static final class Recorder implements EnelXManager.ScanCallback, EnelXManager.StartChargeCallback,
      EnelXManager.StopChargeCallback, EnelXManager.IdentifyChargingPointCallback {
    final List<String> events = new ArrayList<>();
    final List<ChargingPoint> points = new ArrayList<>();

    /**
     * Clears only events, while points keeps every point reported so far, and ChargeTest's scanned
     * searches that list.
     */
    List<String> take() {
      List<String> taken = new ArrayList<>(events);
      events.clear();
      return taken;
    }

    @Override public void onScanStarted() { events.add("started"); }
    @Override public void onScanStopped() { events.add("stopped"); }
    @Override public void onScanError(EnelXManager.ScanCallback.Error err, Exception ex) { events.add(err + ": " + ex.getMessage()); }
    /**
     * A point's line reads event, serial, side, status and RSSI, for example "APPEARED 123 LEFT
     * AVAILABLE -60"; an error line reads name, colon and message.
     */
    @Override public void onChargingPoint(ChargingPoint cp, Event e) {
      points.add(cp);
      events.add(e + " " + cp.getSerialNumberLastThreeDigits() + " " + cp.getSide() + " " + cp.getStatus() + " " + cp.getRssi());
    }
    @Override public void onRequestSent() { events.add("sent"); }
    @Override public void onWaitingForPlug() { events.add("waiting"); }
    @Override public void onChargeStarted() { events.add("charging"); }
    @Override public void onChargeStopped() { events.add("charge stopped"); }
    @Override public void onError(EnelXManager.StartChargeCallback.Error err, Exception ex) { events.add(err + ": " + ex.getMessage()); }
    @Override public void onError(EnelXManager.StopChargeCallback.Error err, Exception ex) { events.add(err + ": " + ex.getMessage()); }
    @Override public void onError(EnelXManager.IdentifyChargingPointCallback.Error err, Exception ex) { events.add(err + ": " + ex.getMessage()); }
  }
}
