/*
 * Tracks one fired bullet as a robocode custom-event condition that registers itself when built
 * and unregisters once an outcome is known. Each test call refreshes the shared robot state and
 * counts ticks since creation. It then sorts the bullet into one of four outcomes: it hit the
 * target, it hit another robot (missed), it travelled as far as the target (hitWall), or it
 * outlived a time bound (expired). Only the first three make the condition fire.
 */
package ixbenor;

import robocode.Bullet;
import robocode.Condition;

public final class BulletTracker extends Condition {
	private ModularRobot robot = null;
	private RobotState state = null;
	private Logger logger = null;
	private Bullet bullet = null;
	private EnemyTracker target = null;
	private Vector2D bulletPos = new Vector2D();
	private Vector2D targetPos = new Vector2D();
	private double bulletSpeed = -1.0;
	private long startTime = 0L;
	private long ticks = 0L;
	private long expectedHitTime = 0L;
	private boolean hitTarget = false;
	private boolean hitWall = false;
	private boolean missed = false;
	private boolean expired = false;
	
	private BulletTracker(ModularRobot robot, Bullet bullet, EnemyTracker target,
			Vector2D bulletPos, Vector2D targetPos) {
		this.robot = robot;
		state = ModularRobot.state;
		logger = robot.logger;
		this.bullet = bullet;
		this.target = target;
		this.bulletPos.copyFrom(bulletPos);
		this.targetPos.copyFrom(targetPos);
		ticks = 0L;
		// ticks is zero here, so startTime is simply the state's last update time.
		startTime = state.lastUpdateTime - ticks;
		
		robot.addCustomEvent(this);
	}
	
	public BulletTracker(ModularRobot robot, BulletWave wave) {
		this(robot, wave.getBullet(), wave.getTarget(), wave.getOrigin(),
			wave.getTargetPos());
	}
	
	public final EnemyTracker getTarget() {
		return target;
	}
	
	public final String getName() {
		return name;
	}
	
	public final boolean isHit() {
		return hitTarget;
	}
	
	public final boolean isMissed() {
		return missed;
	}
	
	public final boolean isWallHit() {
		return hitWall;
	}
	
	public final boolean test() {
		state.update();
		ticks = state.lastUpdateTime - startTime;
		if (bullet == null) {
			// no bullet to track: wait, then give up after 120 ticks
			if (ticks < 120) {
				return false;
			} else {
				robot.removeCustomEvent(this);
				expired = true;
				return false;
			}
		}
		
		// bulletSpeed starts at -1, so speed and time bound are computed on the first test call
		// only.
		if (bulletSpeed < 0) {
			bulletSpeed = Physics.bulletSpeed(bullet.getPower());
			// Bound is the time to cross width plus height; for example, 800+600 at speed 14 gives
			// 100 ticks.
			expectedHitTime = (long)((state.fieldWidth + state.fieldHeight) / bulletSpeed);
		}
		
		if (logger.isDebugEnabled(4)) {
			logger.addPaintPoint(bulletPos, bulletSpeed * ticks, -1);
		}
		
		if (logger.isDebugEnabled(4)) {
			// add line from target to bullet
			logger.paintQueue.add(new PaintLine(logger, (int) targetPos.getX(), (int) targetPos.getY(),
				(int) bulletPos.getX(), (int) bulletPos.getY(), (int) Physics.robotHalfDiagonal, 10));
		}

		if (bullet.getVictim() != null && !missed) {
			// bullet has already detected collision with a target
			if (target.getName().equals(bullet.getVictim())) {
				hitTarget = true;
			} else {
				missed = true;
			}
		} else {
			// check whether the bullet has reached the target's current position,
			// or has run out of time
			Vector2D targetPos = target.getPosition();
			ticks = state.lastUpdateTime - startTime;
			// Ticks still needed from the firing origin to the target's current position; 280 at
			// speed 14 is 20, so at tick 20 distTime is 0 and hitWall is set.
			long distTime = (long)(bulletPos.distance(targetPos) / bulletSpeed) - ticks;
			if (distTime < 1) {
				hitWall = true;
			} else if (ticks > expectedHitTime) {
				expired = true;
			}
		}
		
		if (hitTarget || hitWall || missed || expired) {
			robot.removeCustomEvent(this);
		}
		
		// expired alone returns false; a miss is reported once, then unregistered.
		return hitTarget || hitWall || missed;
	}
}
