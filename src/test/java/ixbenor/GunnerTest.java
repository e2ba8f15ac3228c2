/*
 * Builds a robot on a fake peer, aims at a scanned enemy and reads the gun, fire, move and body
 * orders the peer recorded. The static mode is set per test and restored afterwards.
 */
package ixbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import robocode.Event;

/** Aiming and firing (PositionPredictor, Gunner), and the NoFire and NoMove modes. */
public class GunnerTest {
	private final FakePeer peer = new FakePeer();
	private final ModularRobot robot = peer.robot(0);

	@After
	public void normalMode() {
		ModularRobot.mode = MovementMode.Normal;
	}

	/** Aims at the tracker once with a hot gun, then turns the gun there and cools it. */
	private EnemyTracker aimThenAlign(final Gunner gunner, final double power) {
		robot.onScannedRobot(TrackingTest.scan("enemy", 100, 45, 200, 0, 0));
		final EnemyTracker target = ModularRobot.enemyList.getEnemy("enemy");
		// A hot gun only turns, so the first call records the turn without firing.
		peer.values.put("getGunHeat", 1.0);
		gunner.aimAndFire(target, power);
		// Pretends the turn finished: the gun heading starts at 0, so the requested turn becomes
		// the new heading.
		peer.values.put("getGunHeading", (Double) peer.last("setTurnGun")[0]);
		peer.values.put("getGunHeat", 0.0);
		peer.tick(1);
		return target;
	}

	@Test
	public void firesAtTheGivenPowerOnceAlignedAndAnnouncesTheShot() {
		final PositionPredictor gunner = new PositionPredictor(robot);
		final List<Event> shots = new ArrayList<>();
		robot.addListener(21, (type, event) -> shots.add(event));
		final EnemyTracker target = aimThenAlign(gunner, 2.5);
		assertNull(peer.last("setFire"));

		gunner.aimAndFire(target, 2.5);
		assertEquals(2.5, (Double) peer.last("setFire")[0], 1e-9);
		assertEquals(1, shots.size());
		assertSame(target, ((BulletWave) shots.get(0)).getTarget());
	}

	@Test
	public void bodyTurnIsTakenOffTheGunTurn() {
		final Gunner gunner = new Gunner(robot);
		// 10 degrees still to turn, less a 4 degree body turn, leaves a 6 degree gun turn.
		peer.values.put("getGunTurnRemaining", Math.toRadians(10.0));
		gunner.adjustGun(4.0);
		assertEquals(6.0, Math.toDegrees((Double) peer.last("setTurnGun")[0]), 1e-9);
	}

	@Test
	public void noFireAimsWithoutFiringAndNoMoveDoesNotDrive() {
		ModularRobot.mode = MovementMode.NoFire;
		final Gunner gunner = new Gunner(robot);
		aimThenAlign(gunner, 1.0);
		gunner.aimAndFire(ModularRobot.enemyList.getEnemy("enemy"), 1.0);
		assertTrue(peer.last("setTurnGun") != null);
		assertNull(peer.last("setFire"));

		ModularRobot.mode = MovementMode.NoMove;
		// Set as run sets it, before any movement acts.
		ModularRobot.gunner = gunner;
		final Movement movement = new Movement(robot);
		// A destination is set, so only the NoMove mode keeps the robot from driving.
		movement.destination = new Vector2D(100, 100);
		movement.act(null);
		assertNull(peer.last("setMove"));
		assertNull(peer.last("setTurnBody"));
	}
}
