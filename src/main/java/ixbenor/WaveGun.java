package ixbenor;

import java.util.ArrayList;
import java.util.HashMap;

import robocode.Bullet;
import robocode.CustomEvent;
import robocode.Event;
import robocode.HitByBulletEvent;

/**
 * Tracks enemy waves for the gun. A bullet that hits us is matched to a wave, and its guess factor
 * is stored per enemy name. The wave due to arrive next is projected to an aim point, which
 * isPositionUnsafe then tests against.
 */
public final class WaveGun implements RobotEventListener {
    
    // references
    private RobotState robotState;
    private Logger debugger;
    
    // trackers
    private ArrayList enemyWaves = new ArrayList();
    private Wave target = null;
    private Bullet hitBullet = null;
    private Vector2D aimPoint = null;
    private HashMap statsByEnemy = new HashMap(10);
    
    /**
     * Creates a new instance of WaveGun
     */
    public WaveGun(ModularRobot robot) {
        this.attach(robot);
    }
    
    public final void attach(ModularRobot robot) {
        // robotState is read from the static field on ModularRobot, not from the robot passed in.
        this.robotState = ModularRobot.state;
        this.debugger   = robot.logger;
        
        // Each listener id here is cast in onEvent to the event type its case expects. Adding an
        // id needs a matching case.
        robot.addListener(4, this);
        robot.addListener(23, this);
        robot.addListener(24, this);
        
        // reset waves
        this.enemyWaves.clear();
    }

    public final void onEvent(int type, Event event) {
        switch (type) {
            
            // Only the latest hit is kept. update() clears it at its end, so a hit is matched
            // against waves in the next update only.
            case 4:
                // track who shot at us (hopefully)
                this.hitBullet = ((HitByBulletEvent)event).getBullet();
                break;
            
            case 23:
                // add any new waves
                WaveEvent addEvent = (WaveEvent)event;
                this.enemyWaves.add(addEvent.getWave());
                break;
                
            case 24:
                // condition is read but not used yet
                CustomEvent passedEvent = (CustomEvent)event;
                passedEvent.getCondition();
                break;
        } // end switch event type
    }
    
    /**
     * Call once per tick after events are delivered. It drops waves that are past, records at most
     * one hit per matching wave, retargets to the soonest wave, and rebuilds aimPoint.
     */
    public final void update() {
        long targetTicks = Long.MAX_VALUE;
        if( this.target != null ) {
            // check if current target is still valid
            long ticksUntilWaveHit = this.target.ticksUntilHit(this.robotState.position);
            // A wave stays valid down to ticksUntilHit of -1. This keeps the plus or minus one
            // tick window the hit check below needs.
            if( ticksUntilWaveHit < -1 ) {
                this.target = null;
            } else {
                // assume current target will be next to hit us
                targetTicks = ticksUntilWaveHit;
            }
         }
        
        // loop thru all waves remove the ones that have passed us
        int count = 0;
        // count only advances when nothing is removed, because remove shifts the next wave into
        // the same index.
        while( count < this.enemyWaves.size() ) {
            Wave wave = (Wave)this.enemyWaves.get(count);
            long ticksUntilHit = wave.ticksUntilHit(this.robotState.position);
            if( ticksUntilHit < -1 || wave == null ) {
                // remove waves that have passed or are null
                this.enemyWaves.remove(count);
            } else {
                // check whether this wave hit us
                if( (this.hitBullet != null)
                        && wave.getName().equals(this.hitBullet.getName())
                        && (ticksUntilHit < 2)
                        && (ticksUntilHit > -2) ) {
                    // this radar wave hit us so record the hit info
                    GuessFactorStats enemyStats
                        = (GuessFactorStats)this.statsByEnemy.get(wave.getName());
                    // Stats are keyed by the wave's name. The first hit from an enemy creates a
                    // table already seeded with one hit at factor 0.
                    if (enemyStats == null) {
                        enemyStats = new GuessFactorStats(this);
                        this.statsByEnemy.put(wave.getName(), enemyStats);
                    }
                    
                    // find the hit angle and the target's movement direction
                    double hitAngle = Vector2D.normalizeRelativeRadians(
                            this.robotState.position.bearingRadiansFrom(wave.getOrigin())
                            - wave.getTargetPos().bearingRadiansFrom(wave.getOrigin()));
                    // The sign of direction is the target's movement direction. A negative sign
                    // mirrors hitAngle, so hits on either side are stored in one orientation.
                    double direction = Vector2D.normalizeRelativeDegrees(
                            wave.getAbsBearing() - 
                            wave.getTargetPos().bearingDegreesFrom(wave.getOrigin()));
                    if( direction < 0 ) {
                        hitAngle = -hitAngle;
                    }
                    
                    // record the guess factor of the hit
                    double guessFactor = hitAngle
                        / Math.asin(8.0 / wave.getBulletSpeed());
                    // Divides by asin(8 / bullet speed), the widest angle a robot at speed 8 can
                    // reach. Robocode bullet speeds are 11 to 19.7, so the asin argument stays
                    // below 1. For example, speed 11 gives asin(0.727) = 0.814 rad, and a 0.4 rad
                    // hit angle gives a factor of 0.49. Values past plus or minus 1 land in the
                    // end bins.
                    enemyStats.addHit(guessFactor);
                    
                    if( this.debugger.isDebugEnabled(5) ) {
                        this.debugger.log(
                                "Recorded hit @ " + guessFactor
                                + " (ang=" + hitAngle + " dir=" + direction + ")");
                    }
                    
                    // remove the wave we hit from the list
                    if( wave == this.target ) {
                        // Clear the target so a removed wave is never aimed at. A later wave in
                        // this loop can still be picked.
                        this.target = null;
                    }
                    // No ++count here, because the next wave has moved into this index.
                    this.enemyWaves.remove(count);
                } else {
                    // target the next wave to arrive
                    if( (wave != this.target)
                            && (ticksUntilHit > 1)
                            && (ticksUntilHit < targetTicks) ) {
                        // Only waves more than one tick away can become the target. targetTicks
                        // starts at the current target's time, so a wave replaces it only if
                        // strictly sooner.
                        this.target = wave;
                        targetTicks = ticksUntilHit;
                    }
                    ++count;
                } // end check if radar wave hit us
            } // end radar wave still valid
        } // end for all enemy waves
        
        
        // find the best gun angle from previous guess factor stats
        if( this.target != null ) {
            Wave wave = this.target;
            
            // load recorded guess factors for enemy
            GuessFactorStats enemyStats =
                    (GuessFactorStats)this.statsByEnemy.get(wave.getName());
            if (enemyStats == null) {
                enemyStats = new GuessFactorStats(this);
                this.statsByEnemy.put(wave.getName(), enemyStats);
            }
            
            // pick the best guess factor
            double maxOffset = Math.asin(
                    8.0 / wave.getBulletSpeed());
            // The half-robot angle atan(Physics.robotHalfDiagonal / distance) is expressed as a
            // fraction of maxOffset. This makes the smoothing width in getBestGuessFactor grow as
            // we get closer to the wave origin.
            double bestOffset = enemyStats.getBestGuessFactor(
                    Math.atan(Physics.robotHalfDiagonal
                            / wave.getOrigin().distance(this.robotState.position))
                            / maxOffset);
            double aimAngle = bestOffset * maxOffset;
            double direction = Vector2D.normalizeRelativeDegrees(
                    wave.getAbsBearing() - 
                    wave.getTargetPos().bearingDegreesFrom(wave.getOrigin()));
            
            // adjust for movement direction
            if( direction < 0 ) {
                // Mirrors the angle back using the same sign rule as when recording.
                aimAngle = -aimAngle;
            }
            
            // adjust for estimated location
            aimAngle = Vector2D.normalizeRelativeRadians(
                    aimAngle + wave.getTargetPos().bearingRadiansFrom(wave.getOrigin()));
            
            // calculate new gun position
            Vector2D aimPoint = new Vector2D(
                    wave.getOrigin().getX(),
                    wave.getOrigin().getY());
            // The aim point is on the wave front: origin plus bullet speed times elapsed ticks,
            // along aimAngle.
            aimPoint.add(Vector2D.fromPolarRadians(
                    wave.getBulletSpeed() * wave.getTicksElapsed(), aimAngle));
            
            // draw the aim point
            if( this.debugger.isDebugEnabled(2) ) {
                this.debugger.addPaintPoint(aimPoint, 5,
                        0);
            }
            this.aimPoint = aimPoint;
        } else {
            this.aimPoint = null;
        }
        // Cleared every update, so a hit is matched in one update only.
        this.hitBullet = null;
    }
    
    /**
     * Simulates up to 13 ticks. A point starts at aimPoint and moves at wave speed along the
     * bearing from the wave origin to aimPoint, while a copy of our bot drives toward newPosition.
     * Returns true only if they come within 1.6 half-diagonals; returns false with no aim point.
     */
    protected final boolean isPositionUnsafe(Vector2D newPosition) {
        if( this.aimPoint == null ) {
            return false;
        }
        
        // create fake object that is aiming at the bot
        Vector2D bulletPosition = new Vector2D(0, 0);
        bulletPosition.copyFrom(this.aimPoint);
        double velocity = (this.target == null)
            ? 0
            : this.target.getBulletSpeed();
        double heading = ((this.aimPoint != null) && (this.target != null))
            ? this.aimPoint.bearingDegreesFrom(this.target.getOrigin())
            : 0;
        
        // create dummy copy of our bot
        Vector2D position = new Vector2D(0, 0);
        position.copyFrom(this.robotState.position);
        double botVelocity = this.robotState.speed;
        double botHeading = this.robotState.movingHeading;
        double turn = Vector2D.normalizeRelativeDegrees(
                newPosition.bearingDegreesFrom(position) - botHeading);
        // If newPosition lies more than 90 degrees off our heading, the bot drives in reverse:
        // heading turns 180 and velocity changes sign.
        if( turn > 90 ) {
            botHeading -= 180;
            botVelocity = -botVelocity;
        } else if( turn < -90 ) {
            botHeading += 180;
            botVelocity = -botVelocity;
        }
                
        // simulate both bots and see if they collide
        long counter = 0;
        for( long tick=0; tick <= 12; ++tick ) {
            // check if we'll collide with the "bullet"
            if( bulletPosition.distance(position)
                    < Physics.robotHalfDiagonal * 1.6 ) {
                return true;
            }
            
            // check if bullet missed target
            Vector2D targetPosition = (this.target == null)
                ? null
                : this.target.getOrigin();
            // Stops with false once the point is farther from the origin than the bot is, by more
            // than a full robot diagonal.
            if( (targetPosition == null)
                    || (bulletPosition.distance(targetPosition)
                        > position.distance(targetPosition) + Physics.robotDiagonal) ) {
                return false;
            }
            
            // bail if taking too long
            if( counter > 8 ) {
                // counter counts ticks spent within 2 units of newPosition. More than 8 such ticks
                // ends the simulation.
                return false;
            }
            
            // adjust close wait counter
            if( newPosition.distance(position) < 2.0 ) {
                ++counter;
            }
            
            // move the bullet forward
            bulletPosition.add(Vector2D.fromPolarDegrees(velocity, heading));
            
            // move the bot forward
            turn = Vector2D.normalizeRelativeDegrees(
                    newPosition.bearingDegreesFrom(position) - botHeading);
            double distance = newPosition.distance(position);
            double maxTurn  = Physics.maxTurnRate(botVelocity);
            // Turning per tick is limited to Physics.maxTurnRate for the current velocity.
            botHeading += Math.max(maxTurn * -1,
                    Math.min(maxTurn, turn));
            // Accelerates by at most 1 and brakes by at most 2 per tick, tends toward the
            // remaining distance, and is clamped to plus or minus 8. For example, velocity 8 with
            // 3 units left gives max(6, min(9, 3)) = 6.
            botVelocity = Math.max(-8.0,
                    Math.min(8.0,
                    Math.max(botVelocity - 2.0,
                    Math.min(botVelocity + 1.0, distance))));
            position.add(Vector2D.fromPolarDegrees(botVelocity, botHeading));
        } // end simulate fake object or real position
        
        return false;
    }
    
}
