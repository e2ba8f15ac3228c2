/*
 * Feeds scans with energy drops through a fake peer and collects the waves announced under id 23.
 * It then checks wave speed, the WaveGun's danger test, and how a BulletTracker settles a bullet
 * that struck another robot.
 */
package ixbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.CustomEvent;
import robocode.DeathEvent;

/** Enemy shots (Wave, WaveGun) and the settling of our own (BulletTracker). */
public class EnemyFireTest {
	private final FakePeer peer = new FakePeer();
	private final ModularRobot robot = peer.robot(0);
	/**
	 * Filled by the id 23 listener that the constructor registers.
	 */
	private final List<Wave> waves = new ArrayList<>();

	public EnemyFireTest() {
		robot.addListener(23, (type, event) -> waves.add(((WaveEvent) event).getWave()));
	}

	@Test
	public void waveGunFlagsStayingInTheWayOfADetectedShotButNotADodge() {
		final WaveGun waveGun = new WaveGun(robot);
		robot.onScannedRobot(TrackingTest.scan("shooter", 100, 0, 200, 0, 0));
		peer.tick(1);
		// A drop of 2 between scans is read as a shot, which gives one wave.
		robot.onScannedRobot(TrackingTest.scan("shooter", 98, 0, 200, 0, 0));
		assertEquals(1, waves.size());
		// 144 away at 14 a tick: it reaches a robot standing still, not one that drives away
		peer.tick(4);
		waveGun.update();

		assertTrue(waveGun.isPositionUnsafe(new Vector2D(400, 300)));
		assertFalse(waveGun.isPositionUnsafe(new Vector2D(400, 100)));
	}

	@Test
	public void waveHasTheEnemysPowerWhenOurBulletHitItOrAnotherBetweenScans() {
		robot.onScannedRobot(TrackingTest.scan("shooter", 100, 0, 200, 0, 0));
		peer.tick(1);
		// our power 1 bullet does 4 damage, the enemy fires at power 2
		robot.onBulletHit(new BulletHitEvent("shooter", 94,
				new Bullet(0, 400, 480, 1.0, "me", "shooter", false, 1)));
		robot.onScannedRobot(TrackingTest.scan("shooter", 94, 0, 200, 0, 0));
		assertEquals(1, waves.size());
		assertEquals(Physics.bulletSpeed(2.0), waves.get(0).getBulletSpeed(), 1e-9);

		// a hit on another robot leaves the shooter's energy drop alone
		peer.tick(2);
		robot.onBulletHit(new BulletHitEvent("bystander", 50,
				new Bullet(0, 400, 480, 1.0, "me", "bystander", false, 2)));
		// 94 to 92 is again a drop of 2, with no damage of ours to subtract.
		robot.onScannedRobot(TrackingTest.scan("shooter", 92, 0, 200, 0, 0));
		assertEquals(2, waves.size());
		assertEquals(Physics.bulletSpeed(2.0), waves.get(1).getBulletSpeed(), 1e-9);
	}

	@Test
	public void bulletThatHitAnotherRobotReportsOneMissAndIsRemoved() {
		robot.onScannedRobot(TrackingTest.scan("target", 100, 0, 200, 0, 0));
		final EnemyTracker target = ModularRobot.enemyList.getEnemy("target");
		// The bullet's victim is "bystander", not the tracked target, and the bullet is created
		// inactive.
		final Bullet bullet = new Bullet(0, 400, 400, 1.0, "me", "bystander", false, 1);
		final BulletWave shot = new BulletWave(bullet, target, new Vector2D(400, 300),
				target.getPosition());
		// Id 21 announces the shot, as the gun does when it fires.
		robot.fireEvent(21, shot);
		final BulletTracker tracker = shot.getCondition(robot);

		peer.tick(1);
		assertTrue(tracker.test());
		assertTrue(tracker.isMissed());
		// The tracker has taken itself off the peer's custom events.
		assertSame(tracker, peer.last("removeCustomEvent")[0]);
		robot.onCustomEvent(new CustomEvent(tracker));
		// Id 8, as on death, makes the STATS line for the target print.
		robot.fireEvent(8, new DeathEvent());
		assertTrue(peer.console.toString(),
				peer.console.toString().contains("STATS versus target: shots=0\n"));
	}
}
