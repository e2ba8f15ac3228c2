package ixbenor;

/**
 * Store the robot's state info such as position, velocity, etc.,
 * updating multiple properties in one method call at most once per tick.
 */
public final class RobotState {
	//TODO move as many of these as possible to EnemyTracker
	ModularRobot robot = null;
	Vector2D position = new Vector2D(0.0, 0.0);
	double heading = 0.0;
	double gunHeading = 0.0;
	double	radarHeading	= 0.0;
	double gunHeat = 0.0;
	double	energy			= 0.0;
	double	velocity		= 0.0;
	private double	lastMovingVelocity	= 0.0;
	double	speed			= 0.0;
	double	movingHeading	= 0.0;
	long	lastUpdateTime	= -1;
	int		others		= 0;
	int		maxOthers	= 0;
	double	fieldWidth	= 0.0;
	double	fieldHeight	= 0.0;
	boolean			fresh		= true;	// set on each update

	public RobotState(final ModularRobot bot){
		robot = bot;
	}

	/**
	 * Reads every property at most once per game time, so repeated calls in one tick do nothing.
	 * The initial -1 forces the first read.
	 */
	public final void update() {
		final long currTime = robot.getTime();
		if (lastUpdateTime < 0 || lastUpdateTime != currTime) {
			position.setXY(robot.getX(), robot.getY());
			heading = robot.getHeading();
			gunHeading = robot.getGunHeading();
			radarHeading = robot.getRadarHeading();
			gunHeat = robot.getGunHeat();
			energy = robot.getEnergy();
			velocity = robot.getVelocity();
			speed = Math.abs(velocity);
			// Keeps the last non-zero velocity so a stopped robot still has a direction of travel.
			lastMovingVelocity = (speed > 0.001)
					? velocity : lastMovingVelocity;
			// When backing up, the robot moves opposite its heading: heading 30 in reverse gives
			// 210.
			movingHeading = (lastMovingVelocity < 0.0) ?
					Vector2D.normalizeDegrees(heading - 180.0) : heading;
			others = robot.getOthers();
			// maxOthers only grows, keeping the highest opponent count seen.
			maxOthers = (others > maxOthers) ? others : maxOthers;
			fieldWidth = robot.getBattleFieldWidth();
			fieldHeight = robot.getBattleFieldHeight();
			lastUpdateTime = currTime;
			fresh = true;
		}
	}
	// check if position is inside field a specified margin from the walls
	public final boolean isInField(final Vector2D pos, final double margin){
		// Bounds are strict, so a point exactly on the margin counts as outside.
		if (pos.getX() > margin && pos.getX() < (fieldWidth - margin) &&
			pos.getY() > margin && pos.getY() < (fieldHeight - margin)) {
			return true;
		}
		return false;
	}
	// return a new Vector2D with the point forced to be within a specified
	// margin from the walls
	public final Vector2D clampToField(final Vector2D pos, final double margin){
		// Clamps each axis to [margin, size - margin]: with margin 20 on an 800 wide field, x=900
		// becomes 780.
		final double X = Math.max(Math.min(pos.getX(), fieldWidth - margin), margin);
		final double Y = Math.max(Math.min(pos.getY(), fieldHeight - margin), margin);
		return new Vector2D(X, Y);
	}

	// distance from the current position to the wall along the given
	// heading (degrees), keeping a robot half diagonal away from it
	public final double distanceToWall(double testAngle) {
		final Vector2D srcPos = position;
		double dist = 0.0;
		
		// normalize to radians in [0, 2*PI)
		testAngle = Vector2D.normalizeRadians(Math.toRadians(testAngle));
		// Each quadrant checks the two walls the heading can reach and takes the nearer one.
		// Dividing by the cosine turns the straight gap into a distance along the heading.
		if (!(testAngle >= 0.0 && testAngle < Math.PI / 2.0)) {
			if (testAngle >= Math.PI / 2.0 && testAngle < Math.PI) {
				dist = Math.min(
						(srcPos.getY() - Physics.robotHalfDiagonal) /
							Math.cos(testAngle - Math.PI),
						(fieldWidth - srcPos.getX() - Physics.robotHalfDiagonal) /
							Math.cos(testAngle - Math.PI / 2.0));
			} else if (testAngle >= Math.PI && testAngle < 3.0 * Math.PI / 2.0) {
				dist = Math.min(
						(srcPos.getY() - Physics.robotHalfDiagonal) /
							Math.cos(testAngle - Math.PI),
						(srcPos.getX() - Physics.robotHalfDiagonal) /
							Math.cos(testAngle - 3.0 * Math.PI / 2.0));
			} else {
				dist = Math.min(
						(fieldHeight - srcPos.getY() - Physics.robotHalfDiagonal) /
							Math.cos(testAngle),
						(srcPos.getX() - Physics.robotHalfDiagonal) /
							Math.cos(testAngle - 3.0 * Math.PI / 2.0));
			}
		} else {
			// For [0, 90) the top and right walls apply: heading 0 at y=100 in a 600 high field
			// gives 600-100-25.5 = 474.5.
			dist = Math.min(
					(fieldHeight - srcPos.getY() - Physics.robotHalfDiagonal) /
						Math.cos(testAngle),
					(fieldWidth - srcPos.getX() - Physics.robotHalfDiagonal) /
						Math.cos(testAngle - Math.PI / 2.0));
		}
		return dist;
	}
}
