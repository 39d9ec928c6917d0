/*
 * Waits until the watched side of a charging point reports any status from a given set, then
 * reports that status. PointSession handles matching the point, the timeout and the teardown.
 */
package app.charging.ble;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import io.quisque.enelxsdk.ChargingPoint;
import io.quisque.enelxsdk.ChargingUnit;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class LowStatusWatcher extends PointSession {
	/**
	 * Set from varargs. If it is empty, check is never true, so the session can end only by
	 * timeout, Bluetooth off or an error.
	 */
	public ChargingUnit.Status[] lowStatuses;

	public LowStatusWatcher(ChargingPoint cp, long timeoutMillis, ChargingUnit.Status... lowStatuses) {
		super(cp, timeoutMillis);
		this.lowStatuses = lowStatuses;
	}

	@Override
	public boolean check(ChargingPoint cp) {
		ChargingUnit.Status status = currentStatus(cp);
		for (ChargingUnit.Status s : lowStatuses) {
			if (s == status) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onCompleted(Context context, ChargingPoint cp) {
		onLowStatusChanged(context, currentStatus(cp));
	}

	abstract public void onLowStatusChanged(Context context, ChargingUnit.Status status);

	/**
	 * Picks leftStatus or rightStatus by the point's side. Any other side gives null, which check
	 * matches only if lowStatuses contains null.
	 */
	public final ChargingUnit.Status currentStatus(ChargingPoint cp) {
		switch (cp.getSide()) {
			case LEFT:
				return cp.chargingUnit.leftStatus;

			case RIGHT:
				return cp.chargingUnit.rightStatus;
		}

		return null;
	}
}
