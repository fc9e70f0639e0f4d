package InfoCollection.examples;

import InfoCollection.IndependentNormalVarianceUnknown.Belief;
import InfoCollection.IndependentNormalVarianceUnknown.EOCBonfStoppingRule;
import InfoCollection.IndependentNormalVarianceUnknown.KG;
import InfoCollection.IndependentNormalVarianceUnknown.KGStoppingRule;
import InfoCollection.ThresholdStoppingRule;

import java.util.Iterator;
import java.util.Random;

import pfrazier.util.MathPF;

/**
 * An example of sequential sampling: 4 alternatives with made-up true means and normal noise of
 * unknown variance are each measured 3 times, then measured where the KG factor is largest, while
 * the KG and EOCBonf stopping rules sweep their default thresholds.
 */
public class KGSamplingExample {
    /**
     * The most measurements the example takes.
     */
    static final int MAX_MEASUREMENTS = 20000;

    /**
     * Runs the example and prints each stop of each stopping rule.
     * @param args ignored.
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        double[] trueMean = {1.0, 1.6, 2.0, 1.8};
        double[] noise = {1.0, 2.0, 0.5, 1.5};
        int M = trueMean.length;
        // The fixed seed makes every run print the same lines, which StoppingRuleTest checks.
        Random g = new Random(12345);

        KG kg = new KG();
        kg.Start(M);
        Iterator<ThresholdStoppingRule<Double>>[] seqs =
            new Iterator[]{KGStoppingRule.Seq(), EOCBonfStoppingRule.Seq()};
        ThresholdStoppingRule<Double>[] rules = new ThresholdStoppingRule[seqs.length];
        for (int i = 0; i < seqs.length; i++) {
            rules[i] = seqs[i].next();
            rules[i].Start(M);
        }

        for (int count = 0; count < MAX_MEASUREMENTS; count++) {
            boolean running = false;
            for (int i = 0; i < rules.length; i++) {
                // One measurement count can meet several thresholds in a row, so this loop
                // advances until a threshold is not met or the sequence runs out; null then marks
                // a rule with nothing left.
                while (rules[i] != null && rules[i].ShouldStop()) {
                    Belief b = kg.GetBelief();
                    int best = 0;
                    // Ties go to the lowest index.
                    for (int x = 1; x < M; x++) {
                        if (b.mean(x) > b.mean(best)) {
                            best = x;
                        }
                    }
                    System.out.println(rules[i].Name() + " threshold=" + rules[i].GetThreshold()
                                       + " measurements=" + count + " best=" + best);
                    rules[i] = seqs[i].hasNext() ? seqs[i].next() : null;
                }
                running |= rules[i] != null;
            }
            // The example ends as soon as every rule has run out of thresholds.
            if (!running) {
                return;
            }

            // Each alternative is measured 3 times, then KG chooses.
            int x = count < 3 * M ? count % M : MathPF.argmax(kg.LogKGfactor());
            double y = trueMean[x] + noise[x] * g.nextGaussian();
            kg.RecordMeasurement(x, y);
            // Every rule still running gets the same measurement as kg.
            for (ThresholdStoppingRule<Double> rule : rules) {
                if (rule != null) {
                    rule.RecordMeasurement(x, y);
                }
            }
        }
        System.out.println("Stopped at the cap of " + MAX_MEASUREMENTS + " measurements.");
    }
}
