package ixbenor;

import java.util.ArrayList;

import robocode.Event;
import robocode.ScannedRobotEvent;

/**
 *	Target prediction using a sequence neural network as
 *	the core decision making mechanism.
 */
public final class PredictiveTargeting extends EnemyTracker
								implements RobotEventListener {
	private SequenceNetwork net = null;
	private ArrayList predictions = null;
	
	public PredictiveTargeting(final ScannedRobotEvent event, final ModularRobot bot){
		super(event, bot);

		// Each sample has two inputs: heading change and velocity change per tick.
		final int featureCount = 2; // dh, dv
		final int historyLength = 20;
		final int neuronsPerLayer = 15;
		final double learnRate = 0.3;
		final double momentum = 0.1;
		final double weightDecay = 0.0;
		final double errorThreshold = 0.001;

		net = new SequenceNetwork(featureCount, historyLength, neuronsPerLayer,
				learnRate, momentum, weightDecay, errorThreshold);

		// load from persistent store as doubles
		final double[][] weights = (double[][]) ModularRobot.loadData("TargetPredictor" + name, "weights");
		// Weights are stored per enemy name. Without them the network is used as constructed.
		if (weights != null){
			if (!net.setWeights(weights)){
				debugger.logAtLevel(1, "Error setting weights!");
			}
		} else {
			debugger.logAtLevel(2, "No weights to set for " + name);
		}
		
		// create some space for the prediction array
		predictions = new ArrayList(40);
	}
	
	@Override
	public final void onEvent(final int type, final Event event){
		super.onEvent(type, event);

		switch(type) {
		// Event types 8 and 9 reset the network.
		case	8:
		case	9:
			net.reset();
			break;
		default:
			break;
		}
	}
	
	@Override
	public final boolean update(){
		// Only on a fresh scan, the change since the last scan is spread evenly over waveTicks
		// samples. For example, a 30 degree turn over 3 ticks feeds three samples of 10.
		if (ticksSinceScan == 0) {
			// generate a sequence of normalized recent data samples for the neural net to learn
			final double firstDH = headingChange / waveTicks;
			final double firstDV = velocityChange / waveTicks;
			for (long tick = waveTicks; tick > 0; tick--) {
				// log inputs
				if (debugger.isDebugEnabled(4)) {
					debugger.log("Target:" + name + " - New NN data, dh=" + firstDH + " dv=" + firstDV);
				}
				// Inputs are scaled into [-1, 1] by 12 for heading and 2.4 for velocity, so 6
				// degrees becomes 0.5.
				final double inputs[] = { Math.max(Math.min(1.0, firstDH / 12.0), -1.0),
										Math.max(Math.min(1.0, firstDV / 2.4), -1.0) };
				// Only the last sample of each batch is flagged.
				net.addSample(inputs, tick == 1);
			}
		}
		// Cached predictions are dropped on every update because they start from the latest state.
		predictions.clear();
		
		return super.update();
	}

	@Override
	public final Vector2D predictNextPosition() {
		return predictPosition(1);
	}
	@Override
	public final Vector2D predictPosition(final long waveTicks){
		// A path of no steps from the last scan (index 0 below) is the scanned position itself.
		if (waveTicks < 1 || ticksSinceScan < 0 || waveTicks + ticksSinceScan < 2){
			return lastPosition;
		}
		// The index counts ticks from the last scan, so different wave lengths aimed at the same
		// moment share cached steps.
		final int index = (int) (waveTicks + ticksSinceScan - 1);
		if (index < predictions.size()) {
			return ((PositionState) predictions.get(index - 1)).clampedPosition;
		} else {
			Vector2D currPos = lastPosition;
			double currHeading = lastHeading;
			double currVelocity = lastVelocity;
			
			// Continues the cached path from its last step instead of recomputing it.
			if (predictions.size() > 0) {
				// find the most recent prediction and start from there
				final PositionState ps = (PositionState) predictions.get(predictions.size() - 1);
				currPos = ps.position;
				currVelocity = ps.velocity;
				currHeading = ps.heading;
			}
			final Vector2D ret = new Vector2D(currPos.getX(), currPos.getY());

			// build up predictions to target
			for (int i = predictions.size() + 1; i <= index; i++) {
				final double[] outputs = net.predict(i);
				// Outputs are scaled back. The velocity change is times 2, rounded, and kept
				// within [-8, 8]. The heading change is times 12 degrees, limited by the turn rate
				// at the new speed.
				currVelocity = Physics.clampVelocity(currVelocity + Math.rint((outputs[1]) * 2.0));
				currHeading = Vector2D.normalizeRelativeDegrees(currHeading
										+ Physics.limitToMaxTurn((outputs[0]) * 12.0,
										currVelocity));
				ret.add(Vector2D.fromPolarDegrees(currVelocity, currHeading));
				
				// debug log
				if (debugger.isDebugEnabled(2)) {
					debugger.addPaintPoint(ret,
							Physics.robotHalfDiagonal / 2.0,
							i < (index - ticksSinceScan) ? 2 : 1);
				}
	
				// store the predictions so we don't have to repeat them
				predictions.add(new PositionState(this, ret,
						robotState.clampToField(ret, Physics.robotHalfDiagonal),
						currVelocity, currHeading));
			}
			// The returned point is kept a half diagonal inside the walls, while the unclamped
			// point carries the chain forward.
			final Vector2D goal = robotState.clampToField(ret, Physics.robotHalfDiagonal);
			if (debugger.isDebugEnabled(9)) {
				debugger.log("Target:" + name + " - Predicted(" + waveTicks + "), h=" + currHeading + " v=" + currVelocity);
			}
			return goal;
		}
	}
}
