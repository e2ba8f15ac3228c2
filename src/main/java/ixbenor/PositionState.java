package ixbenor;

/**
 * Stores the state properties (location, location kept inside the field, velocity and heading) of a robot
 * at a particular time step.
 * 
 */

public final class PositionState {
	/**
	 * Robot position.
	 */
	public Vector2D position = new Vector2D(0, 0);
	/**
	 * Robot position kept inside the field.
	 */
	public Vector2D clampedPosition = new Vector2D(0, 0);
	/**
	 * Robot heading in degrees.
	 */
	public double heading = 0.0;
	/**
	 * Robot velocity.
	 */
	public double velocity = 0.0;

	/**
	 * Creates a new robot state object.
	 * @param owner Owning targeting object.
	 * @param position Position object.
	 * @param clampedPosition Position kept inside the field.
	 * @param velocity Velocity.
	 * @param heading Heading in degrees.
	 */
	public PositionState(PredictiveTargeting owner, Vector2D position, Vector2D clampedPosition,
			double velocity, double heading) {
		// owner is not stored; only the four values are kept.
		this.position.copyFrom(position);
		this.clampedPosition.copyFrom(clampedPosition);
		this.velocity = velocity;
		this.heading = heading;
	}
}
