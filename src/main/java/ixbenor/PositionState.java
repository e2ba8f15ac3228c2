package ixbenor;

/**
 * Stores the state properties (location, velocity, and speed) of a robot
 * at a particular time step.
 * 
 */

public final class PositionState {
	/**
	 * Robot position.
	 */
	public Vector2D position = new Vector2D(0, 0);
	/**
	 * Robot velocity vector.
	 */
	public Vector2D velocity = new Vector2D(0, 0);
	/**
	 * Robot heading in degrees.
	 */
	public double heading = 0.0;
	/**
	 * Robot speed.
	 */
	public double speed = 0.0;

	/**
	 * Creates a new robot state object.
	 * @param owner Owning targeting object.
	 * @param position Position object.
	 * @param velocity Velocity vector.
	 * @param heading Heading in degrees.
	 * @param speed Speed.
	 */
	public PositionState(PredictiveTargeting owner, Vector2D position, Vector2D velocity,
			double heading, double speed) {
		// owner is not stored; only the four values are kept.
		this.position.copyFrom(position);
		this.velocity.copyFrom(velocity);
		this.heading = heading;
		this.speed = speed;
	}
}
