package ixbenor;

import java.util.ArrayList;

import robocode.BulletHitEvent;
import robocode.CustomEvent;
import robocode.Event;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/**
 * Tracks one enemy by name. It estimates position between scans, posts a radar wave when an energy
 * drop looks like a shot, and counts our shots against it.
 */
public class EnemyTracker implements RobotEventListener {
    
    // references
    private ModularRobot robot;
    protected RobotState robotState;
    protected Logger debugger;
    
    // tracking
    protected String name = null;
    protected Vector2D lastPosition = null;
    protected double lastHeading = 0;
    protected double lastVelocity = 0;
    private double energy = 0;
    protected long ticksSinceScan = -1;
    protected double headingChange = 0;
    protected double velocityChange = 0;
    private double energyDrop = 0;
    protected long waveTicks = 0;
    private Vector2D position = null;
    private double absBearing = 0;
    private double bearing = 0;
    private double distance = 0;
    private ArrayList ourWaves = new ArrayList();
    private int shotsFired = 0;
    private int shotsHit = 0;
    private int shotsMissed = 0;
    private int timesHitUs = 0;
    private int waveCount = 0;
    private double bulletDamage = 0;
    private ArrayList enemyWaves = new ArrayList();
    private long ticksSinceHit = 0;
    private double lastBulletPower = 0;
    
    /**
     * Instantiate an enemy robot tracker object.
     * @param robot
     * @param enemy reference to the ScannedRobotEvent
     */
    public EnemyTracker(ScannedRobotEvent enemy, ModularRobot robot) {
        // attach comes first because recordScan reads robotState and the debugger.
        this.attach(robot);

        // init pos
        this.lastPosition = new Vector2D(0, 0);
        this.position = new Vector2D(0, 0);
        
        this.name = enemy.getName();
        this.recordScan(enemy);
    }
    
    public final void attach(ModularRobot robot) {
        this.robot = robot;
        this.robotState = ModularRobot.state;
        this.debugger = robot.logger;
        
        // Every tracker receives these ids for all robots and filters by name itself where needed.
        robot.addListener(0, this);
        robot.addListener(7, this);
        robot.addListener(20, this);
        robot.addListener(21, this);
        robot.addListener(1, this);
        robot.addListener(15, this);
        robot.addListener(22, this);
        robot.addListener(4, this);
        robot.addListener(8, this);
        robot.addListener(9, this);
    }
    
    public void onEvent(int type, Event event) {
        switch( type ) {
            
            case 0:
                // only care about our target
                ScannedRobotEvent scanEvent = (ScannedRobotEvent)event;
                if( scanEvent.getName().equals(this.name) ) {
                    this.recordScan(scanEvent);
                }
                break;
            
            case 1:
            case 15:
                // record damage from our bullets that hit this enemy
                BulletHitEvent bulletEvent = (BulletHitEvent)event;
                if( !bulletEvent.getName().equals(this.name) ) {
                    break;
                }
                // recordScan uses this to offset the energy drop our bullet caused.
                this.ticksSinceHit = 0;
                this.lastBulletPower = bulletEvent.getBullet().getPower();
                // When the hit leaves no energy, damage is capped at the energy last scanned.
                if( bulletEvent.getEnergy() > 0 ) {
                    this.bulletDamage += Physics.bulletDamage(
                            this.lastBulletPower);
                } else {
                    this.bulletDamage += Math.min(Physics.bulletDamage(
                            this.lastBulletPower), this.energy);
                }
                break;
            
            case 4:
                // track how many times this enemy hits us
                HitByBulletEvent hitEvent = (HitByBulletEvent)event;
                if( hitEvent.getName().equals(this.name) ) {
                    ++this.timesHitUs;
                }
                break;
            
            case 21:
                // check that it is for our target
                BulletWave waveEvent = (BulletWave)event;
                if( waveEvent.getTargetName().equals(this.name) ) {
                    this.ourWaves.add(waveEvent.getCondition(this.robot));
                    ++this.shotsFired;
                }
                break;
            
            case 22:
                // check for our waves and the result
                CustomEvent custEvent = (CustomEvent)event;
                BulletTracker hitCondition =
                        (BulletTracker)custEvent.getCondition();
                // Matched by tracker identity, not by name.
                if( hitCondition.getTarget() == this ) {
                    this.shotsHit += hitCondition.isHit() ? 1 : 0;
                    if( hitCondition.isWallHit() ) {
                        // barring gun location errors, we switched targets
                        // between firing and impact so don't count that one
                        this.shotsMissed += this.isTracked() ? 1 : 0;
                        // A wall hit counts as a miss only while this enemy is still tracked;
                        // otherwise the shot is taken out of shotsFired.
                        this.shotsFired -= this.isTracked() ? 0 : 1;
                    } else if( hitCondition.isMissed() ) {
                        // A shot flagged as missed is taken out of shotsFired and not added to
                        // shotsMissed.
                        --this.shotsFired;
                    }
                }
                break;
                
            case 7:
                // check if we killed the enemy
                RobotDeathEvent deathEvent = (RobotDeathEvent)event;
                if( deathEvent.getName().equals(this.name) ) {
                    // reset keeps the name and shot counters.
                    this.reset();
                }
                break;
            
            case 20:
                // clear all tracked wave info and reset
                this.reset();
                break;
            
            case 8:
            case 9:
                // log our accuracy against this bot
                if( this.shotsFired > 0 ) {
                    // Percent is rounded to one decimal: 7 hits of 30 gives round(233.3) / 10 =
                    // 23.3.
                    this.debugger.logAtLevel(0,
                            "STATS versus " + this.name
                            + ": shots=" + this.shotsFired
                            + " hits=" + this.shotsHit
                            + " misses=" + this.shotsMissed
                            + " percent=" + (Math.round(((double)this.shotsHit / this.shotsFired) * 1000.0)/10.0));
                } else {
                    this.debugger.logAtLevel(0,
                            "STATS versus " + this.name
                            + ": shots=" + this.shotsFired);
                }
                break;
        } // end switch event type
    }
    
    /////////////////////////////////////////////////////////////////
    // accessors
    /////////////////////////////////////////////////////////////////
    
    /** Returns the name of this enemy. */
    public final String getName() {
        return this.name;
    }
    
    /** Returns the last absolute position of the enemy. */
    public final Vector2D getPosition() {
        return this.position;
    }
    
    /** Returns the last relative bearing of the enemy. */
    public final double getBearing() {
        return this.bearing;
    }
    
    /** Returns the last absolute bearing of the enemy. */
    public final double getAbsBearing() {
        return this.absBearing;
    }
    
    /** Returns the last distance away this enemy was scanned. */
    public final double getDistance() {
        return this.distance;
    }
    
    /** Returns the enemy's energy level. */
    public final double getEnergy() {
        return this.energy;
    }
    
    /** Returns the number of ticks since last scan of this enemy. */
    public final long getTicksSinceScan() {
        return this.ticksSinceScan;
    }
    
    /** Returns whether we've scanned this enemy recently. */
    public final boolean isTracked() {
        // -1 marks a lost enemy; reset sets it, recordScan clears it.
        return this.ticksSinceScan > -1;
    }
    
    /** Returns the estimated damage we've caused this enemy. */
    public final double getBulletDamage() {
        return this.bulletDamage;
    }
    
    /**
     * Useful for filtering enemies based on when last scan occurs.
     * @param maxTicks ticks since this enemy was last scanned
     * @return <code>true</code> if enemy was scanned less than maxTicks ago
     */
    public final boolean isScannedBefore(long maxTicks) {
        // maxTicks of 1 passes only when scanned this tick.
        return (this.ticksSinceScan >= 0) && (this.ticksSinceScan < maxTicks);
    }
    
    /////////////////////////////////////////////////////////////////
    // utilities
    /////////////////////////////////////////////////////////////////
    
    /** Marks this enemy as lost and clears pending waves. */
    private void reset() {
        // Shot and hit counters stay, so the final stats cover all rounds.
        this.ticksSinceScan = -1;
        this.ourWaves.clear();
        this.enemyWaves.clear();
        this.bulletDamage = 0;
    }
    
    /** Retrieve position/heading/etc from scan event. */
    private void recordScan(ScannedRobotEvent enemy) {
        // record the position, heading, velocity and energy
        double absBearing =
                Vector2D.normalizeRelativeDegrees(
                enemy.getBearing() + this.robotState.heading);
        Vector2D position = Vector2D.fromPolarDegrees(
                enemy.getDistance(), absBearing);
        position.add(this.robotState.position);
        // Changes are only computed when the previous scan is valid. The first scan after creation
        // or reset just records values.
        if( this.ticksSinceScan > -1 ) {
            // record the change in heading/velocity/energy
            this.headingChange =
                    Vector2D.normalizeRelativeDegrees(
                    enemy.getHeading() - this.lastHeading);
            this.velocityChange = enemy.getVelocity() - this.lastVelocity;
            this.energyDrop = enemy.getEnergy() - this.energy;
            
            // check if enemy fired
            this.waveTicks = this.ticksSinceScan;
            // Our bullet also lowers their energy. When it hit since the last update, its damage
            // is added back so only their own spend remains.
            double absDrop = this.energyDrop
                    + ((this.ticksSinceHit < 1)  // our bullet hit in between scans
                            ? Physics.bulletDamage(this.lastBulletPower)
                            : 0);
            // Robocode fire power ranges from 0.1 to 3. The small tolerances admit float error,
            // and waveTicks < 2 needs back-to-back scans.
            if( (absDrop <= -0.0999)
                    && (absDrop >= -3.0001)
                    && (this.waveTicks < 2) ) {
                // this is a hit or a fire
                if( this.debugger.isDebugEnabled(5) ) {
                    this.debugger.log("WAVE: delta=" + absDrop
                            + " hit_ticks=" + this.ticksSinceHit
                            + " hit_power=" + this.lastBulletPower);
                }
                // The wave gets the power that was detected, without our bullet's damage.
                Wave radarWave = new Wave(this.robot, this, -1 * absDrop);
                // Id 23 is the one WaveGun adds to its wave list.
                this.robot.fireEvent(23, new WaveEvent(radarWave));
                this.enemyWaves.add(radarWave);
                ++this.waveCount;
            }
        }
        
        // saved updated values as last recorded
        this.lastPosition.copyFrom(position);
        this.lastHeading  = enemy.getHeading();
        this.lastVelocity = enemy.getVelocity();
        this.energy        = enemy.getEnergy();
        
        // update trackers to match the last scanned values
        this.position.copyFrom(this.lastPosition);
        this.absBearing   = absBearing;
        this.bearing      = enemy.getBearing();
        this.distance     = enemy.getDistance();
        // 0 means the stored position is a fresh scan; update() increments it from there.
        this.ticksSinceScan = 0;
    }
    
    /**
     * Update the last record position of the enemy based on current
     * velocity and turn rate.
     * This method should usually be called at the beginning of a turn.
     * @return <code>true</code> if currently have a valid position estimate
     */
    public boolean update() {
        // Lost enemies are not projected.
        if( this.ticksSinceScan < 0 ) {
            return false;
        }
        
        // check for valid states
        if( this.ticksSinceScan > 0 ) {
            // update projected position and recalculate bearing/distance
            Vector2D newPosition = this.predictNextPosition();
            // Runs only once a tick has passed since the scan, so a fresh scan position is never
            // overwritten.
            this.position.copyFrom(newPosition);
            this.absBearing  = this.position.bearingDegreesFrom(this.robotState.position);
            this.bearing     = Vector2D.normalizeRelativeDegrees(
                    this.absBearing - this.robotState.heading);
            this.distance    = this.position.distance(this.robotState.position);
        } // end past last scan
        // ticksSinceHit also counts here, so the hit offset in recordScan applies only before the
        // next update.
        ++this.ticksSinceScan;
        ++this.ticksSinceHit;
        
        // draw the display items
        if( this.debugger.isDebugEnabled(2) ) {
            this.debugger.addPaintPoint(this.position,
                    Physics.robotHalfDiagonal - 2, 2);
        }
        return true;
    }
    
    
    /**
     * Predict the position of the enemy N ticks from now if maintains same
     * current velocity and turn rate.
     * @param futureTicks number of ticks in the future to simulate
     * @return estimated position of the enemy at simulated time
     */
    private Vector2D computePosition(long futureTicks) {
        // Projects futureTicks + ticksSinceScan ticks from the last scan: with ticksSinceScan 2,
        // predictNextPosition moves 3 ticks.
        Vector2D newPosition = new Vector2D(
                this.lastPosition.getX(), this.lastPosition.getY());
        if( Math.abs(this.headingChange) < 2.0) {
            // assume fairly linear movement if turn slow
            newPosition.add(Vector2D.fromPolarDegrees(
                    this.lastVelocity * (futureTicks + this.ticksSinceScan),
                    this.lastHeading));
        } else {
            // not likely going in a straight line so simulate each tick
            for( int i=0; i<futureTicks+this.ticksSinceScan; ++i ) {
                // assume same velocity and turn rate every tick
                newPosition.add(Vector2D.fromPolarDegrees(this.lastVelocity,
                        Vector2D.normalizeDegrees(this.lastHeading + (i * this.headingChange))));
            }
        }

        // In the per-tick branch, the heading grows by headingChange each tick from the last
        // heading: 90, 95, 100 for a change of 5.
        return newPosition;
    }
    
    /**
     * Predict the position of the enemy N ticks from now if maintains same
     * current velocity and turn rate.
     * @param futureTicks number of ticks in the future to simulate
     * @return estimated position of the enemy at simulated time
     */
    public Vector2D predictPosition(long futureTicks) {
        return this.computePosition(futureTicks);
    }

    /**
     * Predict the position of the enemy one tick after the current one.
     * @return estimated position of the enemy at simulated time
     */
    public Vector2D predictNextPosition() {
        return this.computePosition(1);
    }

}
