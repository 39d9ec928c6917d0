/*
 * Public entry point that checks device support, permissions and Bluetooth state, then drives
 * scans and charge commands through PointHub, CPWriter and LowStatusWatcher. A scan registers one
 * PointHub listener for each caller callback, held in the shared scanCallbacks map. That listener
 * turns unit updates into APPEARED, UPDATED and DISAPPEARED events filtered by point status. Each
 * command writes the card UID to a characteristic. Start and stop charge then watch the unit's
 * status until a target status, a fault or a timeout. Results reach the caller's callback through
 * MainThread.
 */
package io.quisque.enelxsdk;

import app.charging.ble.LowStatusWatcher;
import app.charging.ble.MainThread;
import app.charging.ble.PointHub;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This is the main entry point of the library. */
public abstract class EnelXManager {

  private static final Handler handler = new Handler(Looper.getMainLooper());

  public interface ScanCallback {

    enum Event {
      APPEARED,
      UPDATED,
      DISAPPEARED,
    }

    enum Error {
      DEVICE_NOT_SUPPORTED,
      MISSING_PERMISSIONS,
      BLUETOOTH_NOT_ENABLED,
      OTHER,
    }

    void onScanStarted();

    void onScanStopped();

    void onChargingPoint(ChargingPoint cp, Event e);

    void onScanError(Error err, Exception ex);
  }

  public interface StartChargeCallback {
    enum Error {
      DEVICE_NOT_SUPPORTED,
      MISSING_PERMISSIONS,
      BLUETOOTH_NOT_ENABLED,
      TIMEOUT,
      OTHER,
    }

    void onRequestSent();

    void onWaitingForPlug();

    void onChargeStarted();

    void onError(Error err, Exception ex);
  }

  public interface StopChargeCallback {
    enum Error {
      DEVICE_NOT_SUPPORTED,
      MISSING_PERMISSIONS,
      BLUETOOTH_NOT_ENABLED,
      TIMEOUT,
      OTHER,
    }

    void onRequestSent();

    void onChargeStopped();

    void onError(Error err, Exception ex);
  }

  public interface IdentifyChargingPointCallback {
    enum Error {
      DEVICE_NOT_SUPPORTED,
      MISSING_PERMISSIONS,
      BLUETOOTH_NOT_ENABLED,
      OTHER,
    }

    void onRequestSent();

    void onError(Error err, Exception ex);
  }

  /**
   * getMissingPermissions checks each of these, so adding an entry here makes every operation
   * require it.
   */
  public static final String[] requiredPermissions = { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION };
  /**
   * Maps each active ScanCallback to the PointHub listener registered for it. startScan uses it to
   * reject a duplicate callback, and stopScan and the listener's onStopped remove entries. The map
   * is static, so it is shared by every caller in the process.
   */
  public static final Map<ScanCallback, PointHub.PointListener> scanCallbacks = new HashMap<>();

  public static boolean isSupported(Context context) {
    // The version check runs first, so older devices are rejected without touching the Bluetooth
    // adapter.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

    if (BluetoothAdapter.getDefaultAdapter() == null) return false;

    return context.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  public static String[] getMissingPermissions(Context context) {
    // Runtime permission checks apply only from API 23. Below that, permissions are granted at
    // install, so an empty array is returned. For example, if only location is denied, the result
    // is the single entry ACCESS_FINE_LOCATION.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      List<String> missingPermissions = new ArrayList<>();
      for (String permission : requiredPermissions) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          missingPermissions.add(permission);
        }
      }

      return missingPermissions.toArray(new String[0]);
    }

    return new String[0];
  }

  public static boolean isBluetoothEnabled(Context context) {
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // A device with no adapter counts as disabled instead of throwing.
    return btAdapter != null && btAdapter.isEnabled();
  }

  /**
   * Start scanning for charging points.
   *
   * The given callback is notified when a new CP is found (APPEARED), when
   * the same CP is found again (UPDATED) or is not seen by the scanner anymore
   * (DISAPPEARED).
   *
   * @param context The application context
   * @param status Only be interested in CPs with the given status. An empty array disables CP filtering
   * @param callback The given callback which will be notified
   */
  public static void startScan(final Context context, final ChargingPoint.Status[] status, final ScanCallback callback) {
    // Null arguments throw synchronously. The later precondition failures are reported to the
    // callback instead.
    if (context == null) throw new IllegalArgumentException("context is null");
    if (status == null) throw new IllegalArgumentException("status is null");
    if (callback == null) throw new IllegalArgumentException("listener is null");

    // A callback already scanning returns silently: no second listener is registered and no event
    // is sent.
    if (scanCallbacks.containsKey(callback)) return;

    // The failure checks return before the callback is put into scanCallbacks, so the same
    // callback can call startScan again after the problem is fixed.
    if (!isSupported(context)) {
      MainThread.post(() -> callback.onScanError(ScanCallback.Error.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
      return;
    }

    String[] missingPermissions = getMissingPermissions(context);
    if (missingPermissions.length > 0) {
      MainThread.post(() -> callback.onScanError(ScanCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
      return;
    }

    if (!isBluetoothEnabled(context)) {
      MainThread.post(() -> callback.onScanError(ScanCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
      return;
    }

    final PointHub.PointListener listener = new PointHub.PointListener() {
      // Points currently announced to the caller with APPEARED and not yet DISAPPEARED.
      // ChargingPoint does not override equals, so contains and remove match by reference. An
      // update carrying a different instance for the same socket is treated as a new point.
      public final List<ChargingPoint> foundPoints = new ArrayList<>();

      @Override
      public void onStarted(Context context) {
        MainThread.run(callback::onScanStarted);
      }

      @Override
      public void onStopped(Context context) {
        // Dropping the mapping here lets the same callback start a new scan once PointHub reports
        // the stop.
        scanCallbacks.remove(callback);
        MainThread.run(callback::onScanStopped);
      }

      @Override
      public void onAdded(Context context, ChargingPoint cp) {
        // A point that fails the filter when first seen is not remembered. It can still appear
        // later through onUpdated once its status matches.
        if (matchesFilter(cp, status)) {
          foundPoints.add(cp);
          MainThread.run(() -> callback.onChargingPoint(cp, ScanCallback.Event.APPEARED));
        }
      }

      @Override
      public void onUpdated(Context context, ChargingPoint cp) {
        // With filter AVAILABLE, a point first seen IDLE gives APPEARED. If it then switches to
        // CHARGE, that maps to OCCUPIED and gives DISAPPEARED. When it is back to IDLE, it gives
        // APPEARED again. A known point that still matches gives UPDATED, and an unknown point
        // that does not match is ignored.
        boolean matchesFilter = matchesFilter(cp, status);

        // Was the charging point already in the set of found CPs?
        if (foundPoints.contains(cp)) {
          // Yes it was, if it also matches the filter send an UPDATED event
          if (matchesFilter) {
            MainThread.run(() -> callback.onChargingPoint(cp, ScanCallback.Event.UPDATED));
          }
          // Otherwise remove it from the found CPs and send a DISAPPEARED event
          else {
            foundPoints.remove(cp);
            MainThread.run(() -> callback.onChargingPoint(cp, ScanCallback.Event.DISAPPEARED));
          }
        }
        // The charging point wasn't present yet in the found CPs, but it matches
        // the filter, add it to the found CPs and send it an APPEARED event
        else if (matchesFilter) {
          foundPoints.add(cp);
          MainThread.run(() -> callback.onChargingPoint(cp, ScanCallback.Event.APPEARED));
        }
      }

      @Override
      public void onRemoved(Context context, ChargingPoint cp) {
        // Only points previously announced get a DISAPPEARED event, so filtered out points vanish
        // silently.
        if (foundPoints.contains(cp)) {
          foundPoints.remove(cp);
          MainThread.run(() -> callback.onChargingPoint(cp, ScanCallback.Event.DISAPPEARED));
        }
      }

      @Override
      public void onError(Context context, int errorCode) {
        // Scan errors and Bluetooth loss are reported but leave the entry in scanCallbacks. A
        // later startScan with the same callback is ignored until stopScan or onStopped removes
        // it.
        MainThread.run(() -> callback.onScanError(ScanCallback.Error.OTHER, new Exception("scan error, code: " + errorCode)));
      }

      @Override
      public void onBluetoothDisabled(Context context) {
        MainThread.run(() -> callback.onScanError(ScanCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
      }

      // A null or empty filter accepts every point. A unit side in NOT_AVAILABLE maps to a null
      // point status in toPointStatus, so it never matches a non-empty filter.
      public final boolean matchesFilter(ChargingPoint cp, ChargingPoint.Status[] status) {
        if (status == null || status.length == 0) return true;

        ChargingPoint.Status cpStatus = cp.getStatus();
        if (cpStatus == null) return false;

        for (ChargingPoint.Status expectedStatus : status) {
          if (expectedStatus == cpStatus)
            return true;
        }

        return false;
      }
    };

    // The mapping is stored before registering. If onStopped fires during register, it still finds
    // and removes the entry instead of leaving a stale one.
    scanCallbacks.put(callback, listener);
    PointHub.register(context, listener);
  }

  /**
   * Stop the scan.
   *
   * @param context The application context
   * @param callback The given callback
   */
  @SuppressLint("NewApi")
  public static void stopScan(final Context context, final ScanCallback callback) {
    // remove returns null for a callback that never scanned or already stopped, so the call then
    // does nothing.
    final PointHub.PointListener listener = scanCallbacks.remove(callback);
    if (listener != null) PointHub.unregister(context, listener);
  }

  /**
   * Starts charging
   *
   * @param context The application context
   * @param chargingPoint The charging point
   * @param chargeCardUid The Charge Card UID
   * @param callback The callback which will be notified
   */
  public static void startCharge(final Context context, final ChargingPoint chargingPoint,
                                 final String chargeCardUid, final StartChargeCallback callback) {

    // Only the context is null-checked here. A null chargeCardUid throws NullPointerException at
    // getBytes, and a null callback fails only when an outcome is delivered.
    if (context == null) throw new IllegalArgumentException("context is null");

    if (!isSupported(context)) {
      MainThread.post(() -> callback.onError(StartChargeCallback.Error.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
      return;
    }

    String[] missingPermissions = getMissingPermissions(context);
    if (missingPermissions.length > 0) {
      MainThread.post(() -> callback.onError(StartChargeCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
      return;
    }

    if (!isBluetoothEnabled(context)) {
      MainThread.post(() -> callback.onError(StartChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
      return;
    }

    // The card UID is sent as its UTF-8 bytes to the CHARGE characteristic of the point's side;
    // for example, "AB12" becomes four bytes. The flow then runs as onRequestSent,
    // onWaitingForPlug, onChargeStarted, and any stage may end with a single onError instead.
    new CPWriter(chargingPoint, CPWriter.Field.CHARGE, chargeCardUid.getBytes(StandardCharsets.UTF_8)) {
      @Override
      @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
      public void onSuccess() {
        // the request was written, let's inform the callback
        MainThread.run(callback::onRequestSent);

        // The first stage watches the unit for WAITING_FOR_PLUG or FAULT with a 60000 limit. When
        // the limit passes, onTimeout reports TIMEOUT.
        new LowStatusWatcher(chargingPoint, 60000L, new ChargingUnit.Status[]{ChargingUnit.Status.WAITING_FOR_PLUG, ChargingUnit.Status.FAULT}) {
          @Override
          public void onLowStatusChanged(Context context, ChargingUnit.Status status) {
            if (status == ChargingUnit.Status.WAITING_FOR_PLUG) {
              // the CP reached the desired status, let's inform the callback
              MainThread.run(callback::onWaitingForPlug);

              // The second watcher starts only after WAITING_FOR_PLUG was seen. It has a longer
              // 180000 limit and waits for CHARGE or FAULT.
              new LowStatusWatcher(chargingPoint, 180000L, new ChargingUnit.Status[]{ChargingUnit.Status.CHARGE, ChargingUnit.Status.FAULT}) {
                @Override
                public void onLowStatusChanged(Context context, ChargingUnit.Status status) {
                  // Only CHARGE and FAULT are watched here, so any other status delivered is
                  // reported as a charging point fault.
                  if (status == ChargingUnit.Status.CHARGE) {
                    // the CP reached the desired status, let's inform the callback
                    MainThread.run(callback::onChargeStarted);
                  } else {
                    // the CP reported a fault
                    MainThread.run(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("charging point fault")));
                  }
                }
                // TIMEOUT comes only from the watchers. Write failures, faults and watcher error
                // codes all map to OTHER, and a Bluetooth loss maps to BLUETOOTH_NOT_ENABLED.
                @Override
                public void onTimeout(Context context) {
                  MainThread.run(() -> callback.onError(StartChargeCallback.Error.TIMEOUT, new Exception("timeout")));
                }

                @Override
                public void onError(Context context, int errorCode) {
                  MainThread.run(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("scan error, code: " + errorCode)));
                }

                @Override
                public void onBluetoothDisabled(Context context) {
                  MainThread.run(() -> callback.onError(StartChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
                }
              }.start(context);
            } else {
              // the CP reported a fault
              MainThread.run(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("charging point fault")));
            }
          }

          // A timeout in the first stage means the second watcher is never started, so
          // onWaitingForPlug and onChargeStarted are not sent.
          @Override
          public void onTimeout(Context context) {
            MainThread.run(() -> callback.onError(StartChargeCallback.Error.TIMEOUT, new Exception("timeout")));
          }

          @Override
          public void onError(Context context, int errorCode) {
            MainThread.run(() -> callback.onError(StartChargeCallback.Error.OTHER, new Exception("scan error, code: " + errorCode)));
          }

          @Override
          public void onBluetoothDisabled(Context context) {
            MainThread.run(() -> callback.onError(StartChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
          }
        }.start(context);
      }

      @Override
      public void onError(Exception ex) {
        // When the write fails, no watcher is started and onRequestSent is never called.
        MainThread.run(() -> callback.onError(StartChargeCallback.Error.OTHER, ex));
      }
    }.start(context);
  }

  /**
   * Stops charging
   *
   * @param context The application context
   * @param chargingPoint The charging point
   * @param chargeCardUid The Charge Card UID
   * @param callback The callback which will be notified
   */
  public static void stopCharge(final Context context, final ChargingPoint chargingPoint,
                                final String chargeCardUid, final StopChargeCallback callback) {

    // The same precondition order as startCharge applies, with the same gap: only context is
    // null-checked, and a null chargeCardUid throws at getBytes.
    if (context == null) throw new IllegalArgumentException("context is null");

    if (!isSupported(context)) {
      MainThread.post(() -> callback.onError(StopChargeCallback.Error.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
      return;
    }

    String[] missingPermissions = getMissingPermissions(context);
    if (missingPermissions.length > 0) {
      MainThread.post(() -> callback.onError(StopChargeCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
      return;
    }

    if (!isBluetoothEnabled(context)) {
      MainThread.post(() -> callback.onError(StopChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
      return;
    }

    // Stopping writes the same card UID bytes to the same CHARGE characteristic as starting. Only
    // the status waited for afterwards differs: IDLE here instead of WAITING_FOR_PLUG.
    new CPWriter(chargingPoint, CPWriter.Field.CHARGE, chargeCardUid.getBytes(StandardCharsets.UTF_8)) {
      @Override
      @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
      public void onSuccess() {
        // the request was written, let's inform the callback
        MainThread.run(callback::onRequestSent);

        // A single stage with a 60000 limit: IDLE means the charge stopped, and FAULT or any other
        // delivered status is reported as a fault.
        new LowStatusWatcher(chargingPoint, 60000L, new ChargingUnit.Status[]{ChargingUnit.Status.IDLE, ChargingUnit.Status.FAULT}) {
          @Override
          public void onLowStatusChanged(Context context, ChargingUnit.Status status) {
            if (status == ChargingUnit.Status.IDLE) {
              // the CP reached the desired status, let's inform the callback
              MainThread.run(callback::onChargeStopped);
            } else {
              // the CP reported a fault
              MainThread.run(() -> callback.onError(StopChargeCallback.Error.OTHER, new Exception("charging point fault")));
            }
          }

          // Errors map to StopChargeCallback values the same way as in startCharge.
          @Override
          public void onTimeout(Context context) {
            MainThread.run(() -> callback.onError(StopChargeCallback.Error.TIMEOUT, new Exception("timeout")));
          }

          @Override
          public void onError(Context context, int errorCode) {
            MainThread.run(() -> callback.onError(StopChargeCallback.Error.OTHER, new Exception("scan error, code: " + errorCode)));
          }

          @Override
          public void onBluetoothDisabled(Context context) {
            MainThread.run(() -> callback.onError(StopChargeCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth disabled while scanning")));
          }
        }.start(context);
      }

      @Override
      public void onError(Exception ex) {
        MainThread.run(() -> callback.onError(StopChargeCallback.Error.OTHER, ex));
      }
    }.start(context);
  }

  /**
   * Sends an identify request to the charging point.
   *
   * @param context The application context
   * @param chargingPoint The charging point
   * @param chargeCardUid The Charge Card UID
   * @param callback The callback which will be notified
   */
  public static void identifyChargingPoint(final Context context, final ChargingPoint chargingPoint,
                                           final String chargeCardUid, final IdentifyChargingPointCallback callback) {

    // Unlike startScan, a null callback is not rejected here and fails only when a result is
    // delivered.
    if (context == null) throw new IllegalArgumentException("context is null");

    if (!isSupported(context)) {
      MainThread.post(() -> callback.onError(IdentifyChargingPointCallback.Error.DEVICE_NOT_SUPPORTED, new Exception("device not supported")));
      return;
    }

    String[] missingPermissions = getMissingPermissions(context);
    if (missingPermissions.length > 0) {
      MainThread.post(() -> callback.onError(IdentifyChargingPointCallback.Error.MISSING_PERMISSIONS, new Exception("missing permissions: " + Arrays.toString(missingPermissions))));
      return;
    }

    if (!isBluetoothEnabled(context)) {
      MainThread.post(() -> callback.onError(IdentifyChargingPointCallback.Error.BLUETOOTH_NOT_ENABLED, new Exception("bluetooth not enabled")));
      return;
    }

    // Identify writes the card UID to the NOTIFY characteristic of the point's side and starts no
    // watcher. Success therefore means only that the write completed, not that the unit acted on
    // it.
    new CPWriter(chargingPoint, CPWriter.Field.NOTIFY, chargeCardUid.getBytes(StandardCharsets.UTF_8))  {
      @Override
      @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
      public void onSuccess() {
        // the request was written
        MainThread.run(callback::onRequestSent);
      }

      @Override
      public void onError(Exception ex) {
        // The only error reported after the preconditions is OTHER, carrying the GattWriter's
        // exception.
        MainThread.run(() -> callback.onError(IdentifyChargingPointCallback.Error.OTHER, ex));
      }
    }.start(context);
  }
}
