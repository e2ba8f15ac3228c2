package ixbenor;

import robocode.Bullet;
import robocode.Event;

/**
 * Event carrying one of our fired bullets, with the fire-time origin and target position held in
 * this object's own vectors.
 */
public final class BulletWave extends Event {
    
    // trackers
    private Bullet bullet = null;
    private EnemyTracker target = null;
    private Vector2D origin = new Vector2D();
    private Vector2D targetPos = new Vector2D();
    private BulletTracker waveCondition = null;
    
    /**
     * Creates a new instance of BulletWave.
     * @param bullet the fired bullet
     * @param target enemy the bullet was fired at
     * @param origin origin point of the bullet
     * @param targetPos target position when bullet fired
     */
    public BulletWave(
            Bullet bullet, EnemyTracker target, Vector2D origin, Vector2D targetPos) {
        this.bullet = bullet;
        this.target = target;
        // Fills the wave's own vectors through copyFrom instead of keeping the caller's
        // references.
        this.origin.copyFrom(origin);
        this.targetPos.copyFrom(targetPos);
    }
    
    /** Accessor for the fired bullet. */
    public final Bullet getBullet() {
        return this.bullet;
    }
    
    /** Accessor for the bullet's target. */
    public final EnemyTracker getTarget() {
        return this.target;
    }
    
    /** Use for quick matching of the target name. */
    public final String getTargetName() {
        // Requires a non-null target.
        return this.target.getName();
    }
    
    /** Returns the origin point of the bullet. */
    public final Vector2D getOrigin() {
        return this.origin;
    }
    
    /** Returns the target position when the bullet was fired. */
    public final Vector2D getTargetPos() {
        return this.targetPos;
    }
    
    /** Creates and returns a custom Bullet WCond. */
    public final BulletTracker getCondition(ModularRobot robot) {
        // Created once on first call. Every caller gets the same BulletTracker, and the robot
        // passed on later calls is not used.
        if( this.waveCondition == null ) {
            this.waveCondition = new BulletTracker(robot, this);
        }
        return this.waveCondition;
    }
}
