/*
 * Wraps one mutable rate so that everyone sharing the object sees each change made through
 * setRate.
 */
package ixbenor;

/**
 * Holds a learning rate that its owner can lower over time.
 */
public final class LearningRate {
	private double rate = 0.0;

	public LearningRate(final double rate) {
		this.rate = rate;
	}

	public final double getRate() {
		return rate;
	}

	public final void setRate(final double rate) {
		this.rate = rate;
	}
}
