package ixbenor;

public final class GuessFactorStats {
    
    /**
     * 41 bins, index = round(gf * 20 + 20), so bin 20 is factor 0 and each bin covers 0.05.
     */
    double[] bins = new double[41];
    
    /**
     * Creates a new instance of GuessFactorStats.
     * @param parent owning gun (unused)
     */
    public GuessFactorStats(WaveGun parent) {
        // Seeded with one hit at 0, so an empty table picks the center.
        this.addHit(0.0);
    }
    
    /**
     * Add a new guess factor to the accumulator.
     * @param guessFactor float in range [-1, 1]
     */
    public final void addHit(double guessFactor) {
        // For example, 0.49 gives round(29.8) = 30. Values beyond plus or minus 1 land in the end
        // bins.
        long coord = Math.max(0,
                Math.min(this.bins.length - 1,
                Math.round(guessFactor * 20.0
                + 20.0)));
        this.bins[(int)coord] += 1;
    }
    
    /**
     * Retrieve the guess factor we think the bot should fire to.
     * @param safeFactor float in range [-1, 1] of full safe floor
     * @return float in range [-1, 1] of the safest place to fire
     */
    public final double getBestGuessFactor(double safeFactor) {
        // Rounds safeFactor * 20 to an odd integer: ceil when ceil is odd, else floor. So 2.4
        // gives 3 and 3.4 also gives 3.
        int safeCoord = (int)(
                (Math.ceil(safeFactor * 20.0)
                        % 2.0)
                        > 0.0
                ? Math.ceil(safeFactor * 20.0)
                : Math.floor(safeFactor * 20.0));
        
        // first smooth out the bins with a low-pass filter
        int smooth = (safeCoord - 1) / 2;
        // The window half-width is (safeCoord - 1) / 2: 3 gives 1 (three bins), and 1 or less
        // gives 0 (single bin).
        double bestCount = 0.0;
        int bestCoord = 0;
        int bestStreak = 0;
        for( int xFilt=0; xFilt<this.bins.length; ++xFilt ) {
            // bins beyond the edges repeat the end bins
            int total = 0;
            for( int xLoop=0-smooth; xLoop<smooth+1; ++xLoop )
            {
                total += (xFilt + xLoop < 0)
                    ? this.bins[0]
                    : (xFilt + xLoop < this.bins.length)
                    ? this.bins[xFilt + xLoop]
                    : this.bins[this.bins.length - 1];
            }
            
            // Later bins win ties. bestStreak counts a run of equal best totals, and the result is
            // the middle of that run: equal bins 25 to 27 give (27 - 1 - 20) / 20 = 0.3.
            if( total > bestCount - 0.001 ) {
                if( (bestCoord == xFilt - 1)
                        && (total < bestCount + 0.001) ) {
                    ++bestStreak;
                } else {
                    bestStreak = 0;
                }
                bestCount = Math.max(total, bestCount);
                bestCoord = xFilt;
            }
        }
        
        return Math.max(-1,
                Math.min(1,
                (bestCoord - (bestStreak / 2.0)
                            - 20.0)
                            / 20.0));
    }
    
}
