/*
 * Drives the learners with fixed states and rewards and checks where they settle. It also runs
 * QLearningMovement over three fake rounds that share the static data store, and trains small
 * networks on fixed inputs and on a repeating sequence.
 */
package ixbenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import robocode.DeathEvent;

/** QLearner and QLearningMovement's learning, NeuralNetwork and SequenceNetwork. */
public class LearningTest {
	private static final double[][] TWO_ACTIONS = { { -1.0 }, { 1.0 } };

	private static QLearner learner(final double epsilon) {
		// One Gaussian basis each for state and action, rate 0.2, epsilon as given, gamma 0.5,
		// lambda 0.5, and Q held within [-1, 1].
		return new QLearner(new LearningRate(0.2),
				new GaussianBasis[] { new GaussianBasis(3, 0, 1) },
				new GaussianBasis[] { new GaussianBasis(3, -1, 1) },
				epsilon, 0.5, 0.5, 1.0, -1.0);
	}

	@Test
	public void qLearnerComesToChooseTheRewardedAction() {
		// Epsilon 1 makes every choice random, so both actions keep being tried and rewarded.
		final QLearner q = learner(1.0);
		final double[] state = { 0.5 };
		int last = q.selectAction(state, TWO_ACTIONS, true, 0.0);
		for (int i = 0; i < 200; i++) {
			// The reward goes to the previous choice: 0.1 after action 1, -0.1 after action 0.
			last = q.selectAction(state, TWO_ACTIONS, true, last == 1 ? 0.1 : -0.1);
		}
		q.setEpsilon(0.0);
		// With epsilon 0 the choice is the greedy one, which must be action 1.
		assertEquals(1, q.selectAction(state, TWO_ACTIONS, false, 0.0));
	}

	@Test
	public void qLearnerSettlesOnTheDiscountedRewardEvenWithALargeStep() {
		// rate times the features' squared length is about 1.5: an error measured against a Q
		// one update old grows there, while the current Q lets it shrink to 1 / (1 - 0.5)
		final QLearner q = new QLearner(new LearningRate(1.5),
				new GaussianBasis[] { new GaussianBasis(2, 0, 1) },
				new GaussianBasis[] { new GaussianBasis(2, 0, 1) }, 0.0, 0.5, 0.0, 10.0, -10.0);
		final double[] state = { 0.0 };
		final double[][] oneAction = { { 0.0 } };
		for (int i = 0; i < 100; i++) {
			// One action and reward 1 each time: Q settles where Q = 1 + 0.5 Q, that is at 2.
			q.selectAction(state, oneAction, true, 1.0);
		}
		assertEquals(2.0, q.getLastQValue(), 1e-6);
	}

	@Test
	public void qLearnerChangesNoWeightWithoutLearningAndRefusesWrongLengths() {
		final QLearner q = learner(0.5);
		final double[] state = { 0.2 };
		for (int i = 0; i < 20; i++) {
			q.selectAction(state, TWO_ACTIONS, true, 0.5);
		}
		final double[] weights = q.getWeights();
		for (int i = 0; i < 20; i++) {
			// learn is false, so these rewards change nothing.
			q.selectAction(state, TWO_ACTIONS, false, 0.5);
		}
		assertArrayEquals(weights, q.getWeights(), 0.0);
		assertFalse(q.setWeights(new double[weights.length + 1]));
		assertArrayEquals(weights, q.getWeights(), 0.0);
	}

	@Test
	public void movementSavesItsLearningAndEachRateFallsByItsOwnDecayToItsOwnFloor() {
		// The store is static, so values left by other tests would otherwise be loaded.
		ModularRobot.dataStore.clear();
		// epsilon 0.5 falls by 0.2 to 0.1, the rate 0.3 by 0.1 to 0.25
		double[] rates = null;
		for (int round = 0; round < 3; round++) {
			final FakePeer peer = new FakePeer();
			final ModularRobot robot = peer.robot(0);
			ModularRobot.gunner = new Gunner(robot);
			final QLearningMovement movement = new QLearningMovement(robot, true,
					0.5, 0.9, 0.8, 0.3, 0.1, 0.25, 0.2, 0.1);
			movement.act(null);
			// After the id 8 death event, the store must hold both the rates and the Q weights.
			robot.fireEvent(8, new DeathEvent());
			// Holds epsilon, then the rate, as the final assertion compares.
			rates = (double[]) ModularRobot.loadData("MovementRL", "learning");
			assertTrue(ModularRobot.loadData("MovementRL", "Qweights") instanceof double[]);
		}
		assertArrayEquals(new double[] { 0.1, 0.25 }, rates, 1e-9);
	}

	@Test
	public void movementWithNoEnergyLeftStaysPut() {
		final FakePeer peer = new FakePeer();
		peer.values.put("getEnergy", 0.0);
		final ModularRobot robot = peer.robot(0);
		ModularRobot.gunner = new Gunner(robot);
		new QLearningMovement(robot, true, 0.5, 0.9, 0.8, 0.3, 0.1, 0.25, 0.2, 0.1).act(null);
		assertEquals(0.0, (Double) peer.last("setMove")[0], 1e-9);
	}

	@Test
	public void trainingMovesTheOutputTowardsItsTarget() {
		final NeuralNetwork net = new NeuralNetwork(new int[] { 2, 4, 1 }, 0.2, 0.5, 0.0);
		net.setInputs(new double[] { 0.5, -0.5 });
		final double before = Math.abs(0.8 - net.getOutputs()[0]);
		for (int i = 0; i < 20; i++) {
			// train gets only the target, so it works on the inputs set above.
			net.train(new double[] { 0.8 });
		}
		assertTrue(Math.abs(0.8 - net.getOutputs()[0]) < before / 2.0);
	}

	@Test
	public void sequenceNetworkPredictsARepeatingSequence() {
		final double[][] cycle = { { 0.5, 0.0 }, { 0.0, 0.5 }, { -0.5, 0.0 }, { 0.0, -0.5 } };
		final SequenceNetwork net = new SequenceNetwork(2, 20, 15, 0.3, 0.1, 0.0, 0.001);
		for (int i = 0; i < 2000; i++) {
			// 2000 samples make 500 full cycles.
			net.addSample(cycle[i % 4], true);
		}
		// The last sample was cycle[3], so the next one is cycle[0].
		final double[] next = net.predict(1);
		assertEquals(cycle[0][0], next[0], 0.1);
		assertEquals(cycle[0][1], next[1], 0.1);
	}
}
