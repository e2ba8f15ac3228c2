package ixbenor;

/**
 * Handles aim targeting for a gun. This simple version predicts the enemy
 * position at the time a bullet fired from our robot's location would reach it.
 * 
 */
public final class PositionPredictor extends Gunner {
    /**
     * Creates a new instance of the default targeting system.
     */
    public PositionPredictor(ModularRobot robot) {
    	super(robot);
    }

    /**
     * Provides aim position prediction.
     */
	@Override
	public final Vector2D predictAim(EnemyTracker target, double power) {
		double bulletSpeed = Physics.bulletSpeed(power);
		Vector2D position = state.position;
        Vector2D aimPosition = null;
        long expectedTime;
        // The first guess is the flight time to the target's current distance.
        long guessTime = Math.round(target.getDistance() / bulletSpeed);
        int direction = 0;
        
        // step the guessed flight time until it matches the expected flight time
        while (true) {
            aimPosition = target.predictPosition(guessTime);
            
			if (logger.isDebugEnabled(2)) {
				logger.addPaintPoint(aimPosition, Physics.robotHalfDiagonal, 1);
			}
			
            // Rounding to whole ticks lets guess and expected time become equal.
            expectedTime = Math.round(aimPosition.distance(position) / bulletSpeed);
            // The step direction is fixed on the first pass. The loop stops when the guess meets
            // or passes the expected time and returns the position predicted for that guess.
            if (direction == 0) {
            	direction = expectedTime > guessTime ? 1 : -1;
            }

            if (expectedTime == guessTime || 
            		(direction > 0 && guessTime > expectedTime) ||
            		(direction < 0 && guessTime < expectedTime)) {
                break;
            } else {
                guessTime += direction;
            }
        }
        
        return aimPosition;
    }
}
