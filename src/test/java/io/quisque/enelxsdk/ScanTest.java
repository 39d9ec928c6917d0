/*
 * Checks what the app's scan callback is told: which points appear, update and disappear as
 * advertisements come in. It also covers how the status filter and the service-data length are
 * applied, how RSSI is averaged, and how listeners, stopping and a turned-off adapter end the
 * scan. Each test starts a scan, feeds it advertisements from fake units, and runs or advances the
 * looper before taking the recorded lines.
 */
package io.quisque.enelxsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.charging.ble.BleScanner;
import app.charging.ble.PointHub;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ScanTest extends BleHost {
  private static final ChargingPoint.Status[] ANY = {};

  private void startScan(ChargingPoint.Status... filter) {
    EnelXManager.startScan(context, filter, scan);
    idle();
    assertEquals(List.of("started"), scan.take());
  }

  @Test
  public void scanReportsThePointsThatPassTheFilter() {
    startScan(ChargingPoint.Status.AVAILABLE);
    BluetoothDevice first = unit("00:11:22:33:44:01");
    BluetoothDevice second = unit("00:11:22:33:44:02");

    advertise(first, "123", '1', '2', -60);
    advertise(second, "456", '4', '1', -70);
    // With the AVAILABLE filter only sides with digit '1' show: the left of 123 ('1','2') and the
    // right of 456 ('4','1').
    assertEquals(List.of("APPEARED 123 LEFT AVAILABLE -60", "APPEARED 456 RIGHT AVAILABLE -70"), scan.take());

    advertise(first, "123", '2', '1', -60);
    // A side leaving the filter is reported as DISAPPEARED with its new status, here the left
    // becoming OCCUPIED, in the same step as the right appearing.
    assertEquals(List.of("DISAPPEARED 123 LEFT OCCUPIED -60", "APPEARED 123 RIGHT AVAILABLE -60"), scan.take());

    idleFor(3000);
    advertise(first, "123", '2', '1', -60);
    assertEquals(List.of("UPDATED 123 RIGHT AVAILABLE -60"), scan.take());
    // Unit 456 was last heard six seconds ago and is dropped, while 123, heard three seconds ago,
    // is kept. A unit is therefore lost somewhere between those ages.
    idleFor(3000);
    assertEquals(List.of("DISAPPEARED 456 RIGHT AVAILABLE -70"), scan.take());
  }

  @Test
  public void stopScanStopsTheLeScanAndTheNextScanFindsItsUnitsAnew() {
    startScan(ANY);
    BluetoothDevice device = unit("00:11:22:33:44:06");
    advertise(device, "555", '1', '3', -60);
    scan.take();
    EnelXManager.stopScan(context, scan);
    idle();
    assertEquals(List.of("stopped"), scan.take());
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

    startScan(ANY);
    advertise(device, "555", '1', '3', -60);
    // Both sides come as APPEARED again, not UPDATED, because the stopped scan kept no record of
    // the unit.
    assertEquals(List.of("APPEARED 555 LEFT AVAILABLE -60", "APPEARED 555 RIGHT BOOKED -60"), scan.take());
  }

  @Test
  public void eachScanListenerLeavesAloneAndTheLastStopsTheScan() {
    startScan(ANY);
    BleScanner.ScanListener other = new PointHub.HubScanListener();
    BleScanner.addListener(context, other);
    // Stopping drops only the app's listener, and with another listener left the LE scan keeps
    // running. It stops at once, without running the looper, when the last listener is removed.
    EnelXManager.stopScan(context, scan);
    assertEquals(List.of(other), BleScanner.listeners);
    assertTrue(BleScanner.scanning);

    BleScanner.removeListener(context, other);
    assertFalse(BleScanner.scanning);
  }

  @Test
  public void anUnreadyHostGivesItsErrorAndStartsNothing() {
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    assertScanError("DEVICE_NOT_SUPPORTED: device not supported");
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

    shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
    assertScanError("MISSING_PERMISSIONS: missing permissions: [android.permission.BLUETOOTH_ADMIN, android.permission.ACCESS_FINE_LOCATION]");
    shadowOf(context).grantPermissions(EnelXManager.requiredPermissions);

    shadowOf(adapter).setEnabled(false);
    assertScanError("BLUETOOTH_NOT_ENABLED: bluetooth not enabled");
  }

  private void assertScanError(String error) {
    EnelXManager.startScan(context, ANY, scan);
    assertEquals("the error comes after the call has returned", List.of(), scan.take());
    idle();
    assertEquals(List.of(error), scan.take());
    assertFalse(BleScanner.scanning);
    // The failed start leaves the callback unregistered, so nothing later reaches it.
    assertTrue(EnelXManager.scanCallbacks.isEmpty());
  }

  @Test
  public void bluetoothTurnedOffStopsTheScan() {
    startScan(ANY);
    shadowOf(adapter).setEnabled(false);
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    idle();
    // After the state broadcast, the callback gets the error line first and then "stopped".
    assertEquals(List.of("BLUETOOTH_NOT_ENABLED: bluetooth disabled while scanning", "stopped"), scan.take());
    assertFalse(BleScanner.scanning);
  }

  @Test
  public void onlyEighteenBytesOfServiceDataAreRead() {
    startScan(ANY);
    BluetoothDevice device = unit("00:11:22:33:44:03");
    byte[] data = serviceData("9AB", '3', '5');

    // Service data of 17 or 19 bytes is ignored, so nothing appears.
    advertise(device, Arrays.copyOf(data, 17), -50);
    advertise(device, Arrays.copyOf(data, 19), -50);
    assertEquals(List.of(), scan.take());

    advertise(device, data, -50);
    assertEquals(List.of("APPEARED 9AB LEFT BOOKED -50", "APPEARED 9AB RIGHT OCCUPIED -50"), scan.take());

    // A wrong-length advertisement from a unit already heard makes both its points disappear,
    // rather than being ignored.
    advertise(device, Arrays.copyOf(data, 17), -50);
    assertEquals(List.of("DISAPPEARED 9AB LEFT BOOKED -50", "DISAPPEARED 9AB RIGHT OCCUPIED -50"), scan.take());
  }

  @Test
  public void statusBytesAreDigitsOneToFive() {
    String bytes = "123450X";
    ChargingUnit.Status[] statuses = {ChargingUnit.Status.IDLE, ChargingUnit.Status.CHARGE, ChargingUnit.Status.BOOKING,
        ChargingUnit.Status.FAULT, ChargingUnit.Status.WAITING_FOR_PLUG, ChargingUnit.Status.NOT_AVAILABLE, ChargingUnit.Status.NOT_AVAILABLE};
    for (int i = 0; i < bytes.length(); i++) {
      // Digits '1' to '5' map in order to IDLE, CHARGE, BOOKING, FAULT and WAITING_FOR_PLUG, and
      // '0' and 'X' give NOT_AVAILABLE.
      assertEquals(statuses[i], BleScanner.statusFromByte((byte) bytes.charAt(i)));
    }

    startScan(ChargingPoint.Status.values());
    advertise(unit("00:11:22:33:44:04"), "777", '0', '4', -50);
    assertEquals("NOT_AVAILABLE passes no non-empty filter", List.of("APPEARED 777 RIGHT FAULT -50"), scan.take());
  }

  @Test
  public void rssiIsTheAverageSinceTheLastReport() {
    startScan(ChargingPoint.Status.AVAILABLE);
    BluetoothDevice device = unit("00:11:22:33:44:05");
    advertise(device, "321", '1', '2', -60);
    advertise(device, "321", '1', '2', -70);
    advertise(device, "321", '1', '2', -80);
    // The second and third advertisements come at the same instant and raise no report.
    assertEquals(List.of("APPEARED 321 LEFT AVAILABLE -60"), scan.take());

    idleFor(1000);
    advertise(device, "321", '1', '2', -90);
    // The three readings since the APPEARED report, -70, -80 and -90, average to -240 / 3 = -80.
    // One second was enough for a new report.
    assertEquals(List.of("UPDATED 321 LEFT AVAILABLE -80"), scan.take());
  }
}
