/*
 * Base for a one-shot wait on a single charging point. start registers a listener with PointHub
 * and schedules a timeout on Dispatcher's handler. Every added or updated point with the same last
 * three serial digits and the same side is passed to check. A true result, the timeout, Bluetooth
 * turning off or a scan error each cancel the timeout, unregister the listener and post the
 * matching callback.
 */
package app.charging.ble;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import io.quisque.enelxsdk.ChargingPoint;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class PointSession {
	public final ChargingPoint point;
	public final long timeoutMillis;

	/**
	 * Set by start and read by TimeoutTask, so start must run before the timeout fires.
	 */
	public Context context;

	public final SessionListener listener = new SessionListener();
	public final Runnable timeoutTask = new TimeoutTask();

	public PointSession(ChargingPoint point, long timeoutMillis) {
		this.point = point;
		this.timeoutMillis = timeoutMillis;
	}

	public void start(Context context) {
		this.context = context;
		PointHub.register(context, listener);
		// The timeout is measured from start, not from when the first matching point is seen.
		Dispatcher.handler.postDelayed(timeoutTask, timeoutMillis);
	}

	/**
	 * Returns true when the matching point has reached the awaited state
	 */
	abstract public boolean check(ChargingPoint point);
	abstract public void onCompleted(Context context, ChargingPoint point);
	abstract public void onTimeout(Context context);
	abstract public void onBluetoothDisabled(Context context);
	abstract public void onError(Context context, int error);

	public class SessionListener extends PointHub.PointListener {
		@Override
		public void onStarted(Context context) {

		}

		/**
		 * A stop leaves the timeout scheduled, so a session whose scan ends still finishes through
		 * onTimeout.
		 */
		@Override
		public void onStopped(Context context) {

		}

		@Override
		public void onBluetoothDisabled(Context context) {
			Dispatcher.handler.removeCallbacks(timeoutTask);
			PointHub.unregister(context, listener);
			Dispatcher.post(() -> PointSession.this.onBluetoothDisabled(context));
		}

		@Override
		public void onError(Context context, int error) {
			Dispatcher.handler.removeCallbacks(timeoutTask);
			PointHub.unregister(context, listener);
			Dispatcher.post(() -> PointSession.this.onError(context, error));
		}

		@Override
		public void onAdded(Context context, ChargingPoint newPoint) {
			matchPoint(context, newPoint);
		}

		@Override
		public void onUpdated(Context context, ChargingPoint newPoint) {
			matchPoint(context, newPoint);
		}

		/**
		 * A removal is ignored, so the point can reappear and still complete the session before
		 * the timeout.
		 */
		@Override
		public void onRemoved(Context context, ChargingPoint point) {

		}

		public final void matchPoint(Context context, ChargingPoint newPoint) {
			// Matching uses the serial's last three digits and the side, not the device address,
			// so any unit advertising the same digits can complete the session.
			if (!point.getSerialNumberLastThreeDigits().equals(newPoint.getSerialNumberLastThreeDigits())) {
				return;
			}

			if (point.getSide() != newPoint.getSide()) {
				return;
			}

			if (check(newPoint)) {
				Dispatcher.handler.removeCallbacks(timeoutTask);
				PointHub.unregister(context, listener);
				Dispatcher.post(() -> onCompleted(context, newPoint));
			}
		}
	}

	public class TimeoutTask implements Runnable {
		@Override
		public void run() {
			// onTimeout is posted before unregistering, and the listener's own onStopped posted by
			// unregister does nothing.
			Dispatcher.post(() -> onTimeout(context));

			Dispatcher.handler.removeCallbacks(timeoutTask);
			PointHub.unregister(context, listener);
		}
	}
}
