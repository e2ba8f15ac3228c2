package ixbenor;

import robocode.Condition;

/**
 * Represents a custom condition based on the predicted bullet
 * wave of one of the robot's guns. Used to track where an enemy
 * is as the bullet travels and to mark the physical hit point.
 */
public class WaveCondition extends Condition {
	private ModularRobot robot = null;
	private RobotState state = null;
	private Logger logger = null;

	// identifiers and wave info
	private EnemyTracker target = null;
	private Vector2D origin = null;

	// time data
	private long	startTime	= 0;
	private long	ticksElapsed	= 0;

	// hit test result
	private boolean hit = false;
	private boolean expired = false;

	/**
	 * target must be set before the name is asked for.
	 */
	public String getName(){
		return target.getName();
	}
	/**
	 * Returns true once the wave counts as reaching the target. A hit or an expiry removes the
	 * condition, so it is not polled again.
	 */
	public boolean test() {
		// update to start of next tick
		state.update();
		startTime = state.lastUpdateTime;
		if (logger.isDebugEnabled(3)) {
//TODO WRONG WAVE SPEED!
			logger.addPaintPoint(origin, 0.0 * startTime, 0);
		}

		startTime = state.lastUpdateTime;
		// check for intersection
		ticksElapsed = (long) (origin.distance(target.getPosition()) / 0.0) - startTime;
		if (ticksElapsed < 1) {
			hit = true;
		} else if (startTime > 120) {
			expired = true;
		}

		// After removal this condition is not tested again.
		if (hit || expired) {
			robot.removeCustomEvent(this);
		}
		return hit;
	}
}
