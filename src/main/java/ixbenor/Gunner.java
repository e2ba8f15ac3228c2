package ixbenor;

import robocode.Bullet;

/**
 * Base class for gun components: aims at a target and fires
 * when the gun is ready and pointing close enough.
 */
public class Gunner {
	private ModularRobot robot = null;
	protected RobotState state = null;
	protected Logger logger = null;
	private Vector2D aimPoint = null;

	public Gunner(final ModularRobot bot) {
		setRobot(bot);
	}
	
	public final void setRobot(final ModularRobot bot) {
		robot = bot;
		state = ModularRobot.state;
		logger = robot.logger;
	}
	
	public void aimAndFire(final EnemyTracker targetTracker, final double firePower){
		// With no target nothing is aimed or fired.
		if (targetTracker == null) {
			logger.logAtLevel(9, "No enemy target yet!");
			return;
		}
		
		// predict where we should aim
		aimPoint = predictAim(targetTracker, firePower);

		// turn the gun toward estimated turn position
		final double turn = Vector2D.normalizeRelativeDegrees(
			aimPoint.bearingDegreesFrom(state.position)
				- state.gunHeading);
		
		if (logger.isDebugEnabled(2)) {
			logger.addPaintPoint(aimPoint, Physics.robotHalfDiagonal, 0);
		}
		if (logger.isDebugEnabled(5)) {
			logger.log("Gunnery: Aiming at " +
				aimPoint.bearingDegreesFrom(state.position) +
				", gun heading=" + state.gunHeading +
				", aim adjust=" + turn +
				", ticks=" + Math.round(aimPoint.distance(state.position) / Physics.bulletSpeed(firePower)));
		}

		// always set the turn
		robot.setTurnGunRight(turn);

		// skip firing when firing is disabled
		if (ModularRobot.getMode() == MovementMode.NoFire) {
			return;
		}
						
		// fire only if the gun is cool and we have energy
		if (state.gunHeat < 0.0001 && state.energy > 0.0001) {
			// The margin shrinks with distance. The half diagonal over 1.5 at 200 away gives about
			// 4.9 degrees.
			final double dist = targetTracker.getDistance();
			
			// set margin based on distance
			final double margin = Math.toDegrees(
				Math.atan(Physics.robotHalfDiagonal / 1.5 / dist));

			if (logger.isDebugEnabled(3)) {
				logger.log("Gunnery: tolerance = " + margin);
			}

			// only fire if the gun already points within the margin
			if (Math.abs(turn) < Math.abs(margin)) {
				// Fires only when the remaining gun turn is inside the margin. The wave records
				// our position and the aim point at firing.
				final Bullet b = robot.setFireBullet(firePower);
				// Announces the new wave to listeners of event type 21.
				robot.fireEvent(21,
						new BulletWave(b, targetTracker, state.position, aimPoint));
				logger.logAtLevel(3, "Fire in the hole!");
			}
		}
	}

	// override this to implement your own targeting system
	public Vector2D predictAim(final EnemyTracker target, final double firePower) {
		// The default aims at the current position with no lead.
		return target.getPosition();
	}

	public final void adjustGun(final double angle) {
		// limit the turn to what the robot can turn this tick
		final double maxRate = Physics.maxTurnRate(state.velocity);
		// The body turn is limited by speed: at velocity 8 it is 4 degrees. The gun turn is then
		// kept within [-20, 20].
		final double turnDelta = Math.max(maxRate * -1.0, Math.min(maxRate, angle));
		final double desiredGunTurn = Math.max(-20.0, Math.min(20.0,
					robot.getGunTurnRemaining() - turnDelta));
		robot.setTurnGunRight(desiredGunTurn);
		// take the combined turn off the pending radar turn
		final Context context = ModularRobot.context;
		final double totalTurn = desiredGunTurn + turnDelta;
		final double radarTurnRemaining = context.robot.getRadarTurnRemaining();
		// A radar turn of Double.MAX_VALUE or more is left alone. Otherwise the combined gun and
		// body turn is taken off it.
		if (radarTurnRemaining < Double.MAX_VALUE) {
			context.robot.setTurnRadarRight(radarTurnRemaining - totalTurn);
		}
	}

}
