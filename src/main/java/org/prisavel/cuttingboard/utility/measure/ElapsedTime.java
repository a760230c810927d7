package org.prisavel.cuttingboard.utility.measure;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures labelled elapsed times (wall clock) and logs them to the owner's logger.
 */
public class ElapsedTime {
	// ************************ STATIC ************************
	@SuppressWarnings("unchecked")
	public static final Class<ElapsedTime> class_c = (Class<ElapsedTime>) MethodHandles.lookup().lookupClass();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	
	/** One measurement: its start and, once ended, its end (nanoseconds). */
	private static final class Interval { private final long start = System.nanoTime(); private Long end = null; }
	
	// ************************ MEMBERS ************************
	private final Logger logger;
	private final Map<String, Interval> intervals = new LinkedHashMap<>();
	
	// ************************ CONSTRUCTORS ************************
	/** @param logger the logger the elapsed times are written to (this class's own when null) */
	public ElapsedTime(Logger logger) {
		this.logger = logger != null ? logger : logger_c;
	}
	
	// ************************ METHODS ************************
	/**
	 * Starts a measurement.
	 * @param label names the measurement
	 * @return the label to pass to {@link #end(String)}: the given one, made unique when a measurement of that name is running
	 */
	public synchronized String start(String label) {
		String base = label != null ? label : title_c;
		String unique = base;
		Interval running = intervals.get(unique);
		for (int i = 2; running != null && running.end == null; i++) running = intervals.get(unique = base + " (" + i + ")");
		intervals.remove(unique);			// a restarted label is measured anew, at the end of the order
		intervals.put(unique, new Interval());
		return unique;
	}
	
	/**
	 * Ends a measurement.
	 * @return the elapsed time, or null when no measurement of that label was started
	 */
	public synchronized Duration end(String label) {
		Duration elapsed = null;
		Interval interval = label != null ? intervals.get(label) : null;
		if (interval != null) {
			if (interval.end == null) interval.end = System.nanoTime();
			elapsed = Duration.ofNanos(interval.end - interval.start);
		}
		return elapsed;
	}
	
	/** Logs every ended measurement, in the order they were started. */
	public synchronized void log() {
		if (logger.isInfoEnabled()) {
			intervals.forEach((label, interval) -> {
				if (interval.end != null) {
					double seconds = (interval.end - interval.start) / 1.0e9d;
					logger.info(MessageFormat.format(TextI18n.getString("System.ELAPSED_TIME"), label, String.format("%.3f s", seconds)));
				}
			});
		}
	}
}
