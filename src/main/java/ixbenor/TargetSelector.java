package ixbenor;

/**
 * Based on closest to gunTarget, this algorithm attempts to prevent
 * unnecessary switching between targets.
 */
public final class TargetSelector
        extends MovementBase {
    
    // trackers
    private EnemyTracker target = null;
    private double switchThreshold = -1;
    private double minTargetDistance = Physics.robotDiagonal * 2.0;
    
    /** Creates a new instance of TargetSelector */
    public TargetSelector(ModularRobot robot) {
        super(robot);
    }
    
    /** Executes the targeting algorithm to select the best enemy. */
    @Override
    public final void update() {
        // calculate threshold
        if( this.switchThreshold < 0 ) {
            // Set on the first update from the field size, then fixed. It is 15% of the shorter
            // side: an 800x600 field gives 90.
            this.switchThreshold =
                    Math.min(this.state.fieldHeight, this.state.fieldWidth) * 0.15;
        }
        
        EnemyTracker nearest = this.enemies.nearestEnemy;
        
        // ensure current target is valid
        if( (this.target == null)
                || (nearest == null)
                || (this.target == nearest)
                || (this.target.isTracked() == false)
                || (this.target.getDistance() <= this.minTargetDistance) ) {
            // no target, current target not tracked or already too close
            if( nearest != null ) {
                this.target = nearest;
            }
        } else {
            // only switch to nearest if far enough away
            if( (this.target.getDistance() > nearest.getDistance()
                            + this.switchThreshold)
                    || (nearest.getDistance() < this.minTargetDistance) ) {
                this.target = nearest;
            }
        }
        
        if( this.target != null ) {
            if( this.logger.isDebugEnabled(7) ) {
                this.logger.log("Selected target "
                        + this.target.getName());
            }
        }
    }
    
    /** Return the best target for our bot (determined by update method). */
    @Override
    public final EnemyTracker getTarget() {
        return this.target;
    }
    
}
