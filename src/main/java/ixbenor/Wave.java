package ixbenor;

import robocode.Condition;

/**
 * Represents a custom condition based on the predicted bullet
 * wave of one of the robot's guns. Used to track where an enemy
 * is as the bullet travels and to mark the physical hit point
 * in order to record the hit/miss data for later analysis.
 */
public final class Wave extends Condition {
	private ModularRobot	robot			= null;
	private RobotState		robotState		= null;
	private Logger			logger			= null;

	// identifiers and stationary wave info
	private String	name = null;
	private Vector2D origin =  new Vector2D();
	private Vector2D targetPos = new Vector2D();
	private double	absBearing = 0.0;
	private double	bulletSpeed = 0.0;

	// course time data
	private long	startTime	= 0;
	private long	ticksElapsed	= 0;
	private long	maxTicks	= 0;

	// outcome flags
	private boolean hit = false;
	private boolean expired = false;
	
	/**
	 * The public constructor supplies the origin from the target's position and the end point from
	 * this robot's own position.
	 */
	private Wave(	final ModularRobot bot, final String target,
					final Vector2D start, final Vector2D targetPosition,
					final double bearing, final double speed
					) {
		robot = bot;
		robotState = ModularRobot.state;
		logger = robot.logger;
		name = target;
		origin.copyFrom(start);
		targetPos.copyFrom(targetPosition);
		absBearing = bearing;
		bulletSpeed = speed;

		// save time for hit prediction, assume bullet moves on next tick
		ticksElapsed = 1;
		// With ticksElapsed at 1, startTime is one tick before the last update, so the bullet
		// counts as having moved once already.
		startTime = robotState.lastUpdateTime - ticksElapsed;
		// set an expiry for removing those that didn't hit
		maxTicks = (long) ((robotState.fieldWidth + robotState.fieldHeight) / bulletSpeed);

		// Expiry example: an 800x600 field at speed 11 gives 127 ticks. Registering as a custom
		// event has test() polled each tick until it is removed.
		robot.addCustomEvent(this);
	}
	
	public Wave(final ModularRobot bot, final EnemyTracker target,
						final double firePower) {
		this(bot, target.getName(), target.getPosition(),
				ModularRobot.state.position,
				ModularRobot.state.movingHeading,
				Physics.bulletSpeed(firePower));
	}

	public final String getName(){
		return name;
	}
	public final Vector2D getOrigin(){
		return origin;
	}
	public final Vector2D getTargetPos(){
		return targetPos;
	}
	public final double getAbsBearing(){
		return absBearing;
	}
	public final double getBulletSpeed(){
		return bulletSpeed;
	}

	public final long getTicksElapsed(){
		return ticksElapsed;
	}
	public final long ticksUntilHit(final Vector2D pos) {
		// Also refreshes ticksElapsed. The result is whole ticks to cover the distance minus ticks
		// already flown, so it drops below 1 as the wave reaches pos.
		ticksElapsed = robotState.lastUpdateTime - startTime;
		return ((long) (origin.distance(pos) / bulletSpeed) - ticksElapsed);
	}

	public final boolean test() {
		// update to start of next tick
		robotState.update();
		ticksElapsed = robotState.lastUpdateTime - startTime;
		if (logger.isDebugEnabled(2)) {
			logger.addPaintPoint(origin, bulletSpeed * ticksElapsed, 0);
		}

		// check for intersection
		if (ticksUntilHit(robotState.position) < 1) {
			hit = true;
		} else if (ticksElapsed > maxTicks) {
			expired = true;
		}

		if (hit || expired) {
			// Removing the condition stops further polling once the wave has hit or expired.
			robot.removeCustomEvent(this);
		}
		return hit;
	}
}
