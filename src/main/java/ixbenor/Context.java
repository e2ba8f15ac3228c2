package ixbenor;

/**
 * Message packet for passing in-game context between Robot
 * components.
 *
 */
public final class Context {
	ModularRobot robot = null;
	RobotState state = null;
	EnemyList enemies = null;
    EnemyTracker target = null;
	
	public Context(final ModularRobot bot){
		setRobot(bot);
	}
	/**
	 * Clears the target. State and enemy list come from the shared statics on ModularRobot.
	 */
	public final void setRobot(final ModularRobot bot){
		robot = bot;
		state = ModularRobot.state;
		enemies = ModularRobot.enemyList;
		target = null;
	}
}
