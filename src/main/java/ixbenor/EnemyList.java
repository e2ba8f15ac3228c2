package ixbenor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import robocode.Event;
import robocode.ScannedRobotEvent;

/**
 * Keeps track of information on the robots found in the current round.
 */
public final class EnemyList extends HashMap implements RobotEventListener {
	private ModularRobot robot = null;
	Logger logger = null;

	/**
	 * Count of enemies seen yet this round.
	 */
	int activeCount = 0;
	/**
	 * Count of enemies that are still alive.
	 */
	int liveCount = 0;
	/**
	 * Count of enemies that were scanned this turn.
	 */
	int scannedCount = 0;
	/**
	 * Enemy with the fewest ticks since its scan (most recently scanned).
	 */
	EnemyTracker latestScannedEnemy = null;
	/**
	 * Closest enemy by distance this turn.
	 */
	EnemyTracker nearestEnemy = null;
	/**
	 * Enemy nearest to the current gun heading this turn.
	 */
	EnemyTracker nearestBearing = null;
	/**
	 * Enemies ranked by distance this turn.
	 */
	ArrayList rankedEnemies = new ArrayList(10);
	/**
	 * Most ticks since a scan among the live enemies this turn.
	 */
	long maxTicksSinceScan = -1L;
	
	/**
	 * @see #attach(ModularRobot)
	 */
	public EnemyList(ModularRobot robot) {
		super();
		attach(robot);
	}
	
	/**
	 * @see #attach(ModularRobot)
	 */
	public EnemyList() {
		super();
	}

	/**
	 * Sets the map's owner.
	 * @param owner The robot that this EnemyList belongs to.
	 */
	public final void attach(ModularRobot owner) {
		this.robot = owner;
		this.logger = robot.logger;

		// listen for scan events
		robot.addListener(0, this);
        
		// Trackers already in the map are moved to the new owner, so the list carries over between
		// owner instances.
		Iterator i = this.keySet().iterator();
    	EnemyTracker e;
		
		// attach all EnemyTrackers to owner
		while (i.hasNext()) {
			e = this.getEnemy((String)i.next());
			e.attach(owner);
		}
	}

	/**
	 * Handles new scan events by creating robot tracking objects for new robots
	 * the first time they are found.
	 */
	public final void onEvent(int type, Event e) {
		switch (type) {
		case 0:
			ScannedRobotEvent scanned = (ScannedRobotEvent)e;
			// Only the first sighting creates a tracker; later scans never replace it.
			if (!this.containsKey(scanned.getName())) {
				this.put(scanned.getName(), robot.createTracker(scanned));
				if (logger.isDebugEnabled(5)) {
					logger.log("Added " + scanned.getName() + " to enemy list");
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns the enemy with the given name, if available.
	 * @param name The enemy's name
	 * @return The enemy's tracker object or <value>null</value> if it is not known.
	 */
	public final EnemyTracker getEnemy(String name) {
	    return (EnemyTracker)this.get(name);
	}
	
	/**
	 * Updates all EnemyTracker objects and performs processing to determine 
	 * certain useful bits of information such as closest enemy, enemies ranked
	 * by distance, and so on.
	 * 
	 * @param ownerState The updated position state information for the owner
	 * 	of the list, in order to avoid duplicate calls to get this.
	 * @param ticks Reference time to determine active enemies.
	 */

	public final void update(RobotState ownerState, long ticks) {
        // Start values: -1 means no tick count yet, and 9999 exceeds any bearing
        // difference (at most 180) or expected distance.
        long scan_value = -1;
        double bearing_value = 9999;
        double distance_value = 9999;
        
        // latestScannedEnemy, nearestEnemy and nearestBearing are not reset, so they keep earlier
        // values when no enemy qualifies this turn.
        activeCount = 0;
        liveCount = 0;
        scannedCount = 0;
        maxTicksSinceScan = 0;
        rankedEnemies.clear();
        
        EnemyTracker e;

        Iterator i = this.keySet().iterator();
        
        while (i.hasNext()) {
        	e = getEnemy((String)i.next());
        	// Only trackers whose update returns true are counted, compared or ranked.
        	if (e.update()) {
        		liveCount++;
        		if (e.isScannedBefore(ticks)) {
        			activeCount++;
        		}
        		if (e.isTracked()) {
        			scannedCount++;
        		}
        		
        		// find who was scanned most recently
        		if (scan_value < 0 || e.getTicksSinceScan() < scan_value) {
        			scan_value = e.getTicksSinceScan();
        			latestScannedEnemy = e;
        		}
        		
        		// Starts at 0, so it ends as the largest getTicksSinceScan among live enemies, or
        		// 0 if none.
        		if (e.getTicksSinceScan() > maxTicksSinceScan) {
        			maxTicksSinceScan = e.getTicksSinceScan();
        		}

        		if (e.getTicksSinceScan() < 1) {
        			logger.log("EnemyList:  found scan_value of " +
        					e.getTicksSinceScan() + " for " + e.getName());
        		}
        		
        		// find who is closest
        		if (e.getDistance() < distance_value) {
        			distance_value = e.getDistance();
        			nearestEnemy = e;
        		}
        		
        		boolean added = false;
                boolean isTracked = e.isTracked();

        		// insert tracked enemies sorted by distance, ahead of untracked ones
                if (isTracked) {
                    for (int r = 0; r < rankedEnemies.size(); r++) {
                    	EnemyTracker ranked = (EnemyTracker)rankedEnemies.get(r);
                    	if (!ranked.isTracked() || ranked.getDistance() > e.getDistance()) {
                    		rankedEnemies.add(r, e);
                    		added = true;
                    		break;
                    	}
                    }
                }
                if (!added) {
                	rankedEnemies.add(e);
                }

                // find who is closest to our current gun heading
                double bearing = e.getAbsBearing();
                // Absolute angle between the gun heading and the enemy, from 0 to 180.
                bearing = Math.abs(Vector2D.normalizeRelativeDegrees(bearing -
                        ownerState.gunHeading));
                if (bearing < bearing_value) {
                    bearing_value = bearing;
                    nearestBearing = e;
                }
        	}
        }
    }
    
    /**
     * Out-of-range ranks return null, so callers may ask past the end of the list.
     */
    public final EnemyTracker getRanked(int n) {
        if (n < 0 || n >= rankedEnemies.size()) {
            return null;
        } else {
            return (EnemyTracker)rankedEnemies.get(n);
        }
    }
}
