package app.charging.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Runs the BLE layer's work on the main looper, so that everything it posts runs on one thread.
 */
public final class Dispatcher {
	public static final Handler handler = new Handler(Looper.getMainLooper());

	public static void post(Runnable task) {
		handler.post(task);
	}

	/**
	 * Posts the action once for each element present now, so the caller may clear the collection
	 * right after.
	 */
	public static <T> void forEach(Collection<T> elements, Consumer<T> action) {
		for (T element : elements) {
			post(() -> action.accept(element));
		}
	}
}
