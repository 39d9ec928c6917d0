/*
 * Turns BleScanner's per-unit events into per-side ChargingPoint events. Each unit yields a left
 * and a right point, stored under the device address plus "::L" or "::R". register subscribes the
 * single HubScanListener to BleScanner when the first listener arrives, and unregister removes it
 * when the last one leaves. HubScanListener forwards every scanner callback to all registered
 * listeners through Dispatcher.
 */
package app.charging.ble;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import io.quisque.enelxsdk.ChargingPoint;
import io.quisque.enelxsdk.ChargingUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gather and watch ChargingPoint instances
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class PointHub {
	/**
	 * A collection of ChargingPoint instances
	 * Key: the device address with ::L or ::R at the end (left or right)
	 * Value: a ChargingPoint instance
	 */
	public static final Map<String, ChargingPoint> pointsByAddress = new HashMap<>();
	/**
	 * Its size decides when the hub subscribes to BleScanner and when it unsubscribes.
	 */
	public static final List<PointListener> listeners = new ArrayList<>();
	public static final HubScanListener hubCallback = new HubScanListener();

	public static abstract class PointListener {
		public abstract void onStarted(Context context);
		public abstract void onStopped(Context context);
		public abstract void onBluetoothDisabled(Context context);
		public abstract void onError(Context context, int error);
		public abstract void onAdded(Context context, ChargingPoint point);
		public abstract void onUpdated(Context context, ChargingPoint point);
		public abstract void onRemoved(Context context, ChargingPoint point);
	}

	/**
	 * Duplicates are ignored. Only the first listener starts the scan and receives the replayed
	 * onStarted and onAdded events. A later listener gets neither onStarted nor the points already
	 * known, only events that arrive after it registers.
	 */
	public static void register(Context context, PointListener listener) {
		if (listeners.contains(listener)) {
			return;
		}

		listeners.add(listener);

		if (listeners.size() == 1) {
			BleScanner.addListener(context, hubCallback);
		}
	}

	public static void unregister(Context context, PointListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
			// onStopped is posted only to the listener that leaves. Removing the last one drops
			// hubCallback, and BleScanner stops its scan if the hub was its only listener.
			Dispatcher.post(() -> listener.onStopped(context));

			if (listeners.size() == 0) {
				BleScanner.removeListener(context, hubCallback);
			}
		}
	}

	public static class HubScanListener extends BleScanner.ScanListener {
		@Override
		public void onStarted(Context context) {
			Dispatcher.forEach(listeners, listener -> listener.onStarted(context));
		}

		@Override
		public void onStopped(Context context) {
			Dispatcher.forEach(listeners, listener -> listener.onStopped(context));
			// The scanner drops all its listeners when it stops, so the hub list is cleared as
			// well. The next register then sees a size of 1 and subscribes hubCallback again.
			listeners.clear();
		}

		@Override
		public void onBluetoothDisabled(Context context) {
			Dispatcher.forEach(listeners, listener -> listener.onBluetoothDisabled(context));
		}

		@Override
		public void onError(Context context, int error) {
			Dispatcher.forEach(listeners, listener -> listener.onError(context, error));
		}

		@Override
		public void onAdded(Context context, ChargingUnit unit) {
			// Both points are created fresh and overwrite any entries already stored for this
			// address.
			String address = unit.device.getAddress();
			{
				ChargingPoint point = new ChargingPoint(unit, ChargingPoint.Side.LEFT);
				pointsByAddress.put(address + "::L", point);
				Dispatcher.forEach(listeners, listener -> listener.onAdded(context, point));
			}
			{
				ChargingPoint point = new ChargingPoint(unit, ChargingPoint.Side.RIGHT);
				pointsByAddress.put(address + "::R", point);
				Dispatcher.forEach(listeners, listener -> listener.onAdded(context, point));
			}
		}

		@Override
		public void onUpdated(Context context, ChargingUnit unit) {
			String address = unit.device.getAddress();
			{
				// Only points already in the map are updated, by swapping in the new unit. An
				// update for an unknown address produces no event.
				ChargingPoint point = pointsByAddress.get(address + "::L");
				if (point != null) {
					point.chargingUnit = unit;
					Dispatcher.forEach(listeners, listener -> listener.onUpdated(context, point));
				}
			}
			{
				ChargingPoint point = pointsByAddress.get(address + "::R");
				if (point != null) {
					point.chargingUnit = unit;
					Dispatcher.forEach(listeners, listener -> listener.onUpdated(context, point));
				}
			}
		}

		@Override
		public void onRemoved(Context context, ChargingUnit unit) {
			String address = unit.device.getAddress();
			{
				// Both sides are removed, and each one notifies listeners only if it was present.
				ChargingPoint point = pointsByAddress.remove(address + "::L");
				if (point != null) {
					Dispatcher.forEach(listeners, listener -> listener.onRemoved(context, point));
				}
			}
			{
				ChargingPoint point = pointsByAddress.remove(address + "::R");
				if (point != null) {
					Dispatcher.forEach(listeners, listener -> listener.onRemoved(context, point));
				}
			}
		}
	}
}
