/*
 * Scans enemies through a robot on a fake peer and advances the clock. It checks ranking,
 * projection between scans, hand-over to the next round's robot, and the selector's switching
 * threshold.
 */
package ixbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import robocode.ScannedRobotEvent;

/** Tracking enemies (EnemyList, PredictiveTargeting) and choosing one (TargetSelector). */
public class TrackingTest {
	/**
	 * Takes degrees, as the tests write them, and passes radians; the last argument marks the
	 * robot as no sentry.
	 */
	static ScannedRobotEvent scan(final String name, final double energy, final double bearing,
			final double distance, final double heading, final double velocity) {
		return new ScannedRobotEvent(name, energy, Math.toRadians(bearing), distance,
				Math.toRadians(heading), velocity, false);
	}

	@Test
	public void tracksRanksAndCarriesEnemiesIntoTheNextRound() {
		final FakePeer peer = new FakePeer();
		final ModularRobot robot = peer.robot(0);
		final EnemyList enemies = ModularRobot.enemyList;
		// From (400, 300) facing north, bearing 0 at distance 300 puts it at (400, 600), heading
		// east at speed 8.
		robot.onScannedRobot(scan("far", 100, 0, 300, 90, 8));
		// Bearing 90 at distance 150 puts it at (550, 300), standing still.
		robot.onScannedRobot(scan("near", 100, 90, 150, 0, 0));
		assertTrue(enemies.getEnemy("far") instanceof PredictiveTargeting);

		peer.tick(1);
		// Scanned again, so near is the latest scan.
		robot.onScannedRobot(scan("near", 100, 90, 150, 0, 0));
		peer.tick(2);
		assertSame(enemies.getEnemy("near"), enemies.nearestEnemy);
		assertSame(enemies.getEnemy("near"), enemies.latestScannedEnemy);
		assertSame(enemies.getEnemy("far"), enemies.getRanked(1));
		// projected between scans: "far" drives east from (400, 600)
		assertTrue(enemies.getEnemy("far").getPosition().getX() > 400.0);

		// the next round's robot takes the trackers over and resets them at its start
		final ModularRobot next = new FakePeer().robot(0);
		// peer.robot replaced the static list, so the old one is put back.
		ModularRobot.enemyList = enemies;
		enemies.attach(next);
		// Id 20 is the round start that run fires.
		next.fireEvent(20, null);
		assertFalse(enemies.getEnemy("far").isTracked());
		next.onScannedRobot(scan("far", 100, 0, 300, 90, 8));
		assertTrue(enemies.getEnemy("far").isTracked());
		// The rescan reuses the existing tracker, so there are still two.
		assertEquals(2, enemies.size());
	}

	@Test
	public void selectorKeepsItsTargetUntilAnotherIsNearerByTheThreshold() {
		final FakePeer peer = new FakePeer();
		final ModularRobot robot = peer.robot(0);
		final TargetSelector selector = new TargetSelector(robot);
		// a is 300 north and b is 400 south; a, being nearer, becomes the target.
		robot.onScannedRobot(scan("a", 100, 0, 300, 0, 0));
		robot.onScannedRobot(scan("b", 100, 180, 400, 0, 0));
		peer.tick(1);
		selector.update();
		final EnemyTracker a = ModularRobot.enemyList.getEnemy("a");
		assertSame(a, selector.getTarget());

		// 800x600 gives a threshold of 90: 50 nearer is not enough, 120 nearer is
		robot.onScannedRobot(scan("b", 100, 180, 250, 0, 0));
		peer.tick(2);
		selector.update();
		assertSame(a, selector.getTarget());
		robot.onScannedRobot(scan("b", 100, 180, 180, 0, 0));
		peer.tick(3);
		selector.update();
		assertSame(ModularRobot.enemyList.getEnemy("b"), selector.getTarget());
	}
}
