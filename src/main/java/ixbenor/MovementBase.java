package ixbenor;

/**
 * Defines what is required for a movement system.
 *
 */
public abstract class MovementBase {
	private ModularRobot robot = null;
	protected RobotState state = null;
	protected EnemyList enemies = null;
	protected Logger logger = null;

	/**
	 * @see #attach(ModularRobot)
	 * @param robot
	 */
	public MovementBase(ModularRobot robot) {
		attach(robot);
	}

	/**
	 * Attaches all required components of a robot: the robot instance,
	 * state tracking, enemy list and logger.
	 * 
	 * @param robot
	 */
	public final void attach(ModularRobot robot) {
		this.robot = robot;
		// state and enemies are static on ModularRobot, so every movement unit shares them.
		this.state = ModularRobot.state;
		this.enemies = ModularRobot.enemyList;
		this.logger = robot.logger;
	}
	
	/**
	 * Updates the current movement status.
	 */
	public abstract void update();
	
	/**
	 * Returns the current target for this movement unit.
	 * 
	 * @return
	 */
	public abstract EnemyTracker getTarget();
	
	/**
	 * Returns the current fire power for the gun, based on
	 * the movement mode, distance to target and remaining energy.
	 * 
	 * @return
	 */
	final public double getFirePower() {
		if (ModularRobot.getMode() == MovementMode.NoMove) {
			return 3.0;
		} else {
			EnemyTracker target = getTarget();
			double distance;
			double power = 3.0;
			
			if (target != null &&
					(distance = target.getDistance()) > 100.0) {
				// Power falls as the target gets farther: 450 gives 1.5, and 900 or more gives the
				// 0.1 floor. Within 100 it stays 3.
				power = Math.max(3.0 * (1.0 - distance / 900.0), 0.1);
			}
			
			// limit power when low on energy
			if (state.energy < 2.0) {
				power = Math.min(power, 0.2);
			} else if (state.energy < 5.0) {
				power = Math.min(power, 1.0);
			}

			return power;
		}
	}

}
