package ixbenor;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Simple class for tracking the execution time of various
 * operations to assist in tuning, optimization and getting
 * a feel for what's slow and what's not.
 */
public final class Profiler extends HashMap {
	/**
	 * Counts endCycle calls and is the divisor for the avgrnd figure.
	 */
	private long cycles = 0;
	long startNanos = 0;
	
	public Profiler(){
		super(100);
		startNanos = System.nanoTime();
	}

	/**
	 * Entries are created on demand, so stopping an unknown name just adds an idle entry.
	 */
	private ProfileEntry getEntry(final String name) {
		if (!containsKey(name)) {
			final ProfileEntry entry = new ProfileEntry(this);
			put(name, entry);
			return entry;
		}
		return (ProfileEntry) get(name);
	}
	public final void start(final String name) {
		final ProfileEntry entry = getEntry(name);
		// end it first if already running
		if (entry.running) {
			stop(name);
		}
		// set it running
		entry.startTime = System.nanoTime();
		entry.running = true;
	}
	public final void stop(final String name) {
		stopEntry(getEntry(name));
	}
	private void stopEntry(final ProfileEntry entry) {
		// get elapsed time if running
		if (entry.running) {
			entry.endTime = System.nanoTime();
			entry.running = false;
			final long elapsedStart = entry.endTime - startNanos;
			// Timings ending more than 15,000,000 ns (15 ms) after the current cycle began count
			// only as skips. Only earlier ones add to totals and peak.
			if (elapsedStart > 15000000L) {
				// too long since the cycle started, count it as a skip
				entry.skips++;
			} else {
				// calculate delta from start
				final long delta = entry.endTime - entry.startTime;
				entry.cycles++;
				entry.roundTotal += delta;
				entry.total += delta;
				if (delta > entry.peak) {
					entry.peak = delta;
				}
			}		
		}
	}
	public final void endCycle(){
		final Iterator it = keySet().iterator();
		while (it.hasNext()) {
			final String name = (String) it.next();
			// Running timers are closed at each cycle end so no measurement spans two cycles.
			// roundTotal then restarts at zero.
			final ProfileEntry entry = getEntry(name);
			if (entry.running) {
				stopEntry(entry);
			}
			entry.roundTotal = 0;
		}
		cycles++;
		startNanos = System.nanoTime();
	}
	public final void printStats(){
		final Iterator it = keySet().iterator();
		while (it.hasNext()) {
			final String name = (String) it.next();
			final ProfileEntry entry = getEntry(name);
			if (entry.running) {
				stopEntry(entry);
			}
			// Totals are in nanoseconds and are divided by 1000 to print microseconds.
			System.out.println(name + ": cycles=" + entry.cycles + " skips=" + entry.skips +
							" total=" + Math.round(entry.total / 1000.0) +
							" round=" + Math.round(entry.roundTotal / 1000.0) +
							" avgrnd=" + Math.round((double) entry.total / cycles / 1000.0) +
							" percyc=" + Math.round((double) entry.total / entry.cycles / 1000.0) +
							" peak=" + Math.round(entry.peak / 1000.0)
							);
		}
	}
}
