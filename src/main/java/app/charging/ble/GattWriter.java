/*
 * Performs a single GATT write of a payload to one characteristic of the charging service on a
 * device, and reports the outcome through onWritten or onFailure, which subclasses implement.
 * start opens the connection, and the callback then moves from connection to service discovery to
 * the write. Every result, success or failure, goes through closeAndPost, so the GATT handle is
 * closed before any result runs. The connected flag belongs to the callback object created by each
 * call to start.
 */
package app.charging.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class GattWriter {
	public BluetoothDevice device;
	public UUID characteristicUuid;
	public byte[] payload;

	public GattWriter(BluetoothDevice device, UUID characteristicUuid, byte[] payload) {
		this.device = device;
		this.characteristicUuid = characteristicUuid;
		this.payload = payload;
	}

	/**
	 * Connects, discovers services, then writes payload to characteristicUuid inside
	 * chargingServiceUuid. Results are posted through Dispatcher instead of running on the GATT
	 * callback thread, once the connection is closed.
	 */
	public void start(Context context) {
		// With autoConnect false, the device is connected directly rather than waited for in the
		// background.
		BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
			public boolean connected = false;

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);

				// Only the first successful connection is acted on. A disconnect after it fails the
				// write; none comes after the result, which closes the connection.
				if (connected && newState == BluetoothProfile.STATE_CONNECTED) {
					return;
				}

				// Any non-success status or any state other than connected, such as a disconnect,
				// closes the connection and fails the write.
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
					connected = true;

					if (!gatt.discoverServices()) {
						closeAndPost(gatt, () -> onFailure(new Exception("GATT service discovery failed")));
					}
				} else {
					closeAndPost(gatt, () -> onFailure(new Exception("GATT connection failed")));
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				super.onServicesDiscovered(gatt, status);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					BluetoothGattCharacteristic characteristic = null;

					// Only the first service whose UUID is chargingServiceUuid is searched. If the
					// device has no such service, characteristic stays null and the write fails as
					// not found.
					for (BluetoothGattService service : gatt.getServices()) {
						if (BleUuids.chargingServiceUuid.equals(service.getUuid())) {
							characteristic = service.getCharacteristic(characteristicUuid);
							break;
						}
					}

					if (characteristic != null) {
						characteristic.setValue(payload);

						// A false return means the write request was never sent, so no
						// onCharacteristicWrite will follow and the failure is reported here.
						if (!gatt.writeCharacteristic(characteristic)) {
							closeAndPost(gatt, () -> onFailure(new Exception("GATT write characteristic failed")));
						}
					} else {
						closeAndPost(gatt, () -> onFailure(new Exception("GATT characteristic not found")));
					}
				} else {
					closeAndPost(gatt, () -> onFailure(new Exception("GATT service discovery failed")));
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicWrite(gatt, characteristic, status);

				// Write results for any other characteristic are ignored and leave the connection
				// open.
				if (characteristicUuid.equals(characteristic.getUuid())) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						closeAndPost(gatt, () -> onWritten());
					} else {
						closeAndPost(gatt, () -> onFailure(new Exception("GATT write characteristic failed")));
					}
				}
			}
		});

		// A false return from connect is handled like a failed connection.
		if (!gatt.connect()) {
			closeAndPost(gatt, () -> onFailure(new Exception("GATT connection failed")));
		}
	}

	/**
	 * Every result ends the connection, so it is closed before the result is posted.
	 */
	public void closeAndPost(BluetoothGatt gatt, Runnable result) {
		gatt.close();
		Dispatcher.post(result);
	}

	abstract public void onWritten();
	abstract public void onFailure(Exception ex);
}
