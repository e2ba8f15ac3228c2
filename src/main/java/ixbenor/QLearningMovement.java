package ixbenor;

import java.util.Iterator;

import robocode.BulletHitEvent;
import robocode.Event;
import robocode.HitByBulletEvent;

/**
 * Movement whose next step direction is chosen by a QLearner from 21 state inputs. Event rewards
 * are scaled by 1/800, summed in reward and passed to the learner on the next act call.
 */
public final class QLearningMovement extends Movement {
	private double alphaDecay = 0.0;
	private double epsilonDecay = 0.0;
	private double minAlpha = 0.0;
	private double minEpsilon = 0.0;

	private QLearner qLearner = null;
	private double reward = 0.0;
	private boolean learningEnabled = true;
	private boolean roundWon = false;
	private boolean roundLost = false;
	private Vector2D lastPosition = new Vector2D(0, 0);
	private long ticksSinceReversal = 0L;

	private double[] lastAction = null;
	private double[] previousAction = null;
	private WaveGun safetyModel = null;

    /**
     * Constructor for a reinforcement learning movement based on Q(lambda) learning.
     * States:
     *  - num enemies, center-mass dist, ticksSinceReversal, targetDist, targetDeltaEnergy,
     *    targetBearing, last move direction (2 values), speed, wall_retreat, wall_circle,
     *    wall_reverse, enemy_i relative bearings, distances and delta_energy (for up to 3 enemies)
     * Actions:
     *  - Direction of the next move relative to the aim bearing
     *  
     * @param robot			Pointer to the robot being controlled.
     * @param doLearning	Whether to do learning after each round.
     * @param epsilon		Probability of selecting a random action.
     * @param gamma			Discount rate.
     * @param lambda		Trace decay rate.
     * @param alpha			Learning rate.
     * @param alphaDecay	Round decay value for learning rate.
     * @param minAlpha		Minimum learning rate.
     * @param epsilonDecay	Round decay value for probability of random actions.
     * @param minEpsilon	Minimum probability value.
     */
	public QLearningMovement(ModularRobot robot, boolean doLearning,
			double epsilon, double gamma, double lambda, double alpha,
			double alphaDecay, double minAlpha, double epsilonDecay, double minEpsilon) {
		super(robot);
		
		learningEnabled = doLearning;
		this.alphaDecay = alphaDecay;
		this.minAlpha = minAlpha;
		this.epsilonDecay = epsilonDecay;
		this.minEpsilon = minEpsilon;

		// Each row is {number of basis functions, first center, last center} for one state input.
		// Row order must match the order of stateIn in act, since both are matched by position.
		final double[][] STATE_IN_WIDTHS = {
				{8, 1, 4},			// number of enemies
				{20, 0, 1000},		// distance to enemy center mass
				{16, 1, 80},		// ticks since last reverse
				{20, 0, 1000},		// target distance
				{20, -60, 60},		// target delta energy
				{8, -180, 180},		// target bearing
				{3, -1, 1},			// last move direction (y component)
				{3, -1, 1},			// last move direction (x component)
				{4, 0, 8},			// last speed
				{10, 0, 9},			// wall retreat distance
				{10, 0, 9},			// wall circle distance
				{10, 0, 9},			// wall reverse distance
				{8, -180, 180},		// enemy 1 bearing
				{20, 0, 1000},		// enemy 1 distance
				{20, -60, 60},		// enemy 1 delta energy
				{8, -180, 180},		// enemy 2 bearing
				{20, 0, 1000},		// enemy 2 distance
				{20, -60, 60},		// enemy 2 delta energy
				{8, -180, 180},		// enemy 3 bearing
				{20, 0, 1000},		// enemy 3 distance
				{20, -60, 60} };	// enemy 3 delta energy
        // Two action inputs, the (cos, sin) pair in [-1, 1] that candidateMoves returns for each
        // move.
        final double[][] ACTION_IN_WIDTHS = {
        		{3, -1, 1},			// move direction (cosine)
        		{3, -1, 1} };		// move direction (sine)

        GaussianBasis[] state_bases = new GaussianBasis[STATE_IN_WIDTHS.length];
        GaussianBasis[] action_bases = new GaussianBasis[ACTION_IN_WIDTHS.length];
        
        // set learning and exploration rates based on saved parameters
        double[] robotSettings = (double[])ModularRobot.loadData("MovementRL", "learning");
        if (robotSettings != null) {
        	epsilon = robotSettings[0];
        	alpha = robotSettings[1];
        } else {
        	logger.logAtLevel(1, "No learning data to set for MovementRL");
        }

        for (int i = 0; i < state_bases.length; i++) {
        	state_bases[i] = new GaussianBasis((int)STATE_IN_WIDTHS[i][0],
        			STATE_IN_WIDTHS[i][1], STATE_IN_WIDTHS[i][2]);
        }
        for (int i = 0; i < action_bases.length; i++) {
        	action_bases[i] = new GaussianBasis((int)ACTION_IN_WIDTHS[i][0],
        			ACTION_IN_WIDTHS[i][1], ACTION_IN_WIDTHS[i][2]);
        }

        // With learning disabled, both the learning rate and the random-action probability are
        // zero, so selection is greedy and the weights stay as loaded.
        qLearner = new QLearner(new LearningRate(learningEnabled ? alpha : 0), state_bases, action_bases,
        		learningEnabled ? epsilon : 0, gamma, lambda, 1.0, -1.0);
        
        // set parameters based on saved parameters (if any)
        double[] params = (double[])ModularRobot.loadData("MovementRL", "Qweights");
        if (params != null) {
        	// A false return is only logged, and the learner keeps the weights it was built with.
        	if (!qLearner.setWeights(params)) {
        		logger.logAtLevel(1, "Error setting parameters!");
        	}
        } else {
        	logger.logAtLevel(1, "No parameters to set for MovementRL");
        }
	}
	
	@Override
	public final void setRobot(ModularRobot robot) {
		super.setRobot(robot);
		
		// register for bullet, survival, death and new round events
		robot.addListener(1, this);
		robot.addListener(15, this);
		robot.addListener(4, this);
		robot.addListener(16, this);
		robot.addListener(7, this);
		robot.addListener(17, this);
		robot.addListener(9, this);
		robot.addListener(8, this);
		robot.addListener(20, this);
		
		// Keeps the same WaveGun object when a new robot instance is set, re-attaching it instead
		// of building a new one.
		if (safetyModel == null) {
			safetyModel = new WaveGun(robot);
		} else {
			safetyModel.attach(robot);
		}
	}

	@Override
	public final void onEvent(int type, Event e) {
		super.onEvent(type, e);
		
		BulletHitEvent bulletHit;
		HitByBulletEvent hitBy;
		
		switch (type) {
		case 1:
		case 15:
			// our bullet hit an enemy; some reward
			bulletHit = (BulletHitEvent)e;
			// Damage is divided by 800 to keep rewards small; a hit dealing 16 damage adds 16 /
			// 800 = 0.02.
			this.reward += Physics.bulletDamage(bulletHit.getBullet().getPower()) /
				800.0;
			if (logger.isDebugEnabled(2)) {
				logger.log("Reward: " +
						Physics.bulletDamage(bulletHit.getBullet().getPower()) +
						" damage to " + bulletHit.getBullet().getVictim());
			}
			// Victim energy below 0.001 counts as a kill and adds 20% of the tracker's
			// getBulletDamage value.
			if (bulletHit.getEnergy() < 0.001) {
				this.reward += enemies.getEnemy(bulletHit.getName()).getBulletDamage() * 0.2 /
					800.0;
			}
			if (logger.isDebugEnabled(2)) {
				logger.log("Reward: " +
						enemies.getEnemy(bulletHit.getName()).getBulletDamage() * 0.2 +
						" damage bonus for killing " + bulletHit.getBullet().getVictim());
			}
			break;
			
		case 4:
		case 16:
			// hit by enemy bullet, punishment
			hitBy = (HitByBulletEvent)e;
			this.reward -= Physics.bulletDamage(hitBy.getPower()) /
				800.0;
			if (logger.isDebugEnabled(2)) {
				logger.log("Punish: " + Physics.bulletDamage(hitBy.getPower()) +
						" damage, " + state.others + " enemies");
			}
			break;

		case 7:
		case 17:
			// reward for surviving
			this.reward += 50.0  / 800.0;
			if (logger.isDebugEnabled(2)) {
				logger.log("Reward: 50 points for survival");
			}
			break;
			
		case 8:
			// punishment for dying
			this.reward -= state.others * 50.0 / 800.0;
			if (logger.isDebugEnabled(2)) {
				logger.log("Punish: -50 points for dying");
			}
			// One last selection hands the pending reward to the learner before learn closes the
			// episode. roundLost is set only afterwards, so this call still learns.
			this.act(null);
			learn();
			this.roundLost = true;
			break;
			
		case 9:
			// reward for being the last survivor
			this.reward += state.maxOthers * 10.0 / 800.0;
			if (logger.isDebugEnabled(2)) {
				logger.log("Reward: " + state.maxOthers * 10 + " points for last survivor");
			}
			// Same order as on death: learn from the final reward first, then set the flag that
			// stops learning.
			this.act(null);
			learn();
			this.roundWon = true;
			break;
			
		case 20:
			// Clears the round flags and any leftover reward so learning resumes in the new round.
			this.roundWon = false;
			this.roundLost = false;
			this.reward = 0;
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Weights are saved even when learning is disabled. Each rate is lowered by a fixed step and
	 * clamped with Math.max, then stored for the constructor of the next instance to load.
	 */
	private final void learn() {
		// save Q weights (function approximation) to robot class static
		ModularRobot.saveData("MovementRL", "Qweights", qLearner.getWeights());
		qLearner.endEpisode();
		if (learningEnabled) {
			qLearner.setEpsilon(Math.max(minEpsilon, qLearner.getEpsilon() - epsilonDecay));
			LearningRate lr = qLearner.learningRate;
			lr.setRate(Math.max(minAlpha, lr.getRate() - alphaDecay));
			// save learning rates (epsilon and alpha) to robot class (for all instances)
			ModularRobot.saveData("MovementRL", "learning", new double[]{qLearner.getEpsilon(), lr.getRate()});
		}
		// Reward collected after the episode ends is dropped.
		reward = 0;
	}
	
	@Override
	public final void act(EnemyTracker aimTarget) {
		// Covers act running before setRobot has created the model.
		if (safetyModel == null) {
			safetyModel = new WaveGun(robot);
		}
		safetyModel.update();
		
		int scannedCount = enemies.scannedCount;
		// default to the closest enemy
		if (scannedCount > 0 && aimTarget == null) {
			aimTarget = enemies.nearestEnemy;
		}
		double absAimBearing = aimTarget != null ? aimTarget.getAbsBearing() : 0;

		// get relative bearing to center-mass of enemies
		Vector2D enemyCenter = new Vector2D(0, 0);
		double relativeBearing = 0;
		double bearingToTarget;
		
		// Sums the positions of tracked enemies and divides by scannedCount to get their center.
		if (scannedCount > 0 && aimTarget != null) {
			Iterator it = enemies.keySet().iterator();
			EnemyTracker et = null;

			// sum the positions of all tracked enemies
			while (it.hasNext()) {
				et = enemies.getEnemy((String)it.next());
				if (et.isTracked()) {
					enemyCenter.add(et.getPosition());
				}
			}
			enemyCenter.setXY(enemyCenter.getX() / scannedCount,
					enemyCenter.getY() / scannedCount);
			// get relative bearing to center mass of all scanned robots
			bearingToTarget = enemyCenter.bearingDegreesFrom(state.position);

			// relative to the target, mirrored when moving counter to it
			relativeBearing = Vector2D.normalizeRelativeDegrees(bearingToTarget - absAimBearing);
			// When the heading lies on the negative side of the aim bearing, bearings are negated,
			// so moving either way around the target gives the same state.
			if (Vector2D.normalizeRelativeDegrees(state.movingHeading - absAimBearing) < 0) {
				relativeBearing = -relativeBearing;
			}

		} else {
			// no target, aim from the center of the field
			enemyCenter.setXY(state.fieldWidth / 2.0, state.fieldHeight / 2.0);
			absAimBearing = enemyCenter.bearingDegreesFrom(state.position);
		}
		
		// last move direction relative to the aim bearing (zero when nearly stopped)
		double[] lastMove = {0.0, 0.0};
		// Below speed 1 both last-move inputs stay 0.
		if (state.speed >= 1.0) {
			Vector2D moveVector = Vector2D.fromPolarDegrees(1.0, state.movingHeading - absAimBearing);
			// The y component goes first, matching the row order in STATE_IN_WIDTHS.
			lastMove[0] = moveVector.getY();
			lastMove[1] = moveVector.getX();
		}
		
		// get enemies
		EnemyTracker enemy1 = null;
		EnemyTracker enemy2 = null;
		EnemyTracker enemy3 = null;
		
		// Fills up to three slots by distance rank, skipping the aim target, which takes one rank.
		// Each slot needs one more scanned enemy than its index.
		if (scannedCount > 1) {
			enemy1 = enemies.getRanked(0);
			if (enemy1 == aimTarget) {
				enemy1 = enemies.getRanked(1);
			}
		}
		if (scannedCount > 2) {
			enemy2 = enemies.getRanked(1);
			if (enemy2 == aimTarget || enemy2 == enemy1) {
				enemy2 = enemies.getRanked(2);
			}
		}
		if (scannedCount > 3) {
			enemy3 = enemies.getRanked(2);
			if (enemy3 == aimTarget || enemy3 == enemy2) {
				enemy3 = enemies.getRanked(3);
			}
		}
		
		double enemy1Bearing = enemy1 != null ? enemy1.getAbsBearing() : 0;
		double enemy2Bearing = enemy2 != null ? enemy2.getAbsBearing() : 0;
		double enemy3Bearing = enemy3 != null ? enemy3.getAbsBearing() : 0;

		// mirror bearings when moving counter bearing
		boolean mirror = (Vector2D.normalizeRelativeDegrees(state.movingHeading - absAimBearing) < 0);
		if (enemy1 != null) {
			enemy1Bearing = Vector2D.normalizeRelativeDegrees(
					enemy1.getAbsBearing() - absAimBearing);
			if (mirror) { enemy1Bearing = -enemy1Bearing; }
		}
		if (enemy2 != null) {
			enemy2Bearing = Vector2D.normalizeRelativeDegrees(
					enemy2.getAbsBearing() - absAimBearing);
			if (mirror) { enemy2Bearing = -enemy2Bearing; }
		}
		if (enemy3 != null) {
			enemy3Bearing = Vector2D.normalizeRelativeDegrees(
					enemy3.getAbsBearing() - absAimBearing);
			if (mirror) { enemy3Bearing = -enemy3Bearing; }
		}
		
		// Distances to the wall along three fixed directions relative to the aim bearing. stateIn
		// divides them by Physics.robotDiagonal to fit the 0 to 9 range.
		double wallRetreat = state.distanceToWall(wallBearing(-1, 0, absAimBearing));
		double wallCircle = state.distanceToWall(wallBearing(0, 1, absAimBearing));
		double wallReverse = state.distanceToWall(wallBearing(0, -1, absAimBearing));
		if (logger.isDebugEnabled(5)) {
			logger.log("Walls: Ret=" + wallRetreat + "  Cir=" + wallCircle +
				"  Rev=" + wallReverse);
		}

		// get array of state variables
		double[] stateIn = {
			// state variables:
			// # enemies, enemy cm dist, ticks since last reverse, target distance,
			// target delta energy, target bearing, last move direction (2 values),
			// speed, wall_retreat, wall_circle, wall_reverse,
			// enemy_i bearings, enemy_i distances and enemy_i delta_energy (for up to 3 enemies)
			state.others, enemyCenter.distance(state.position), ticksSinceReversal,
			aimTarget != null ? aimTarget.getDistance() : 1200,
			aimTarget != null ? (aimTarget.getEnergy() - state.energy) : 0,
			relativeBearing,
			lastMove[0], lastMove[1], state.speed,
			wallRetreat / Physics.robotDiagonal,
			wallCircle / Physics.robotDiagonal,
			wallReverse / Physics.robotDiagonal,
			enemy1Bearing,
			enemy1 != null ? enemy1.getDistance() : 1200,
			enemy1 != null ? (enemy1.getEnergy() - state.energy) : 0,
			enemy2Bearing,
			enemy2 != null ? enemy2.getDistance() : 1200,
			enemy2 != null ? (enemy2.getEnergy() - state.energy) : 0,
			enemy3Bearing,
			enemy3 != null ? enemy3.getDistance() : 1200,
			enemy3 != null ? (enemy3.getEnergy() - state.energy) : 0
		};

		double[][] actionsIn;
		
		// list of available move directions relative to the aim bearing,
		// filtered by walls and danger
		actionsIn = candidateMoves(absAimBearing);

		int learnerSelection;
		// Once the round is won or lost, selection continues with zero reward and no learning, so
		// the final reward is not applied twice.
		if (learningEnabled && !roundWon && !roundLost) {
			learnerSelection = qLearner.selectAction(stateIn, actionsIn, true, reward);
		} else {
			// paused or ending round, so just get action
			learnerSelection = qLearner.selectAction(stateIn, actionsIn, false, 0.0);
		}

		if (reward != 0 && logger.isDebugEnabled(2)) {
			logger.log((state.others < 1 ? "FINAL " : "") + "Reward = " + reward);
		}

		if (logger.isDebugEnabled(3)) {
			logger.log("Selected action " + learnerSelection + "of "
					+ actionsIn.length + " Move=" + actionsIn[learnerSelection][0] + ","
					+ actionsIn[learnerSelection][1] + " (Reward=" + reward + " Q="
					+ qLearner.getLastQValue() + ")");
		}
		reward = 0.0;
		lastAction = actionsIn[learnerSelection];

		// A reversal is a sign change of the sine component between consecutive actions; a zero on
		// either side does not count.
		if ((previousAction != null
				&& (lastAction[1] > 0 && previousAction[1] < 0 || lastAction[1] < 0
						&& previousAction[1] > 0))) {
			ticksSinceReversal = 0;
		} else {
			ticksSinceReversal++;
		}

		// destination is the same object as lastPosition, so each act call updates it in place.
		// The target point is one Physics.robotDiagonal from the current position in the chosen
		// direction, or the current position itself for standing still.
		lastPosition.copyFrom(state.position);
		lastPosition.add(toPoint(lastAction[0], lastAction[1], absAimBearing));
		destination = lastPosition;
		super.act(aimTarget);
		previousAction = lastAction;
	}

	
	/**
	 * Builds an array of candidate moves.
	 * 
	 * @param absAimBearing
	 * @return The list of moves as an array of doubles[cos, sin] giving the
	 * 	move direction relative to the aim bearing.
	 */
	
	private double[][] candidateMoves(double absAimBearing) {
		// 17 candidates: standing still, plus 16 directions 22.5 degrees apart, as (cos, sin)
		// relative to the aim bearing.
		int maxActions = 16;
		int totalActions = maxActions + 1;
		double[][] targets, actionsIn = new double[totalActions][4];
		int next = 0;
		int countUnsafe = 0;
		int countSafe = 0;
		
		// create list of possible moves, marking those in the field and those flagged by the safety model
		double cos, sin, inFieldFlag, unsafeFlag;
		Vector2D actionPoint = new Vector2D();
		
		for (int i = -1; i < maxActions; i++) {
			// first candidate is standing still
			cos = i < 0 ? 0 : Math.cos(((double) i / (maxActions)) * 2.0 * Math.PI);
			sin = i < 0 ? 0 : Math.sin(((double) i / (maxActions)) * 2.0 * Math.PI);
			actionPoint.setLocation(state.position);
			actionPoint.add(toPoint(cos, sin, absAimBearing));
			// Columns 2 and 3 hold +1/-1 flags: inside the field with a half-diagonal margin, and
			// the isPositionUnsafe result.
			inFieldFlag = state.isInField(actionPoint, Physics.robotHalfDiagonal)
				? 1.0 : -1.0;
			unsafeFlag = safetyModel.isPositionUnsafe(actionPoint) ? 1.0 : -1.0;
			actionsIn[next] = new double[]{cos, sin, inFieldFlag, unsafeFlag};
			next++;
			// Only moves inside the field are counted, split into safe and unsafe ones.
			if (inFieldFlag > 0) {
				if (unsafeFlag < 0) {
					countSafe++;
				} else {
					countUnsafe++;
				}
			}
		}

		// With no energy, or no move inside the field, the only action offered is (0, 0).
		if (state.energy < 0.001 || (countSafe < 1 && countUnsafe < 1)) {
			// no energy or no move inside the field: stay put
			targets = new double[1][2];
			targets[0] = new double[]{0, 0};
		} else {
			// Safe in-field moves are offered first, the unsafe ones only when there is no safe one.
			boolean useUnsafe = (countSafe < 1 && countUnsafe > 0);
			int countValid = countSafe;
			if (useUnsafe) {
				countValid = countUnsafe;
				if (logger.isDebugEnabled(3)) {
					logger.log("No safe moves available; selecting from " + countUnsafe
							+ " unsafe actions");
				}
			}
			next = 0;
			targets = new double[countValid][2];
			for (int j = 0; j < actionsIn.length; j++) {
				if (actionsIn[j][2] > 0
						&& (actionsIn[j][3] < 0 || useUnsafe)) {
					targets[next++] = new double[] { actionsIn[j][0],
							actionsIn[j][1] };
					// countValid equals the number of matching rows, so the array is always
					// exactly filled.
					if (next >= targets.length) {
						break;
					}
				}
			}
		}

		return targets;
	}
	
	/**
	 * Returns a point relative to the current position, rotated to aim
	 * @param relX
	 * @param relY
	 * @param aimBearing
	 * @return
	 */
	private static Vector2D toPoint(double relX, double relY, double aimBearing) {
		// X and y are swapped when building the point. Its length is scaled by
		// Physics.robotDiagonal, so a unit move goes one diagonal and the zero move stays put.
		Vector2D point = new Vector2D(relY, relX);
		double actionBearing = point.bearingDegrees();
		point.setLocation(Vector2D.fromPolarDegrees(Physics.robotDiagonal * point.distance(0, 0),
				aimBearing + actionBearing));
		return point;
	}

	/**
	 * Returns the bearing of a relative direction, rotated by the aim bearing
	 * and normalized.
	 * @param relX X position relative to origin
	 * @param relY Y position relative to origin
	 * @param aimBearing Aim bearing in degrees
	 * @return
	 */
	private static double wallBearing(double relX, double relY, double aimBearing) {
		// act passes the bearing to state.distanceToWall.
		Vector2D v = new Vector2D(relX, relY);
		double bearing = v.bearingDegrees();
		bearing = Vector2D.normalizeRelativeDegrees(aimBearing + bearing);
		return bearing;
	}
}
