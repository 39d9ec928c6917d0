package app.charging.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import io.quisque.enelxsdk.ChargingUnit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Merge scans from different callers.
 * Callers work with add/removeListener.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class BleScanner {
	/**
	 * rssi and count hold a running average since the last notification and are reset after each
	 * one.
	 */
	public static class DeviceRecord {
		public ChargingUnit unit;
		public long lastNotified;
		public float rssi;
		public int count;
	}

	public static abstract class ScanListener {
		abstract public void onStarted(Context context);
		abstract public void onStopped(Context context);
		abstract public void onBluetoothDisabled(Context context);
		abstract public void onError(Context context, int error);
		abstract public void onAdded(Context context, ChargingUnit unit);
		abstract public void onUpdated(Context context, ChargingUnit unit);
		abstract public void onRemoved(Context context, ChargingUnit unit);
	}

	public static final ParcelUuid serviceUuid = new ParcelUuid(BleUuids.serviceUuid);
	public static final byte[] servicePrefix = new byte[] {0x00, 0x00, 'C', 'U', 'E', 'N', 'E', 'L', 'X', 'B', 'L', 'E', 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * A -1 mask byte must match servicePrefix and a 0 byte is ignored, so the last six bytes carry
	 * free data.
	 */
	public static final byte[] serviceMask = new byte[] {-1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0};

	public static final Object lock = new Object();
	public static final List<ScanListener> listeners = new ArrayList<>();
	public static final Map<String, DeviceRecord> records = new HashMap<>();
	public static boolean scanning = false;
	public static BluetoothLeScanner scanner = null;
	public static ScanCallback scanCallback = null;
	public static Runnable expireTask;
	/**
	 * Listeners are notified before stopScan, because stopScan clears the listener list.
	 */
	public static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (newState == BluetoothAdapter.STATE_OFF) {
					notifyBluetoothOff(context);
					stopScan(context);
				}
			}
		}
	};

	/**
	 * If a scan is already running, known units are replayed as onAdded so a late listener sees
	 * them.
	 */
	public static void addListener(Context context, ScanListener listener) {
		synchronized (lock) {
			if (listeners.contains(listener)) {
				return;
			}

			listeners.add(listener);
			Dispatcher.post(() -> listener.onStarted(context));
			if (scanning) {
				Dispatcher.forEach(records.values(), record -> listener.onAdded(context, record.unit));
			} else {
				startScan(context);
			}
		}
	}

	public static void removeListener(Context context, ScanListener listener) {
		synchronized (lock) {
			if (!listeners.contains(listener)) {
				return;
			}

			if (scanning && listeners.size() == 1) {
				stopScan(context);
			}
			listeners.remove(listener);
		}
	}

	/**
	 * stateReceiver is registered here and unregistered in stopScan, so stopScan must only follow
	 * startScan.
	 */
	public static void startScan(Context context) {
		synchronized (lock) {
			scanning = true;

			List<ScanFilter> filters = new ArrayList<>();
			ScanFilter filter = new ScanFilter.Builder()
				.setServiceUuid(serviceUuid)
				.setServiceData(serviceUuid, servicePrefix, serviceMask)
				.build();

			filters.add(filter);

			// A report delay of 0 delivers each advertisement through onScanResult instead of in
			// batches.
			ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setReportDelay(0)
				.build();

			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					handleResult(context, result);
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					if (results != null && results.size() > 0) {
						for (ScanResult result : results) {
							handleResult(context, result);
						}
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					notifyError(context, errorCode);
					stopScan(context);
				}
			};

			scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
			// Bluetooth is off, so there is no LE scanner: end as the state receiver does, with no
			// scan to stop.
			if (scanner == null) {
				scanning = false;
				notifyBluetoothOff(context);
				Dispatcher.forEach(listeners, listener -> listener.onStopped(context));
				listeners.clear();
				return;
			}
			scanner.startScan(filters, settings, scanCallback);

			context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

			// Periodically drop units not seen for 5 seconds
			expireTask = new RepeatingTask(() -> expireRecords(context), 500);
			Dispatcher.handler.postDelayed(expireTask, 5000);
		}
	}

	/**
	 * Notifies and then drops every listener; each one must call addListener again for a new scan,
	 * which reports its units as added again.
	 */
	public static void stopScan(Context context) {
		synchronized (lock) {
			scanning = false;

			Dispatcher.handler.removeCallbacks(expireTask);
			context.unregisterReceiver(stateReceiver);
			try {
				scanner.stopScan(scanCallback);
			} catch (IllegalStateException e) {
				// The adapter is already off, and its scans have ended with it.
			}
			scanner = null;
			scanCallback = null;
			expireTask = null;

			Dispatcher.forEach(listeners, listener -> listener.onStopped(context));
			listeners.clear();
			records.clear();
		}
	}

	/**
	 * Main logic.
	 * Add new ones (and notify), update existing ones (notify on changes or at least once a second),
	 * remove those advertising without valid service data (and notify).
	 *
	 * @param context context passed to the listeners
	 * @param result BLE scan result
	 */
	public static void handleResult(Context context, ScanResult result) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		ScanRecord scanRecord = result.getScanRecord();
		if (scanRecord == null) {
			return;
		}

		synchronized (lock) {
			// Common things
			String address = result.getDevice().getAddress();

			byte[] serviceData = scanRecord.getServiceData(serviceUuid);
			// Only 18-byte service data is accepted. Bytes 12 to 17 become a 6-byte block: index 1
			// to 3 is the serial, index 4 the left status, index 5 the right status, and index 0
			// is unused.
			if (serviceData != null && serviceData.length == 18) {
				long now = SystemClock.elapsedRealtime();
				boolean notify;
				boolean isNew;

				// Get our status byte array
				serviceData = Arrays.copyOfRange(serviceData, 12, 18);

				// Extract the data
				String serialNumber = new String(serviceData, 1, 3, StandardCharsets.UTF_8);
				ChargingUnit.Status leftStatus = statusFromByte(serviceData[4]);
				ChargingUnit.Status rightStatus = statusFromByte(serviceData[5]);

				// Prepare or adjust RSSI and notify property
				DeviceRecord record;
				// Notifies on any change, or at most once per second while nothing changes.
				if (records.containsKey(address)) {
					record = records.get(address);
					assert record != null;
					assert record.unit != null;

					// Notify if different or not notified for a second
					notify = !Objects.equals(record.unit.serialNumber, serialNumber)
						|| !Objects.equals(record.unit.leftStatus, leftStatus)
						|| !Objects.equals(record.unit.rightStatus, rightStatus)
						|| (now - record.lastNotified >= 1000);
					isNew = false;
				} else {
					// A new record starts with count 1 and the first RSSI, so the averaging below
					// gives that same value.
					record = new DeviceRecord();
					record.unit = new ChargingUnit();
					record.count = 1;
					record.rssi = result.getRssi();

					records.put(address, record);

					notify = true;
					isNew = true;
				}

				// Fill ChargingUnit data
				record.unit.device = result.getDevice();
				record.unit.serialNumber = serialNumber;
				record.unit.leftStatus = leftStatus;
				record.unit.rightStatus = rightStatus;
				// timestamp changes on every result and drives expireRecords; lastNotified changes
				// only on notify.
				record.unit.timestamp = now;

				// Calculate RSSI
				record.rssi = (record.rssi * record.count + result.getRssi()) / ++record.count;

				// Notify
				if (notify) {
					// Averages the results since the last notification, this one included.
					// Example: after a reset, -70 gives (0*0 + -70)/1 = -70 with count 1; then -80
					// gives (-70*1 + -80)/2 = -75. The next notify reports -75.
					record.unit.rssi = Math.round(record.rssi);
					record.rssi = 0f;
					record.count = 0;
					record.lastNotified = now;

					if (isNew) {
						Dispatcher.forEach(listeners, listener -> listener.onAdded(context, record.unit));
					} else {
						Dispatcher.forEach(listeners, listener -> listener.onUpdated(context, record.unit));
					}
				}
			} else {
				// A known device advertising without valid service data is removed at once,
				// without waiting for expiry.
				if (records.containsKey(address)) {
					DeviceRecord record = records.remove(address);
					assert record != null;
					assert record.unit != null;
					Dispatcher.forEach(listeners, listener -> listener.onRemoved(context, record.unit));
				}
			}
		}
	}

	public static void notifyBluetoothOff(Context context) {
		synchronized (lock) {
			Dispatcher.forEach(listeners, listener -> listener.onBluetoothDisabled(context));
		}
	}

	public static void notifyError(Context context, int error) {
		synchronized (lock) {
			Dispatcher.forEach(listeners, listener -> listener.onError(context, error));
		}
	}

	/**
	 * Collects addresses first, because removing entries while iterating the entry set would throw
	 * ConcurrentModificationException.
	 */
	public static void expireRecords(Context context) {
		synchronized (lock) {
			long now = SystemClock.elapsedRealtime();
			List<String> addresses = new ArrayList<>();

			for (Map.Entry<String, DeviceRecord> entry : records.entrySet()) {
				if (now - entry.getValue().unit.timestamp > 5000) {
					addresses.add(entry.getKey());
				}
			}

			for (String address : addresses) {
				DeviceRecord record = records.remove(address);
				if (record != null) {
					Dispatcher.forEach(listeners, listener -> listener.onRemoved(context, record.unit));
				}
			}
		}
	}

	/**
	 * Status bytes are ASCII digits '1' to '5'; any other byte maps to NOT_AVAILABLE.
	 */
	public static ChargingUnit.Status statusFromByte(byte b) {
		switch ((char)b) {
			case '1':
				return ChargingUnit.Status.IDLE;

			case '2':
				return ChargingUnit.Status.CHARGE;

			case '3':
				return ChargingUnit.Status.BOOKING;

			case '4':
				return ChargingUnit.Status.FAULT;

			case '5':
				return ChargingUnit.Status.WAITING_FOR_PLUG;

			default:
				return ChargingUnit.Status.NOT_AVAILABLE;
		}
	}
}
