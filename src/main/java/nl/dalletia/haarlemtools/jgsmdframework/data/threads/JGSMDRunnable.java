package nl.dalletia.haarlemtools.jgsmdframework.data.threads;

import javax.swing.SwingUtilities;

/**
 * A task that runs once, a delay after its thread starts, unless it is terminated before.
 */
public abstract class JGSMDRunnable implements Runnable {
	private final int gDelay;
	private final boolean gInEventThread;
	private volatile boolean gTerminated = false;

	/**
	 * The task runs on the Swing event thread.
	 */
	public JGSMDRunnable(int delay) {
		// The task waits delay milliseconds from run, then goes to the Swing event thread.
		this(delay, true);
	}

	/**
	 * @param delay milliseconds to wait before the task
	 * @param inEventThread true to run the task on the Swing event thread, false on this thread
	 */
	public JGSMDRunnable(int delay, boolean inEventThread) {
		gDelay = delay;
		gInEventThread = inEventThread;
	}

	/**
	 * The work to do once the delay has passed.
	 */
	protected abstract void performTask();

	/**
	 * Cancels the task if it has not started yet.
	 */
	public void terminate() {
		// The flag is volatile because terminate may be called from any thread.
		gTerminated = true;
	}

	@Override
	public void run() {
		try {
			// The delay counts from when run starts, not from construction.
			Thread.sleep(gDelay);
		} catch (InterruptedException ex) {
			// An interrupt during the delay cancels the task.
			gTerminated = true;
		}
		if (gTerminated)
			return;
		if (gInEventThread)
			SwingUtilities.invokeLater(() -> {
				// This is checked again on the event thread, so a terminate between the hand-off
				// and this point still cancels the task.
				if (!gTerminated)
					performTask();
			});
		else
			performTask();
	}
}
