/*
 * Computes a node's output on demand by pulling its inputs' outputs recursively, caching the
 * result, and sums error contributions for training. The flags outputReady and errorPending are
 * only ever set here, so until the owner clears them a node keeps returning its old output and
 * keeps adding to its old error sum.
 */
package ixbenor;

/**
 * One node of a NeuralNetwork. An input node (no inputs) holds a value; any other node
 * passes the weighted sum of its inputs plus a bias through the bipolar sigmoid.
 * The network reads and writes the fields directly while training.
 */
public final class Neuron {
	Neuron[] inputs = null;
	int inputCount = 0;
	/** one weight per input, the last for the bias */
	double[] weights = null;
	/** last change of each weight, for momentum */
	double[] deltas = null;
	double value = 0.0;
	double output = 0.0;
	boolean outputReady = false;
	double error = 0.0;
	boolean errorPending = false;
	double gradient = 0.0;
	double learningRate = 0.0;
	double momentum = 0.0;
	double weightDecay = 0.0;

	public Neuron(final Neuron[] inputs, final double learningRate, final double momentum,
			final double weightDecay) {
		this.inputs = inputs;
		this.inputCount = (inputs == null) ? 0 : inputs.length;
		this.weights = new double[inputCount + 1];
		this.deltas = new double[inputCount + 1];
		this.learningRate = learningRate;
		this.momentum = momentum;
		this.weightDecay = weightDecay;
	}

	public final double getOutput() {
		if (inputCount == 0) {
			return value;
		}
		if (!outputReady) {
			// The sum starts from the bias weight, which sits in the slot after the input weights.
			double sum = weights[inputCount];
			for (int i = 0; i < inputCount; i++) {
				sum += weights[i] * inputs[i].getOutput();
			}
			// Maps the sum into (-1, 1): a sum of 0 gives 2 / 2 - 1 = 0.
			output = 2.0 / (1.0 + Math.exp(-sum)) - 1.0;
			outputReady = true;
		}
		return output;
	}

	/** The first error after the node has propagated starts a new sum. */
	public final void addError(final double delta) {
		if (!errorPending) {
			error = 0.0;
			errorPending = true;
		}
		error += delta;
	}
}
