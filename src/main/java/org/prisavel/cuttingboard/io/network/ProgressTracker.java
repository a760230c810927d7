package org.prisavel.cuttingboard.io.network;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks a request or task that is subject to a timeout: on its own daemon thread, it advances the given progress bar
 * over the timeout period and, unless cancelled first, calls the timeout handler with the timeout value when the
 * period elapses.
 *
 * <p>It may be cancelled from any thread, including from the timeout handler itself.
 *
 * @param <T> The type of the value given to the timeout handler.
 */
public class ProgressTracker<T> {

	/** The Constant class_c. */
	public static final Class<?> class_c = MethodHandles.lookup().lookupClass();

	/** The Constant title_c. */
	public static final String title_c = class_c.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Longest pause between two updates of the progress bar. */
	private static final long updateIntervalInMs_c = 100L;

	private static final String messageIdle_c = "idle";
	private static final String messageRunning_c = "running";
	private static final String messageCancelled_c = "cancelled";
	private static final String messageTimedOut_c = "timed out";

	private final ProgressBar progressBar;
	private final long timeoutInMs;
	private final Consumer<T> timeoutHandler;
	private final T timeoutValue;

	private Thread thread;
	private boolean cancelled;
	private boolean timedOut;
	private long startTimeInNs;
	private volatile long actualDurationInMs;
	private volatile String message;

	/**
	 * @param progressBar The progress bar to advance, or null for none.
	 * @param timeoutInMs The timeout period.
	 * @param timeoutHandler Called, on the tracker thread, when the period elapses before a cancellation; may be null.
	 * @param timeoutValue The value given to the timeout handler.
	 */
	public ProgressTracker(ProgressBar progressBar, long timeoutInMs, Consumer<T> timeoutHandler, T timeoutValue) {
		this.progressBar = progressBar;
		this.timeoutInMs = Math.max(0L, timeoutInMs);
		this.timeoutHandler = timeoutHandler;
		this.timeoutValue = timeoutValue;
		this.thread = null;
		this.cancelled = false;
		this.timedOut = false;
		this.actualDurationInMs = 0L;
		this.message = messageIdle_c;
	}

	/**
	 * Starts tracking; does nothing if already started or cancelled.
	 */
	public synchronized void start() {
		if (thread == null && !cancelled) {
			startTimeInNs = System.nanoTime();
			message = messageRunning_c;
			thread = new Thread(this::track, title_c);
			thread.setDaemon(true);
			thread.start();

			if (logger_c.isDebugEnabled()) logger_c.debug("Started: timeout = {} ms", timeoutInMs);
		}
	}

	/**
	 * Stops tracking before the timeout, so the timeout handler is not called, and resets the progress bar.
	 *
	 * @param mayInterruptIfRunning Whether the tracker thread is interrupted rather than left to notice the cancellation.
	 * @return true if the tracking was stopped by this call; false if it had already been cancelled or had timed out.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		Thread t = null;
		synchronized (this) {
			if (cancelled || timedOut) {
				return false;
			}
			cancelled = true;
			finish(messageCancelled_c);
			t = thread;
		}
		if (mayInterruptIfRunning && t != null) {
			t.interrupt();
		}
		updateProgress(0d);

		if (logger_c.isDebugEnabled()) logger_c.debug("Cancelled after {} ms", actualDurationInMs);
		return true;
	}

	/**
	 * @return The time tracked so far, or the time from the start to the cancellation or timeout.
	 */
	public synchronized long getActualDurationInMs() {
		return (thread != null && !cancelled && !timedOut) ? elapsedInMs() : actualDurationInMs;
	}

	/**
	 * @return The status of the tracking: "idle", "running", "cancelled" or "timed out".
	 */
	public String getMessage() {
		return message;
	}

	private void track() {
		updateProgress(0d);
		try {
			long elapsed;
			while (!isCancelled() && (elapsed = elapsedInMs()) < timeoutInMs) {
				updateProgress((double) elapsed / timeoutInMs);
				Thread.sleep(Math.max(1L, Math.min(updateIntervalInMs_c, timeoutInMs - elapsed)));
			}
		} catch (InterruptedException e) {
			// cancelled
		}

		boolean expired = false;
		synchronized (this) {
			if (!cancelled) {
				timedOut = true;
				expired = true;
				finish(messageTimedOut_c);
			}
		}
		if (expired) {
			updateProgress(1d);
			if (logger_c.isDebugEnabled()) logger_c.debug("Timed out after {} ms", actualDurationInMs);
			if (timeoutHandler != null) {
				timeoutHandler.accept(timeoutValue);
			}
		}
	}

	private synchronized boolean isCancelled() {
		return cancelled;
	}

	private void finish(String status) {
		actualDurationInMs = (thread != null) ? elapsedInMs() : 0L;
		message = status;
	}

	private long elapsedInMs() {
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeInNs);
	}

	private void updateProgress(double progress) {
		if (progressBar != null) {
			Platform.runLater(() -> progressBar.setProgress(progress));
		}
	}
}
