/*
 * Builds forty labelled samples, scores the network, trains it for 500 rounds with both train and
 * trainR, scores it again and prints what it predicts. Each sample holds four inputs followed by
 * its target bin in slot 4, so inputs are cut back to four values before prediction.
 */
import dorrirex.roboneural.MultiLayerPerceptron;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

// Trains a network to put a sample in bin 25 when its inputs are positive and in bin 5 when they
// are negative, then shows what it learned. The samples come in runs of ten of one sign.
// Run after the build: java -cp target/classes example/Example.java
public class Example {
    public static void main(String[] args) {
        MultiLayerPerceptron net = new MultiLayerPerceptron(new int[]{4, 8, 31}, 0.05, 10, 3);
        Random random = new Random(1);
        ArrayList<double[]> data = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // Integer division makes runs of ten: i 0 to 9 gives 1, 10 to 19 gives -1, and so on.
            double sign = (i / 10) % 2 == 0 ? 1 : -1;
            double[] sample = new double[5];
            for (int j = 0; j < 4; j++) {
                // Each magnitude lies in [0.5, 1), so no input is near zero.
                sample[j] = sign * (0.5 + random.nextDouble() / 2);
            }
            sample[4] = sample[0] > 0 ? 25 : 5;
            data.add(sample);
        }

        // 30 is batchSize 10 times batchNum 3, the newest samples scored, each worth at most 1.
        System.out.printf("score before: %.2f of %d%n", net.getScore(data), 30);
        for (int round = 0; round < 500; round++) {
            net.train(data);
            net.trainR(data);
        }
        System.out.printf("score after:  %.2f of %d%n", net.getScore(data), 30);

        // Picks indices 28 to 32: two positive samples with target 25, then three negative ones
        // with target 5.
        for (double[] sample : data.subList(data.size() - 12, data.size() - 7)) {
            double[] input = Arrays.copyOf(sample, 4);
            System.out.printf("bin %2d for target %2.0f%n", net.getBin(input), sample[4]);
        }
        // Indices 12 to 18 should read 1/4, 1/3, 1/2, 1, 1/2, 1/3, 1/4.
        System.out.println("distribution around bin 15: " + Arrays.toString(Arrays.copyOfRange(net.getDistribution(15), 12, 19)));
    }
}
