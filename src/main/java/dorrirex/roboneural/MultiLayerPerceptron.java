/*
 * Implements a fully connected feedforward network of tanh layers with no bias terms, trained by
 * backpropagation over windows of samples counted back from the end of a list. Each sample holds
 * input features followed by a target bin index in its last slot, and that index is spread into a
 * soft target over the final layer's outputs. Training visits layers from last to first. For each
 * layer, getError runs the forward pass up to it, records its input and stores its summed error,
 * and Layer.train then updates its weights. Each lower layer reads the error the layer above just
 * stored, so that order matters.
 */
package dorrirex.roboneural;

import java.util.ArrayList;

public class MultiLayerPerceptron {
    private Layer[] layers;
    double learningRate;
    int batchSize;
    int batchNum;

    public MultiLayerPerceptron(int[] layerSizes, double learningRate, int batchSize, int batchNum) {
        // Each Layer joins two consecutive sizes, so {4, 8, 16} gives two layers: 4→8 and 8→16.
        layers = new Layer[layerSizes.length - 1];
        this.learningRate = learningRate;
        this.batchSize = batchSize;
        this.batchNum = batchNum;
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Layer(layerSizes[i], layerSizes[i + 1], learningRate,batchSize,batchNum);
        }
    }

    public double[] getOutput(double[] input) {
        return getLeveledOutput(input, layers.length - 1);
    }

    public int getBin(double[] input) {
        double[] output = getOutput(input);
        // The search starts from index 15, so the last layer needs at least 16 outputs. An entry
        // replaces the best only when strictly larger, so a tie with index 15 keeps 15.
        double best = output[15];
        int bin = 15;
        for (int i = 0; i < output.length; i++) {
            if (output[i] > best) {
                best = output[i];
                bin = i;
            }
        }
        return bin;
    }

    private double[] getLeveledOutput(double[] input, int level) {
        double[] output = input.clone();
        for (int i = 0; i < level; i++) {
            output = layers[i].getOutput(output);
        }
        // Layer.train reads this as the input to its slope and weight updates. Within a window,
        // only the last sample's input remains.
        layers[level].inputs = output;
        return layers[level].getOutput(output);
    }

    /**
     * The window covers indices from size-offset-batchSize up to size-offset, exclusive. With size
     * 100, offset 20 and batch size 10, that is samples 70 to 79. If the offset reaches past the
     * start of the list, the window is empty and the error stays zero.
     */
    private double[] getError(ArrayList<double[]> data, int layerNum, int offset) {
        double[] error = new double[layers[layerNum].outputCount];
        if (layerNum == layers.length-1) {
            for (int i = Math.max(0, data.size() - offset - batchSize); i < Math.max(data.size() - offset ,0); i++) {
                double[] sample = data.get(i);
                double[] input = new double[sample.length - 1];
                for (int j = 0; j < input.length; j++) {
                    input[j] = sample[j];
                }
                double[] output = getLeveledOutput(input, layerNum);
                double[] target = getDistribution(sample[input.length]);
                for (int j = 0; j < error.length; j++) {
                    error[j] += target[j] - output[j];
                }
            }
        } else {
            for (int i = Math.max(0, data.size() - offset - batchSize); i < data.size() - offset; i++) {
                double[] sample = data.get(i);
                double[] input = new double[sample.length - 1];
                for (int j = 0; j < input.length; j++) {
                    input[j] = sample[j];
                }
                getLeveledOutput(input, layerNum);
                for (int j = 0; j < layers[layerNum].outputCount; j++) {
                    for(int k=0; k<layers[layerNum+1].outputCount; k++) {
                        // Each hidden error sums the error the layer above stored, weighted by the
                        // connection leading to it. The sum adds the same stored values once per
                        // sample in the window.
                        error[j] += layers[layerNum+1].error[k] * layers[layerNum+1].connections[j][k];
                    }
                }
            }
        }
        layers[layerNum].error = error.clone();
        return error;
    }

    public void train(ArrayList<double[]> data) {
        // Offsets run 0, batchSize, …, (batchNum-1)·batchSize. Batch size 10 with 3 batches gives
        // windows ending 0, 10 and 20 samples before the end.
        for (int offset = 0; offset <= (batchNum - 1) * batchSize; offset = offset + batchSize) {
            for (int layerNum = layers.length - 1; layerNum >= 0; layerNum--) {
                getError(data,layerNum,offset);
                layers[layerNum].train();
            }
        }
    }

    public void trainR(ArrayList<double[]> data) {
            for (int layerNum = layers.length - 1; layerNum >= 0; layerNum--) {
                // A new offset is drawn for each layer, in [0, min(batchSize·batchNum, size+1)).
                // Layers can therefore train on different windows in one call, yet hidden layers
                // still use the error stored by the layer above.
                int offset = (int)(Math.random()*Math.min(batchSize*batchNum, data.size()+1));
                getError(data,layerNum,offset);
                layers[layerNum].train();
            }
    }

    public double[] getDistribution(double point) {
        double[] dist = new double[layers[layers.length - 1].outputCount];
        for (int i = 0; i < dist.length; i++) {
            // For point 3 with five outputs this gives 1/4, 1/3, 1/2, 1, 1/2.
            dist[i] = 1 / (Math.abs(point - i) + 1d);
        }
        return dist;
    }

    public double getScore(ArrayList<double[]> data) {
        double score = 0;
        // Only the last batchSize·batchNum samples are scored. An exact bin adds 1 and a miss by
        // one adds 0.5, so the maximum equals the number of samples scored.
        for (int i = Math.max(data.size() - batchSize * batchNum, 0); i < data.size(); i++) {
            double[] sample = data.get(i);
            double[] input = new double[sample.length - 1];
            for (int j = 0; j < input.length; j++) {
                input[j] = sample[j];
            }
            double predicted = getBin(input);
            double correct = sample[input.length];
            score += 1 / (Math.abs(predicted - correct) + 1);
        }
        return score;
    }

    private class Layer {
        int inputCount;
        int outputCount;
        double learningRate;
        int batchSize;
        int batchNum;
        /**
         * Indexed [input][output]. Each weight links one input to one output neuron.
         */
        double[][] connections;
        double[] inputs;
        double[] error;

        public Layer(int inputNum, int outputNum, double learningRate, int batchSize, int batchNum) {
            inputCount = inputNum;
            outputCount = outputNum;
            this.learningRate = learningRate;
            this.batchSize = batchSize;
            this.batchNum = batchNum;
            connections = new double[inputCount][outputCount];
            // Zero until a sample passes through, so a layer whose window is empty changes nothing.
            inputs = new double[inputCount];
            for (int i = 0; i < inputCount; i++) {
                for (int j = 0; j < outputCount; j++) {
                    // The starting weights are uniform in [-1, 1).
                    connections[i][j] = Math.random() * 2 - 1;
                }
            }
        }

        public double[] getOutput(double[] input) {
            double[] output = new double[outputCount];
            for (int i = 0; i < outputCount; i++) {
                for (int j = 0; j < inputCount; j++) {
                    output[i] += input[j] * connections[j][i];
                }
                // Outputs lie in (-1, 1).
                output[i] = Math.tanh(output[i]);
            }
            return output;
        }

        public void train() {
            double[] delta = new double[error.length];
            for (int i = 0; i < delta.length; i++) {
                // Changes error in place, and the layer below propagates this scaled value. The slope
                // is taken at this neuron's weighted input for the stored last input.
                double sum = 0;
                for (int j = 0; j < inputCount; j++) {
                    sum += inputs[j] * connections[j][i];
                }
                error[i] *= derivativeTanh(sum);
                // The weight step uses twice the slope-scaled error.
                delta[i] = error[i] * 2;
            }
            for (int i = 0; i < delta.length; i++) {
                for (int j = 0; j < inputCount; j++) {
                    // A weight whose stored input is zero stays unchanged.
                    connections[j][i] += delta[i] * learningRate * inputs[j];
                    // reset weights that became NaN or infinite
                    if (connections[j][i] * 0 != 0) connections[j][i] = 0;
                }
            }
        }

        public double derivativeTanh(double x) {
            // The slope of tanh: it equals 1 at 0 and falls toward 0 as |x| grows.
            return 1 - Math.pow(Math.tanh(x), 2);
        }
    }
}
