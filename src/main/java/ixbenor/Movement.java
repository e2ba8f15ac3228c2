package ixbenor;

/**
 * Default movement implementation: drives toward a destination point.
 */
public class Movement extends RobotComponent implements RobotEventListener {
	Vector2D destination = null;

	public Movement(final ModularRobot bot) {
		super(bot);
	}
	@Override
	public void act(final EnemyTracker target) {

		// if we have a destination, get our butt moving!
		if (destination != null) {
			if (logger.isDebugEnabled(2)) {
				logger.addPaintPoint(destination, Physics.robotHalfDiagonal, 1);
			}		

			// head to it: calc turn to it and then adjust for
			// moving forward/backward
			// In NoMove mode nothing is set and the gun gets no turn report.
			if (ModularRobot.getMode() == MovementMode.NoMove) {
				return;
			}
//
// keep the turn within -90..+90 and drive backward
// when the destination is behind us

			double distance = destination.distance(state.position);
			// Bearing from our position to the destination.
			double angle = destination.bearingDegreesFrom(state.position);
			double turn = Vector2D.normalizeRelativeDegrees(angle - state.heading);
			// Signed drive distance, where a negative value means driving backward.
			double driveDistance = distance;

			// optimize turn direction
			if (turn > 90.0) {
				// A turn beyond 90 degrees becomes the opposite turn in reverse, keeping it within
				// [-90, 90]: 150 becomes -30.
				turn -= 180.0;
				driveDistance = -driveDistance;
			} else if (turn < -90.0) {
				turn += 180.0;
				driveDistance = -driveDistance;
			}
			
			// near the walls, limit the distance to what fits before the wall
			if (!state.isInField(state.position, Physics.robotHalfDiagonal + 115.0)) {
				// Heading after this tick's speed-limited turn, flipped 180 when reversing, so the
				// wall distance is taken along the direction of travel.
				final double heading =
						Vector2D.normalizeRelativeDegrees(state.heading
						+ Physics.limitToMaxTurn(turn, state.speed)
						+ ((driveDistance < 0.0) ? 180.0 : 0.0));

				// Caps the drive so the robot stops about a half diagonal short of the wall.
				distance = Math.min(distance, state.distanceToWall(heading));
				if (driveDistance < 0.0) {
					driveDistance = -distance;
				} else {
					driveDistance = distance;
				}
			}
			
			// set movement and turning intent
		robot.setAhead(driveDistance);
		robot.setTurnRight(turn);	
			
			if (logger.isDebugEnabled(2)) {
				// set relative heading to where we end up
				Vector2D futurePos = Vector2D.fromPolarDegrees(driveDistance,
								Vector2D.normalizeDegrees(state.heading + turn) );
				futurePos.add(state.position);
				logger.addPaintPoint(futurePos, Physics.robotHalfDiagonal / 2.0, 1);
			}
			

			// report the turn to the gun
			ModularRobot.gunner.adjustGun(turn);
		}
	}
}
