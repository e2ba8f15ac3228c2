/*
 * Each selectAction call turns the state into basis activations and scores every candidate action
 * row. When learning, it then moves the weights toward the reward plus the discounted best score,
 * using eligibility traces. Finally it picks the action to remember for the next call. The learner
 * therefore expects its calls in turn order, with endEpisode between episodes.
 */
package ixbenor;

import java.util.Arrays;
import java.util.Random;

/**
 * Q(lambda) learner, linear over Gaussian bases: every state basis activation times every
 * action basis activation is one feature, and Q is the weighted sum of the features,
 * kept within [min, max].
 */
public final class QLearner {
	/**
	 * Read at every update, so an owner lowering it through the shared LearningRate slows learning
	 * from the next call on.
	 */
	LearningRate learningRate = null;
	private GaussianBasis[] stateBases = null;
	private GaussianBasis[] actionBases = null;
	private double epsilon = 0.0;
	private double gamma = 0.0;
	private double lambda = 0.0;
	private double max = 0.0;
	private double min = 0.0;
	/**
	 * Indexed s * actionActivationCount + a, giving one weight per pair of a state activation and
	 * an action activation.
	 */
	private double[] weights = null;
	private double[] traces = null;
	/** features of the pair chosen last, null at the start of an episode */
	private double[] lastFeatures = null;
	private double lastQValue = 0.0;
	private final Random random = new Random();

	public QLearner(final LearningRate learningRate, final GaussianBasis[] stateBases,
			final GaussianBasis[] actionBases, final double epsilon, final double gamma,
			final double lambda, final double max, final double min) {
		this.learningRate = learningRate;
		this.stateBases = stateBases;
		this.actionBases = actionBases;
		this.epsilon = epsilon;
		this.gamma = gamma;
		this.lambda = lambda;
		this.max = max;
		this.min = min;
		// State bases of total size 3 and action bases of total size 3 give 9 weights.
		weights = new double[basisCount(stateBases) * basisCount(actionBases)];
		traces = new double[weights.length];
	}

	private static int basisCount(final GaussianBasis[] bases) {
		int count = 0;
		for (int i = 0; i < bases.length; i++) {
			count += bases[i].size();
		}
		return count;
	}

	/**
	 * Input i goes to base i, so inputs needs at least as many entries as there are bases.
	 */
	private static double[] activate(final GaussianBasis[] bases, final double[] inputs) {
		final double[] activations = new double[basisCount(bases)];
		int next = 0;
		for (int i = 0; i < bases.length; i++) {
			final double[] a = bases[i].activate(inputs[i]);
			System.arraycopy(a, 0, activations, next, a.length);
			next += a.length;
		}
		return activations;
	}

	private double[] features(final double[] stateActivations, final double[] action) {
		final double[] actionActivations = activate(actionBases, action);
		final double[] f = new double[weights.length];
		for (int s = 0; s < stateActivations.length; s++) {
			for (int a = 0; a < actionActivations.length; a++) {
				f[s * actionActivations.length + a] = stateActivations[s] * actionActivations[a];
			}
		}
		return f;
	}

	private double value(final double[] f) {
		double q = 0.0;
		for (int i = 0; i < f.length; i++) {
			q += weights[i] * f[i];
		}
		// A raw sum of 1.7 with max 1 comes out as 1.
		return Math.max(min, Math.min(max, q));
	}

	/**
	 * Chooses one row of actions, at random with probability epsilon, else the best. With
	 * learn, the pair chosen on the previous call is first given the reward.
	 */
	public final int selectAction(final double[] state, final double[][] actions,
			final boolean learn, final double reward) {
		final double[] stateActivations = activate(stateBases, state);
		final double[][] f = new double[actions.length][];
		final double[] q = new double[actions.length];
		int best = 0;
		for (int i = 0; i < actions.length; i++) {
			f[i] = features(stateActivations, actions[i]);
			q[i] = value(f[i]);
			// Strict greater-than keeps the lowest index on ties.
			if (q[i] > q[best]) {
				best = i;
			}
		}

		if (learn && lastFeatures != null) {
			// The last pair's Q is recomputed from the current weights instead of taken from
			// lastQValue, which is one update old; q[best] was scored before this update.
			final double delta = reward + gamma * q[best] - value(lastFeatures);
			final double rate = learningRate.getRate();
			for (int i = 0; i < weights.length; i++) {
				// Traces decay by gamma * lambda and accumulate the features of the last pair.
				traces[i] = gamma * lambda * traces[i] + lastFeatures[i];
				weights[i] += rate * delta * traces[i];
			}
		}

		int choice = best;
		if (random.nextDouble() < epsilon) {
			choice = random.nextInt(actions.length);
			// an exploring move cuts the chain of credit
			Arrays.fill(traces, 0.0);
		}
		lastFeatures = f[choice];
		// Both were computed before this call's weight change.
		lastQValue = q[choice];
		return choice;
	}

	/** Forgets the last pair, so the next episode's first choice learns nothing from it. */
	public final void endEpisode() {
		lastFeatures = null;
		Arrays.fill(traces, 0.0);
	}

	public final double[] getWeights() {
		// Returns a copy, so changing it leaves the learner untouched.
		return weights.clone();
	}

	public final boolean setWeights(final double[] newWeights) {
		// A wrong length changes nothing and returns false.
		if (newWeights.length != weights.length) {
			return false;
		}
		System.arraycopy(newWeights, 0, weights, 0, weights.length);
		return true;
	}

	public final double getEpsilon() {
		return epsilon;
	}

	public final void setEpsilon(final double epsilon) {
		this.epsilon = epsilon;
	}

	public final double getLastQValue() {
		return lastQValue;
	}
}
