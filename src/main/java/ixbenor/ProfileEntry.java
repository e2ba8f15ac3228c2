/*
 * Bundles the counters that the owning Profiler reads and writes directly for one timed name;
 * nothing here changes them.
 */
package ixbenor;

/**
 * The timing figures the Profiler keeps for one name, in nanoseconds.
 */
public final class ProfileEntry {
	Profiler owner = null;
	boolean running = false;
	long startTime = 0;
	long endTime = 0;
	long skips = 0;
	long cycles = 0;
	long roundTotal = 0;
	long total = 0;
	long peak = 0;

	public ProfileEntry(final Profiler owner) {
		this.owner = owner;
	}
}
