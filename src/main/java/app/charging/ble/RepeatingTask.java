/*
 * Runs a task and then reposts itself on Dispatcher's handler every periodMillis, repeating until
 * removeCallbacks removes it.
 */
package app.charging.ble;

public final class RepeatingTask implements Runnable {
	public final Runnable task;
	public final long periodMillis;

	public RepeatingTask(Runnable task, long periodMillis) {
		this.task = task;
		this.periodMillis = periodMillis;
	}

	@Override
	public void run() {
		task.run();
		Dispatcher.handler.postDelayed(this, periodMillis);
	}
}
