/*
 * Checks a small network's outputs, bin choice, target distribution, scoring window and training
 * updates. JUnit builds a fresh test instance for each test, so every test starts from the same
 * untrained net and probe. Each test reads output on probe before and after training to see
 * whether the weights moved. Rows from samples put two inputs first and the target bin last.
 */
package dorrirex.roboneural;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MultiLayerPerceptronTest {
    // batchSize 2, batchNum 2: train and getScore look at the newest 4 samples.
    private final MultiLayerPerceptron net = new MultiLayerPerceptron(new int[]{2, 3, 31}, 0.1, 2, 2);
    /**
     * A fixed input used only to compare outputs before and after training.
     */
    private final double[] probe = {0.3, -0.6};

    /**
     * Returns count identical rows of x, -x/2 and target, so any window sees the same sample.
     */
    private static ArrayList<double[]> samples(double x, double target, int count) {
        ArrayList<double[]> data = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            data.add(new double[]{x, -x / 2, target});
        }
        return data;
    }

    @Test
    void predictsOneBoundedValuePerBinAndPicksTheLargest() {
        double[] output = net.getOutput(probe);
        assertEquals(31, output.length);
        for (double value : output) {
            assertTrue(value > -1 && value < 1, "output " + value);
        }
        // The chosen bin must hold the largest output.
        assertEquals(Arrays.stream(output).max().getAsDouble(), output[net.getBin(probe)]);

        // No bias: an all-zero input gives all outputs 0, and bin 15 wins that tie.
        assertArrayEquals(new double[31], net.getOutput(new double[2]));
        assertEquals(15, net.getBin(new double[2]));
    }

    @Test
    void distributionFallsOffAsOneOverDistancePlusOne() {
        double[] dist = net.getDistribution(3);
        assertEquals(1, dist[3]);
        assertEquals(0.5, dist[2]);
        assertEquals(0.5, dist[4]);
        assertEquals(1 / 3d, dist[1]);
        assertEquals(1 / 3d, dist[5]);
    }

    @Test
    void scoresOnlyTheNewestSamples() {
        // An empty list scores 0.
        assertEquals(0, net.getScore(new ArrayList<>()));
        // All-zero inputs predict bin 15; the oldest two would add 2 if they were counted.
        ArrayList<double[]> data = samples(0, 15, 4);
        data.addAll(samples(0, 14, 2));
        // The newest four are two rows with target 15, scoring 1 each, and two with target 14, one
        // bin off, scoring 1/2 each.
        assertEquals(1 + 1 + 0.5 + 0.5, net.getScore(data));
    }

    @Test
    void trainLearnsFromTheNewestWindowsOnly() {
        double[] before = net.getOutput(probe);
        ArrayList<double[]> data = samples(0.8, 3, 3);
        // The four zero rows fill both newest windows, and a zero input gives every weight a zero
        // change, so the output must not move.
        data.addAll(samples(0, 3, 4));
        net.train(data);
        assertArrayEquals(before, net.getOutput(probe));

        net.train(samples(0.8, 3, 4));
        assertFalse(Arrays.equals(before, net.getOutput(probe)));

        // One layer, one sample: each weighted input moves by 2 * error * tanh slope at the output
        // * rate * |input|^2, here 1 * 0.45.
        MultiLayerPerceptron single = new MultiLayerPerceptron(new int[]{2, 31}, 1, 1, 1);
        double[] input = {0.6, -0.3};
        double[] out = single.getOutput(input);
        double[] target = single.getDistribution(3);
        double[] expected = new double[31];
        for (int i = 0; i < 31; i++) {
            // Inverse tanh recovers each output's weighted sum.
            double sum = Math.log((1 + out[i]) / (1 - out[i])) / 2;
            // 0.45 is 0.6 squared plus 0.3 squared, 0.36 + 0.09, at rate 1.
            expected[i] = Math.tanh(sum + 2 * (target[i] - out[i]) * (1 - out[i] * out[i]) * 0.45);
        }
        single.train(samples(0.6, 3, 1));
        assertArrayEquals(expected, single.getOutput(input), 1e-9);
    }

    @Test
    void trainRLearnsFromRandomWindows() {
        double[] before = net.getOutput(probe);
        // The same four rows as the train test, but drawn from random windows.
        net.trainR(samples(0.8, 3, 4));
        assertFalse(Arrays.equals(before, net.getOutput(probe)));
    }

    @Test
    void emptyWindowsOnANewNetworkChangeNothing() {
        double[] before = net.getOutput(probe);
        net.train(new ArrayList<>());
        net.trainR(new ArrayList<>());
        assertArrayEquals(before, net.getOutput(probe));
    }

    @Test
    void resetsWeightsThatBecomeInfiniteOrNaN() {
        // An infinite rate drives the weights to infinity or NaN, and after the reset every output
        // must be 0.
        MultiLayerPerceptron wild = new MultiLayerPerceptron(new int[]{2, 3, 31}, Double.POSITIVE_INFINITY, 2, 2);
        wild.train(samples(0.8, 3, 4));
        assertArrayEquals(new double[31], wild.getOutput(probe));
    }
}
