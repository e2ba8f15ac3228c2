package ixbenor;

import robocode.Event;
import robocode.HitRobotEvent;

/**
 * Base class for program components designed to work within the robot
 * agent execution loop.
 *
 */
public abstract class RobotComponent implements RobotEventListener {
	protected ModularRobot robot = null;
	protected RobotState state = null;
	protected EnemyList enemies = null;
	protected Logger logger = null;
	
	public RobotComponent(final ModularRobot bot) {
		setRobot(bot);
	}
	
	// set the primary robot instance and register for hit robot (5) and hit wall (6) events
	public void setRobot(final ModularRobot bot) {
		robot = bot;
		state = ModularRobot.state;
		enemies = ModularRobot.enemyList;
		logger = robot.logger;
		robot.addListener(5, this);
		robot.addListener(6, this);
	}

	public void onEvent(final int type, final Event event){
		switch(type) {
		case	5:
			// The cast relies on type 5 only arriving with a HitRobotEvent.
			final HitRobotEvent hitRobot = (HitRobotEvent)event;
			if (logger.isDebugEnabled(2)) {
				logger.log("FENDER-BENDER with " + hitRobot.getName());
			}
			break;
		case	6:
			logger.logAtLevel(2, "WALL HIT!");
			break;
		default:
			break;
		}
	}

	// perform the duties of this component, ok to be run each round or pass
	public abstract void act(final EnemyTracker target);
}
