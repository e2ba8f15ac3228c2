package ixbenor;

/**
 * Feed-forward Neural Network with a variable number of layers.
 * Setup with nodes per layer, learn rate, momentum and
 * decay rates.
 * Set inputs, get outputs and train() to feed it data.
 * Weights can be loaded with setWeights().
 */
public class NeuralNetwork {
    
    ////////////////////////////////////////////////////////////////////////////
    // attributes
    ////////////////////////////////////////////////////////////////////////////
    
    /** node structure for the network */
    private Neuron[][] layers = null;
    /** total number of layers */
    private int layerCount = 0;
    /** number of hidden/output nodes */
    private int nonInputNodes = 0;
    /** number of output nodes */
    private int outputCount = 0;
    /** number of input nodes */
    private int inputCount = 0;
    
    /** adjustment rate for backpropagation */
    private double learningRate = 0.2;
    /** effect of previous delta on current */
    private double momentum = 0.9;
    /** controls the decay/growth of weights during training */
    private double weightDecay = 0.1;
    
    /** dirty flag if output has (not) changed */
    private boolean dirty = true;
    
    ////////////////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Construct network with number of layers and nodes in each.
     * @param nodesPerLayer number of nodes for each layer (# layers = length of array)
     * @param learnRate alpha (adjustment rate for training operations)
     * @param momentum eta (influence of previous delta on current)
     * @param weightDecay controls decay (higher=faster, 0=none)
     */
    public NeuralNetwork(
            int[] nodesPerLayer, double learnRate, double momentum, double weightDecay) {
        
        // Rates are stored before any layer is built, because createLayer hands them to every
        // Neuron.
        this.learningRate = learnRate;
        this.momentum     = momentum;
        this.weightDecay  = weightDecay;
        
        // record total number of layers
        this.layerCount = nodesPerLayer.length;
        
        // create each node
        this.layers = new Neuron[this.layerCount][];
        // Layer 0 is created with no previous layer. Each later layer links to the one before it.
        Neuron[] previousLayer = null;
        for( int layerIndex=0; layerIndex<this.layerCount; ++layerIndex ) {
            // create layer and size based on requested nodes per layer
            this.layers[layerIndex] =
                this.createLayer(nodesPerLayer[layerIndex], previousLayer);
            previousLayer = this.layers[layerIndex];
            
            // record the number of input/non-input nodes
            if( layerIndex == 0 ) {
                this.inputCount = nodesPerLayer[layerIndex];
            } else {
                // nonInputNodes counts every node after layer 0. setWeights, getOutputs and train
                // each walk exactly this many nodes, layer by layer and node by node.
                this.nonInputNodes += nodesPerLayer[layerIndex];
            }
            
            // record the number of output nodes
            if( layerIndex == (this.layerCount-1) ) {
                this.outputCount = nodesPerLayer[layerIndex];
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // utility methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Creates a new layer of neurons.
     * Performs Nguyen-Widrow weight initialization.
     * @param size number of neurons in the layer
     * @param backLayer reference to previous layer
     * @return newly created layer
     */
    private Neuron[] createLayer(int size, Neuron[] backLayer) {
        Neuron[] layer = new Neuron[size];
        
        // create each neuron
        for( int index=0; index<layer.length; ++index ) {
            // init the neuron and link to network
            layer[index] = new Neuron(backLayer,
                    this.learningRate, this.momentum, this.weightDecay);
            
            // run Nguyen-Widrow weight initialization
            Neuron node = layer[index];
            double count  = size;
            // Nguyen-Widrow scale: beta = 0.7 * size^(1 / inputs), where size is this layer's node
            // count. For 15 nodes with 40 inputs, beta = 0.7 * 15^0.025 = 0.75.
            double beta   = 0.7 * Math.pow(count, (1.0/node.inputCount));
            double length = 0.0;
            for( int i=0; i<node.inputCount; ++i ) {
                // assign inital weights from -0.5 to 0.5
                node.weights[i] = Math.random() - 0.5;
                length += node.weights[i] * node.weights[i];
            }
            // assign initial bias from -beta to +beta
            node.weights[node.inputCount] = (Math.random() * 2.0 * beta) - beta;
            
            // scale the vector to the size of beta
            double scale = beta / Math.sqrt(length);
            // After scaling, the input weights (bias excluded) form a vector of length beta. The
            // bias stays uniform in [-beta, beta].
            for( int i=0; i<node.inputCount; ++i ) {
                node.weights[i] *= scale;
            }
        }
        
        return layer;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // accessors
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Set the weights for all non-input nodes.
     * Input arrays are copied into the internal neuron weight vectors.
     * Arrays must be at least the length of the internal weight array
     * or this call will fail and return <code>false</code>.
     * @param weights weight vectors for all neurons
     * @return <code>true</code> success flag
     */
    public final boolean setWeights(double[][] weights) {
        // Needs exactly one array per non-input node, in walk order: layer 1 node 0 first, output
        // layer last.
        if( weights.length != this.nonInputNodes ) {
            return false;
        }
        boolean success = true;
        int curLayer = 1;
        int curNode  = 0;
        for( int index=0; index<this.nonInputNodes; ++index ) {
            // When the node index passes the end of a layer, the walk moves to node 0 of the next
            // layer.
            if( curNode >= this.layers[curLayer].length ) {
                ++curLayer;
                curNode = 0;
            }
            // A longer array is accepted; only the first weights.length values are copied, the
            // last one being the bias.
            boolean valid = ((curLayer < 0)
                        || (curLayer >= this.layerCount)
                        || (curNode < 0)
                        || (curNode >= this.layers[curLayer].length))
                    ? false
                    : (weights[index].length >= this.layers[curLayer][curNode].weights.length);
            if( valid ) {
                System.arraycopy(weights[index], 0,
                        this.layers[curLayer][curNode].weights, 0,
                        this.layers[curLayer][curNode].weights.length);
            }
            // A short array makes the result false, but the remaining nodes are still copied.
            success &= valid;
            ++curNode;
        } // end for all node weights
        // Marked dirty even after a partial failure, since some weights may have changed.
        this.dirty = true;
        return success;
    }
    
    /**
     * Run once to pass the inputs thru to the first layer.
     * @param inputs list of input values
     */
    public final void setInputs(double[] inputs) {
        // Inputs of the wrong length are ignored silently, and the previous inputs stay in place.
        if( inputs.length == this.inputCount ) {
            for( int index=0; index<this.inputCount; ++index ) {
                this.layers[0][index].value = inputs[index];
            }
            this.dirty = true;
        }
    }
    
    /**
     * Retrieve the output values generated by the output layer.
     * @return output arrays
     */
    public final double[] getOutputs() {
        // When dirty, outputReady is cleared on every non-input node before the output layer is
        // read.
        if( this.dirty ) {
            // clear the previous raw/output values
            int curLayer = 1;
            int curNode  = 0;
            for( int index=0; index<this.nonInputNodes; ++index ) {
                if( curNode >= this.layers[curLayer].length ) {
                    ++curLayer;
                    curNode = 0;
                }
                Neuron node = this.layers[curLayer][curNode];
                node.outputReady = false;
                ++curNode;
            } // end for all non-input layers
        }
        
        // create and return output arrays
        double[] outputs = new double[this.outputCount];
        for( int index=0; index<this.outputCount; ++index ) {
            outputs[index] = this.layers[this.layerCount-1][index].getOutput();
        }
        return outputs;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // training methods 
    ////////////////////////////////////////////////////////////////////////////
 
    /**
     * Run once per input vector to train the network.
     * Neural Network should be set with a valid input vector before
     * calling this method.
     * @param targets target output array
     */
    public final void train(double[] targets) {
        // With a targets length that doesn't match the outputs, no training happens.
        if( targets.length != this.outputCount  ) {
            return;
        }
        
        // calculate initial output-layer delta
        for( int index=0; index<this.outputCount; ++index ) {
            // The output error is target minus current output. It is pushed in before the backward
            // walk starts.
            double output = this.layers[this.layerCount-1][index].getOutput();
            this.layers[this.layerCount-1][index].addError(
                    targets[index] - output);
        }
        
        // run backpropagation for each layer on each node
        int curLayer = this.layerCount - 1;
        int curNode  = 0;
        // The walk goes from the output layer down, so every node above has added its error to a
        // layer before that layer is visited.
        for( int index=this.nonInputNodes; index>0; --index ) {
            if( curNode >= this.layers[curLayer].length ) {
                // move to the next layer down
                --curLayer;
                curNode = 0;
            }
            
            // this node still needs to propagate its error
            Neuron node = this.layers[curLayer][curNode];
            // errorPending keeps a node from propagating twice. Nodes without inputs are skipped.
            if( node.errorPending && (node.inputCount >= 1) ) {
                // calculate derivative of output
                node.gradient =
                        node.error
                        * (0.5 * (1.0 - (node.output * node.output)));
                
                // adjust weights based on learn rate, momentum and decay
                double input;
                // Index inputCount is the bias, whose input is taken as 1. The gradient factor 0.5
                // * (1 - output²) is the slope of the bipolar sigmoid 2/(1+e^-x)-1 at that output.
                for( int inputIndex=0; inputIndex<node.weights.length; ++inputIndex ) {
                    if( inputIndex < node.inputCount ) {
                        input = node.inputs[inputIndex].getOutput();
                        // The error sent down uses this weight before it is updated below.
                        node.inputs[inputIndex].addError(
                                node.gradient * node.weights[inputIndex]);
                    } else {
                        input = 1;
                    }
                    
                    // save final delta to use as momentum later
                    node.deltas[inputIndex] =
                            (node.learningRate * node.gradient * input)
                            + (node.momentum * node.deltas[inputIndex]);
                    
                    // update weights and apply momentum
                    node.weights[inputIndex] *= (1 - node.weightDecay);
                    // Decay shrinks the weight before the delta is added. With a decay of 0.1, a
                    // weight loses 10% per training call.
                    node.weights[inputIndex] += node.deltas[inputIndex];
                    // Weights are kept within plus or minus 500000.
                    node.weights[inputIndex] = Math.min(
                            Math.max(node.weights[inputIndex], -500000.0),
                            500000.0);
                } // end for all inputs to current node
                
                // flag the node as error propagated
                node.errorPending = false;
            } // end if non-input node and not error propagated
            
            ++curNode;
        } // end for all non-input nodes
        // Marked dirty so the next getOutputs uses the new weights.
        this.dirty = true;
    }
}
