package app.charging.ble;

import android.os.Looper;

/**
 * Hands the library's results to the app on the main thread.
 */
public final class MainThread {
	/**
	 * Always posts, so the task runs after the caller has returned.
	 */
	public static void post(Runnable task) {
		Dispatcher.post(task);
	}

	/**
	 * Runs the task at once on the main thread, else posts it there.
	 */
	public static void run(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			post(task);
		}
	}
}
