/*
 * Checks the start, stop and identify jobs end to end against one fake unit. A test first scans
 * the unit to get a ChargingPoint, then calls a job and runs the looper. The latest shadow
 * connection shows what was written, and the job Recorder shows what was reported. Later
 * advertisements of the same unit with new status digits drive what the job reports next, until a
 * target status, a fault, a timeout or Bluetooth going off. Status digits map as '1' IDLE, '2'
 * CHARGE, '4' FAULT and '5' WAITING_FOR_PLUG.
 */
package io.quisque.enelxsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import app.charging.ble.BleScanner;
import app.charging.ble.BleUuids;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class ChargeTest extends BleHost {
  private static final String CARD = "04A2B9C1";
  private static final byte[] CARD_BYTES = CARD.getBytes(StandardCharsets.UTF_8);
  private static final UUID[] ALL_CHARACTERISTICS = {
      BleUuids.chargeLeftCharacteristicUuid, BleUuids.chargeRightCharacteristicUuid,
      BleUuids.notifyLeftCharacteristicUuid, BleUuids.notifyRightCharacteristicUuid};

  private BluetoothDevice device;

  @Before
  public void readyUnit() {
    device = unit("00:11:22:33:55:01", ALL_CHARACTERISTICS);
  }

  /** The point on the given side, as a scan reported it with the given statuses. */
  private ChargingPoint scanned(ChargingPoint.Side side, char left, char right) {
    EnelXManager.startScan(context, new ChargingPoint.Status[0], scan);
    idle();
    advertise(device, "123", left, right, -60);
    // Scan events are dropped, but Recorder.points keeps every point. In a test that scans twice,
    // the loop therefore returns the first point on that side heard by either scan.
    scan.take();
    for (ChargingPoint point : scan.points) {
      if (point.getSide() == side) return point;
    }
    throw new AssertionError("no " + side + " point reported");
  }

  /** The latest connection, which the job must have released by the time it reports. */
  private BluetoothGatt closedGatt() {
    List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
    // The last connection in the shadow's list is the most recent, the one the latest job used.
    BluetoothGatt gatt = gatts.get(gatts.size() - 1);
    assertTrue("the connection is closed", shadowOf(gatt).isClosed());
    return gatt;
  }

  /** The value written to the characteristic on the latest connection, or null. */
  private byte[] written(UUID characteristic) {
    BluetoothGattService service = closedGatt().getService(BleUuids.chargingServiceUuid);
    // Values come from the service the connection discovered, which serve shares across
    // connections; a characteristic that was never written still has a null value.
    return service.getCharacteristic(characteristic).getValue();
  }

  @Test
  public void startChargeWritesTheCardAndFollowsTheRightSide() {
    ChargingPoint right = scanned(ChargingPoint.Side.RIGHT, '1', '1');
    EnelXManager.startCharge(context, right, CARD, job);
    idle();
    // The card goes in as its UTF-8 bytes on the right side's charge characteristic, and the left
    // one stays untouched.
    assertArrayEquals(CARD_BYTES, written(BleUuids.chargeRightCharacteristicUuid));
    assertNull(written(BleUuids.chargeLeftCharacteristicUuid));
    assertEquals(List.of("sent"), job.take());

    // Only the right digit is followed: '5' (WAITING_FOR_PLUG) gives "waiting" and '2' (CHARGE)
    // gives "charging". The left digit, already '2', raises nothing.
    advertise(device, "123", '2', '5', -60);
    assertEquals(List.of("waiting"), job.take());
    advertise(device, "123", '2', '2', -60);
    assertEquals(List.of("charging"), job.take());
  }

  @Test
  public void stopChargeWaitsForIdle() {
    ChargingPoint left = scanned(ChargingPoint.Side.LEFT, '2', '2');
    EnelXManager.stopCharge(context, left, CARD, job);
    idle();
    assertArrayEquals(CARD_BYTES, written(BleUuids.chargeLeftCharacteristicUuid));
    assertEquals(List.of("sent"), job.take());

    // Left going from '2' to '1', CHARGE to IDLE, is what the stop job reports as stopped.
    advertise(device, "123", '1', '2', -60);
    assertEquals(List.of("charge stopped"), job.take());
  }

  @Test
  public void identifyWritesTheSidesNotifyCharacteristic() {
    EnelXManager.identifyChargingPoint(context, scanned(ChargingPoint.Side.LEFT, '1', '1'), CARD, job);
    idle();
    assertArrayEquals(CARD_BYTES, written(BleUuids.notifyLeftCharacteristicUuid));
    assertEquals(List.of("sent"), job.take());

    // Serving again gives fresh characteristics. The first identify set a value on the left notify
    // characteristic of the shared service, and the assertNull below would otherwise see it.
    serve(device, BluetoothGatt.GATT_SUCCESS, ALL_CHARACTERISTICS);
    EnelXManager.identifyChargingPoint(context, scanned(ChargingPoint.Side.RIGHT, '1', '1'), CARD, job);
    idle();
    assertArrayEquals(CARD_BYTES, written(BleUuids.notifyRightCharacteristicUuid));
    assertNull(written(BleUuids.notifyLeftCharacteristicUuid));
    assertEquals(List.of("sent"), job.take());
  }

  @Test
  public void aChargeJobWithoutAScanStartsOneAndEndsIfBluetoothIsOff() {
    ChargingPoint right = scanned(ChargingPoint.Side.RIGHT, '1', '1');
    EnelXManager.stopScan(context, scan);
    idle();
    assertFalse(BleScanner.scanning);

    EnelXManager.startCharge(context, right, CARD, job);
    idle();
    assertEquals(List.of("sent"), job.take());
    // With no scan running, the job starts its own, since it follows the side through
    // advertisements.
    assertTrue(BleScanner.scanning);

    advertise(device, "123", '1', '5', -60);
    advertise(device, "123", '1', '2', -60);
    assertEquals(List.of("waiting", "charging"), job.take());
    assertFalse("the job's scan ends with it", BleScanner.scanning);

    EnelXManager.stopCharge(context, right, CARD, job);
    // The adapter goes off after the call but before the looper runs, so the job's posted work
    // meets an adapter that is off. It still reports "sent", then ends with the error and leaves
    // no scan running.
    shadowOf(adapter).setBleScanAlwaysAvailable(false);
    shadowOf(adapter).setEnabled(false);
    idle();
    assertEquals(List.of("sent", "BLUETOOTH_NOT_ENABLED: bluetooth disabled while scanning"), job.take());
    assertFalse(BleScanner.scanning);
  }

  @Test
  public void aFaultOrNoAnswerEndsTheWatch() {
    ChargingPoint right = scanned(ChargingPoint.Side.RIGHT, '1', '1');
    EnelXManager.startCharge(context, right, CARD, job);
    idle();
    advertise(device, "123", '1', '4', -60);
    // Right '4' (FAULT) ends the start job with an OTHER error instead of waiting further.
    assertEquals(List.of("sent", "OTHER: charging point fault"), job.take());

    EnelXManager.stopCharge(context, right, CARD, job);
    // The stop job hears no further advertisement. Nothing is reported by 59 s, and the timeout
    // has fired by 61 s, so its limit lies between the two.
    idleFor(59000);
    assertEquals(List.of("sent"), job.take());
    idleFor(2000);
    assertEquals(List.of("TIMEOUT: timeout"), job.take());
  }

  @Test
  public void aFailedGattStepIsReportedAndNothingIsSent() {
    ChargingPoint right = scanned(ChargingPoint.Side.RIGHT, '1', '1');
    serve(device, BluetoothGatt.GATT_FAILURE, ALL_CHARACTERISTICS);
    EnelXManager.startCharge(context, right, CARD, job);
    idle();
    // A failed write gives no "sent", yet the connection is still closed.
    assertEquals(List.of("OTHER: GATT write characteristic failed"), job.take());
    closedGatt();

    // Only the left charge characteristic exists now, so the right-side job finds nothing to write
    // to.
    serve(device, BluetoothGatt.GATT_SUCCESS, BleUuids.chargeLeftCharacteristicUuid);
    EnelXManager.startCharge(context, right, CARD, job);
    idle();
    assertEquals(List.of("OTHER: GATT characteristic not found"), job.take());
    closedGatt();
  }

  @Test
  public void anUnreadyHostGivesEachJobItsError() {
    // A point that was never scanned is enough here, because each job fails on the host check.
    ChargingPoint point = new ChargingPoint(new ChargingUnit(), ChargingPoint.Side.LEFT);
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    assertJobErrors(point, "DEVICE_NOT_SUPPORTED: device not supported");
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

    shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH);
    assertJobErrors(point, "MISSING_PERMISSIONS: missing permissions: [android.permission.BLUETOOTH]");
    shadowOf(context).grantPermissions(EnelXManager.requiredPermissions);

    shadowOf(adapter).setEnabled(false);
    assertJobErrors(point, "BLUETOOTH_NOT_ENABLED: bluetooth not enabled");
  }

  private void assertJobErrors(ChargingPoint point, String error) {
    EnelXManager.startCharge(context, point, CARD, job);
    EnelXManager.stopCharge(context, point, CARD, job);
    EnelXManager.identifyChargingPoint(context, point, CARD, job);
    idle();
    assertEquals(List.of(error, error, error), job.take());
    assertFalse(BleScanner.scanning);
  }
}
