package ixbenor;

import java.util.ArrayList;

/**
 * Network that attempts to predict future feature vectors within a
 * set tolerance.
 * Each new feature vector is immediately compared to the predicted
 * value.
 * If outside the tolerance, the network is trained accordingly.
 * The history size is fixed and can't be expanded.
 *
 */
public final class SequenceNetwork extends NeuralNetwork {
    
    ////////////////////////////////////////////////////////////////////////////
    // attributes
    ////////////////////////////////////////////////////////////////////////////
    
    private int featureCount = 0;
    private int historyLength = 0;
    private int extraInputs = 0;
    private int totalInputs = 0;
    private int stepSize = 0;
    private ArrayList history;
    private ArrayList predictions;
    private ArrayList recentHistory;
    private double errorThreshold = 0.02;
    private double lastError = 0.0;
    
    ////////////////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Custom constructor with full control over parameters.
     * @param featureCount number of features to analyze
     * @param historyLength number of feature vectors to use
     * @param extraInputs number of final inputs that represent constants (ignored)
     * @param hiddenNodes number of hidden layer nodes
     * @param learnRate alpha (adjustment rate for training operations)
     * @param momentum eta (influence of previous delta on current)
     * @param weightDecay controls decay (higher=faster, 0=none)
     * @param errorThreshold error at or above which a new feature vector is trained
     */
    private SequenceNetwork(int featureCount, int historyLength, int extraInputs,
            int hiddenNodes, double learnRate, double momentum,
            double weightDecay, double errorThreshold) {
        // Inputs are featureCount * historyLength and outputs are featureCount, so one call
        // predicts one step. The public constructor gives 40 inputs, 15 hidden nodes and 2
        // outputs.
        super(new int[] {
            featureCount * historyLength,
            hiddenNodes,
            featureCount
        }, learnRate, momentum, weightDecay);
        
        this.featureCount = featureCount;
        this.historyLength = historyLength;
        // extraInputs is always 0 whatever is passed. So totalInputs = featureCount *
        // historyLength, stepSize = featureCount, and the extraInputs > 0 branches never run.
        this.extraInputs = 0;
        this.totalInputs = (this.featureCount * this.historyLength)
                + this.extraInputs;
        this.stepSize = this.featureCount + this.extraInputs;
        this.errorThreshold = errorThreshold;
        // Sized historyLength + 1 because history briefly holds one extra step before it is
        // trimmed.
        this.history = new ArrayList(this.historyLength + 1);
        this.predictions = new ArrayList(this.historyLength + 1);
        this.recentHistory = null;
    }
    
    /**
     * Constructor with fixed sizes (2 features, 20 history steps,
     * 15 hidden nodes, no weight decay); the given sizes and weight
     * decay are ignored.
     * @param featureCount number of features to analyze
     * @param historyLength number of feature vectors to use
     * @param extraInputs number of final inputs that represent constants
     * @param learnRate alpha (adjustment rate for training operations)
     * @param momentum eta (influence of previous delta on current)
     * @param weightDecay controls decay (higher=faster, 0=none)
     * @param errorThreshold error at or above which a new feature vector is trained
     */
    public SequenceNetwork(int featureCount, int historyLength, int extraInputs,
            double learnRate, double momentum, double weightDecay,
            double errorThreshold) {
        // featureCount, historyLength, extraInputs and weightDecay are not used; the fixed values
        // above apply.
        this(2, 20, 0, 15, learnRate, momentum, 0.0, errorThreshold);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // utility methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Discards all history and predictions.
     */
    public final void reset() {
        this.history.clear();
        this.predictions.clear();
        if( this.recentHistory != null ) {
            this.recentHistory.clear();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // training methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Adds a new time step to history.
     * If existing history is too long, it will be reduced.
     * Also checks how far out our prediction was from the real value
     * and trains based on that.
     * @param timeStep array of features for the current time step
     * @param truth whether this is actual history or still a prediction
     * @return success flag to indicate if new time step was recorded
     */
    public final boolean addSample(double[] timeStep, boolean truth) {
        // Each sample must hold exactly stepSize values, which is 2 with the public constructor.
        if( timeStep.length != this.stepSize ) {
            // must add correct number of inputs in one call
            return false;
        }
        
        // compare new input to predicted value from history
        if( truth && (this.history.size() >= this.historyLength) ) {
            // Runs only once history is full. It predicts from the history before the new step is
            // added, so the new step is the target.
            this.setInputs(this.buildInput(this.history));
            double[] predicted = this.getOutputs();
            this.lastError = 0.0;
            for( int index=0; index<this.featureCount; ++index ) {
                double difference = timeStep[index] - predicted[index];
                this.lastError += difference * difference;
            }
            // The error is a summed square. For example, predicted (0.1, 0.2) against actual (0.2,
            // 0.3) gives 0.02, which is not below 0.02, so it trains. The negated form also trains
            // on NaN.
            if( !(this.lastError < this.errorThreshold) ) {
                // prediction too far off - train on the real value
                this.train(timeStep);
            }
        }
        
        // store and trim history
        this.history.add(timeStep);
        if( this.history.size() > this.historyLength ) {
            this.history.remove(0);
        }
        // Shallow copy: predict appends to and trims recentHistory without changing history, but
        // both share the same arrays.
        this.recentHistory = (ArrayList)this.history.clone();
        // Cached predictions no longer hold once a new step arrives.
        this.predictions.clear();
        
        return true;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // prediction methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Predict future feature vectors based on existing history.
     * Negative distances allow you to return history as well.
     * Calling this method again will append more timesteps to the prediction
     * series (i.e., not replace it).
     * @param timesteps number of future predictions (negative returns history too)
     * @return the requested time step
     */
    public final double[] predict(int timesteps) {
        // Before any sample, a zero array of stepSize is returned.
        if( this.history.size() < 1 ) {
            // we haven't been taught anything
            return new double[this.stepSize];
        }
        if( timesteps < 1 ) {
            // index is before beginning of prediction series
            int historyIndex = this.history.size() + timesteps - 1;
            // 0 returns the latest sample, -1 the one before. With 20 samples, -3 gives index 16.
            // The stored array itself is returned, so changing it changes history.
            if( historyIndex < 0 ) {
                // you're history index is too negative (from array size)
                return new double[this.stepSize];
            } else {
                // return the call for a history index
                return (double[])this.history.get(historyIndex);
            }
        }
        
        // Steps already predicted since the last addSample are served from the cache.
        if( timesteps <= this.predictions.size() ) {
            // already calculated the predictions for this far out
            return (double[])this.predictions.get(timesteps-1);
        }
        
        double[] prediction = null;
        double buffer[] = null;
        double[] input = null;
        
        // pull the constants from most recent time step
        if( this.extraInputs > 0 ) {
            buffer = (double[])this.recentHistory.get(this.recentHistory.size() - 1);
            System.arraycopy(buffer, this.featureCount, input, 0, this.extraInputs);
        }
        
        // loop thru and predict time steps
        for( int index=this.predictions.size(); index<timesteps; ++index ) {
            // get the latest timestep prediction
            this.setInputs(this.buildInput(this.recentHistory));
            // Each prediction is fed back into recentHistory, so step n is built from n-1 earlier
            // predictions. predict(5) after predict(3) computes only steps 4 and 5.
            prediction = this.getOutputs();
            
            // re-add the constants then add the new timestep
            if( this.extraInputs > 0 ) {
                buffer = new double[this.stepSize];
                System.arraycopy(prediction, 0, buffer, 0, this.featureCount);
                System.arraycopy(input, 0, buffer, this.featureCount, this.extraInputs);
                prediction = buffer;
            }
            this.predictions.add(prediction);
            this.recentHistory.add(prediction);
            
            // chop off the oldest event
            if( this.recentHistory.size() > this.historyLength ) {
                this.recentHistory.remove(0);
            }
        }
        
        return prediction;
    }
    
    /**
     * Creates a new complete input vector from list of history timesteps.
     * @param source List of historical timesteps to condense down
     * @return input vector to pass to network
     */
    private double[] buildInput(ArrayList source) {
        // Oldest step first. If source holds fewer than historyLength steps, the tail of the input
        // stays zero.
        double[] input = new double[this.totalInputs];
        
        // constants go at the start
        if( this.extraInputs > 0 ) {
            System.arraycopy(
                    source.get(source.size() - 1), this.featureCount,
                    input, 0, this.extraInputs);
        }
        
        // pull in historical feature vectors
        for( int index=0; index<source.size(); ++index ) {
            System.arraycopy(
                    source.get(index), 0,
                    input, (index * this.featureCount) + this.extraInputs,
                    this.featureCount);
        }

        return input;
    }
}
