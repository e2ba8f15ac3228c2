/*
 * Static Robocode rule formulas: robot box diagonals, bullet damage and speed for fire power
 * clamped to 0.1..3, a velocity clamp to ±8, and a speed-dependent turn limit.
 */
package ixbenor;

public final class Physics {

	// diagonal sizes of a robot's bounding box
	public static final double robotHalfDiagonal =
		Math.sqrt(2.0 * (18.0 * 18.0));
	public static final double robotDiagonal = 2.0 * robotHalfDiagonal;

	// Utilities
	public static final double bulletDamage(double firePower) {
		firePower = Math.min(Math.max(firePower, 0.1),
							 3.0);
		// Power 3 gives 12 + 4 = 16 damage, and power 1 gives 4.
		return (4.0 * firePower) + (2.0 * Math.max(firePower - 1.0, 0.0));
	}
	public static final double bulletSpeed(double firePower) {
		firePower = Math.min(Math.max(firePower, 0.1),
							 3.0);
		return 20.0 - 3.0 * firePower;
	}
	public static final double clampVelocity(double velocity) {
		return Math.min(Math.max(velocity, -8.0),
						8.0);
	}
	public static final double maxTurnRate(final double velocity) {
		// At speed 8 this allows 4 degrees per tick; standing still allows 10.
		return 10.0 - 0.75 * Math.abs(velocity);
	}
	public static final double limitToMaxTurn(double turnRate, final double velocity) {
		final double maxTurn = Physics.maxTurnRate(velocity);
		return Math.min(Math.max(turnRate, maxTurn * -1.0), maxTurn);
	}
}
