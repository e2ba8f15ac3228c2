package ixbenor;

import java.awt.geom.Point2D;

/**
 * Simple 2D point/vector class, also has some methods for angle
 * operations.
 */
public final class Vector2D extends Point2D.Double {
	// constructors
	public Vector2D() {
		super();
	}
	public Vector2D(final double x, final double y) {
		super(x, y);
	}

	/**
	 * Factory to convert from polar to cartesian co-ordinates.
	 *
	 * Angle is from vertical axis, increasing clockwise
	 *
	 */
	static public Vector2D fromPolarDegrees(double r, double thetaDegrees) {
        // Degrees go through the radians version, so both share the same negative-radius handling.
        return Vector2D.fromPolarRadians(r, Math.toRadians(thetaDegrees));
	}
	/**
	 * Angle 0 points along +y and 90 along +x, hence sin for x and cos for y: r=10 at 90 degrees
	 * gives (10, 0).
	 */
	static public Vector2D fromPolarRadians(double r, double thetaRadians) {
		Vector2D ret = new Vector2D();
		// take care of negative radius
		if (r < 0.0) {
			// A negative radius flips to the opposite direction: r=-5 at 0 gives (0, -5).
			r = -r;
			thetaRadians += Math.PI;
		}
		// convert angle/radius to offset
		ret.x = r * Math.sin(thetaRadians);
		ret.y = r * Math.cos(thetaRadians);
		return ret;
	}

	// generic utilities for angles
    static public double normalizeDegrees(final double angle){
		// Adding 720 keeps Java's % non-negative for angles down to -720, so -30 gives 330.
		// Anything below -720 still comes out negative.
		return (angle + 720.0) % 360.0;
	}
	static public double normalizeRadians(final double angle){
        return (angle + Math.PI * 4) % (Math.PI * 2);
    }
    static public double normalizeRelativeDegrees(final double angle){
		final double norm = normalizeDegrees(angle);
		// Maps to [-180, 180), so 270 becomes -90.
		return (norm < 180.0) ? norm : norm - 360.0;
	}
	static public double normalizeRelativeRadians(final double angle){
		final double norm = normalizeRadians(angle);
        return (norm < Math.PI) ? norm : norm - (Math.PI * 2);
    }

	// modifier functions
	public final void setXY(final double x, final double y) {
		this.x = x;
		this.y = y;
	}
	public final void copyFrom(final Vector2D src) {
		x = src.getX();
		y = src.getY();
	}
	public final void add(final Vector2D src) {
		x += src.getX();
		y += src.getY();
	}

	// angle calculation functions
	public final double bearingDegreesFrom(final Vector2D origin){
		final double originX = origin.getX();
		final double originY = origin.getY();
		// Bearing from origin to this point, in degrees within (-180, 180], clockwise from +y like
		// fromPolarDegrees.
		return Math.toDegrees(Math.atan2(x - originX, y - originY));
    }
    public final double bearingDegrees(){
		return Math.toDegrees(Math.atan2(x, y));
    }
    public final double bearingRadiansFrom(final Vector2D origin){
		return Math.atan2(x - origin.getX(), y - origin.getY());
	}
}
