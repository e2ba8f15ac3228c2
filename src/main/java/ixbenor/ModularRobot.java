/*
 * Runs the robot's rounds: run builds the components, keeping the enemy list from earlier rounds,
 * and fires id 20 once they exist. It then starts the radar spinning and loops each turn through
 * state, enemies, target, gun and movement, timing each step before execute ends the turn.
 * Robocode's callbacks only forward their event to fireEvent under a fixed id, so components react
 * through the listeners they registered. Components reach each other through the static fields,
 * which run refills at the start of each round.
 */
package ixbenor;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.CustomEvent;
import robocode.DeathEvent;
import robocode.Event;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;

/**
 * The robot Robocode creates anew for every round. It sets up the components, hands
 * Robocode's events out to the listeners registered by id and runs the components each turn.
 */
public class ModularRobot extends AdvancedRobot {
	/** Messages up to this level are printed; from 2 up the debug marks are painted. */
	static final int DEBUG_LEVEL = 1;
	/** Enemies scanned fewer ticks ago than one radar turn count as active. */
	static final long ACTIVE_TICKS = 8L;

	// shared by the components, and kept from round to round where noted
	static RobotState state = null;
	/** made in the first round and attached to the robot of each later one */
	static EnemyList enemyList = null;
	static Context context = null;
	static Gunner gunner = null;
	/**
	 * run never resets it, so a mode set elsewhere lasts into later rounds.
	 */
	static MovementMode mode = MovementMode.Normal;
	/** values saved by one round for the next */
	static final HashMap dataStore = new HashMap();

	Logger logger = null;
	/**
	 * Maps an event id to the ArrayList of its listeners; it belongs to this robot instance, so
	 * nothing registered with an earlier round's robot hears this round's events.
	 */
	private final HashMap listeners = new HashMap();
	private Profiler profiler = null;

	public static MovementMode getMode() {
		return mode;
	}

	/**
	 * Keys join name and key with a colon, so loadData("MovementRL", "learning") reads
	 * "MovementRL:learning"; the result is null when nothing was saved.
	 */
	public static Object loadData(final String name, final String key) {
		return dataStore.get(name + ":" + key);
	}

	/**
	 * A second save under the same name and key replaces the first.
	 */
	public static void saveData(final String name, final String key, final Object value) {
		dataStore.put(name + ":" + key, value);
	}

	public void run() {
		logger = new Logger(this, DEBUG_LEVEL);
		state = new RobotState(this);
		if (enemyList == null) {
			enemyList = new EnemyList(this);
		} else {
			enemyList.attach(this);
		}
		context = new Context(this);
		final TargetSelector selector = new TargetSelector(this);
		gunner = new PositionPredictor(this);
		// epsilon, gamma, lambda, alpha, alphaDecay, minAlpha, epsilonDecay, minEpsilon
		final Movement movement = new QLearningMovement(this, true,
				0.1, 0.9, 0.8, 0.1, 0.005, 0.01, 0.01, 0.01);
		profiler = new Profiler();
		// Fired only after every component is built, so any listener for id 20 hears the round
		// start, such as the carried-over trackers being reset.
		fireEvent(20, null);
		// An infinite turn keeps the radar spinning without being set again each turn.
		setTurnRadarRight(Double.POSITIVE_INFINITY);

		while (true) {
			profiler.start("state");
			state.update();
			profiler.stop("state");
			profiler.start("enemies");
			enemyList.update(state, ACTIVE_TICKS);
			profiler.stop("enemies");
			profiler.start("target");
			// Selection runs after the enemy list is updated, so it picks from this turn's
			// positions.
			selector.update();
			profiler.stop("target");
			// the gun is aimed first: the movement takes its body turn off the gun's
			profiler.start("gun");
			gunner.aimAndFire(selector.getTarget(), selector.getFirePower());
			profiler.stop("gun");
			profiler.start("movement");
			movement.act(selector.getTarget());
			profiler.stop("movement");
			// Painting before execute draws the marks queued this turn within this turn.
			paint();
			execute();
			profiler.endCycle();
		}
	}

	/** Draws the queued debug marks; the queue is emptied whether painting is on or not. */
	private void paint() {
		final Graphics2D g = getGraphics();
		for (final Iterator it = logger.paintQueue.iterator(); it.hasNext();) {
			((PaintLine) it.next()).paint(g);
		}
		logger.paintQueue.clear();
	}

	/** Makes the tracker EnemyList keeps for a newly scanned enemy. */
	public EnemyTracker createTracker(final ScannedRobotEvent event) {
		return new PredictiveTargeting(event, this);
	}

	/**
	 * Lists are made on first use; a listener added twice gets each event twice.
	 */
	public final void addListener(final int type, final RobotEventListener listener) {
		ArrayList list = (ArrayList) listeners.get(type);
		if (list == null) {
			list = new ArrayList();
			listeners.put(type, list);
		}
		list.add(listener);
	}

	/**
	 * Hands the event to the listeners of its id in the order they registered; one that
	 * registers meanwhile gets the next event.
	 */
	public final void fireEvent(final int type, final Event event) {
		// An event whose id nobody registered for is dropped.
		final ArrayList list = (ArrayList) listeners.get(type);
		if (list != null) {
			final Object[] targets = list.toArray();
			for (int i = 0; i < targets.length; i++) {
				((RobotEventListener) targets[i]).onEvent(type, event);
			}
		}
	}

	public void onScannedRobot(final ScannedRobotEvent e) {
		fireEvent(0, e);
	}

	public void onBulletHit(final BulletHitEvent e) {
		fireEvent(1, e);
	}

	public void onHitByBullet(final HitByBulletEvent e) {
		fireEvent(4, e);
	}

	public void onHitRobot(final HitRobotEvent e) {
		fireEvent(5, e);
	}

	public void onHitWall(final HitWallEvent e) {
		fireEvent(6, e);
	}

	public void onRobotDeath(final RobotDeathEvent e) {
		fireEvent(7, e);
	}

	public void onDeath(final DeathEvent e) {
		fireEvent(8, e);
		// The stats print once per round, from whichever of death or win ends it.
		profiler.printStats();
	}

	public void onWin(final WinEvent e) {
		fireEvent(9, e);
		profiler.printStats();
	}

	public void onCustomEvent(final CustomEvent e) {
		// Conditions that are BulletTrackers go out under id 22, and every other custom event
		// under id 24.
		fireEvent((e.getCondition() instanceof BulletTracker) ? 22 : 24, e);
	}
}
