/*
 * Tests KGStoppingRule and EOCBonfStoppingRule alone, under threshold sequences, and inside
 * KGSamplingExample. The single-rule tests feed two alternatives through measureTwo and compare
 * each rule's current value with the same quantity computed from a Belief built by
 * KGTest.measured.
 */
package InfoCollection.IndependentNormalVarianceUnknown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import InfoCollection.ThresholdStoppingRule;
import InfoCollection.ThresholdStoppingRuleSeq;
import InfoCollection.examples.KGSamplingExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

import pfrazier.util.MathPF;

public class StoppingRuleTest {
    /**
     * For each y this records y on alternative 0 and y + 1 on alternative 1, so alternative 1
     * leads by exactly 1.
     */
    static void measureTwo(ThresholdStoppingRule<Double> rule, double... ys) throws Exception {
        for (double y : ys) {
            rule.RecordMeasurement(0, y);
            rule.RecordMeasurement(1, y + 1);
        }
    }

    @Test
    public void kgStoppingRuleStopsOnceEveryFactorIsBelowTheThreshold() throws Exception {
        KGStoppingRule rule = new KGStoppingRule(-2);
        try {
            rule.Start(1);
            fail();
        } catch (Exception expected) {
        }
        rule.Start(2);
        // Two measurements each leave dof 1, so the value is infinite and the rule keeps sampling.
        measureTwo(rule, 0, 1);
        assertEquals(Double.POSITIVE_INFINITY, rule.GetCurrentValue(), 0);
        assertFalse(rule.ShouldStop());
        measureTwo(rule, 2);
        double value = rule.GetCurrentValue();
        assertEquals(MathPF.max(KG.LogKGfactor(KGTest.measured(new double[]{0, 1, 2}, new double[]{1, 2, 3}))), value, 1e-12);
        // A threshold equal to the value does not stop the rule and one just above it does, so
        // stopping needs the value strictly below the threshold.
        rule.SetThreshold(value);
        assertFalse(rule.ShouldStop());
        rule.SetThreshold(value + 1e-9);
        assertTrue(rule.ShouldStop());
    }

    @Test
    public void eocBonfStoppingRuleFollowsTheBeliefItIsGivenOrMakes() throws Exception {
        EOCBonfStoppingRule fresh = new EOCBonfStoppingRule(0.5);
        fresh.Start(2);
        // The data become {0, 1, 2} and {1, 2, 3}, whose bound is about 0.109 by KGTest's closed
        // form, which is under 0.5.
        measureTwo(fresh, 0, 1, 2);
        assertEquals(KGTest.measured(new double[]{0, 1, 2}, new double[]{1, 2, 3}).EOCBonf(), fresh.GetCurrentValue(), 0);
        assertTrue(fresh.ShouldStop());
        // A second Start makes a new empty Belief, so the bound is infinite again.
        fresh.Start(2);
        assertEquals(Double.POSITIVE_INFINITY, fresh.GetCurrentValue(), 0);
        assertFalse(fresh.ShouldStop());

        Belief given = KGTest.measured(new double[]{0, 1}, new double[]{1, 2});
        // This rule updates the given Belief itself: one more pair brings dof(0) to 2 and the same
        // data as above, and the bound of about 0.109 stays above 0.1.
        EOCBonfStoppingRule kept = new EOCBonfStoppingRule(0.1, given);
        kept.Start(2);
        measureTwo(kept, 2);
        assertEquals(2, given.dof(0), 0);
        assertEquals(given.EOCBonf(), kept.GetCurrentValue(), 0);
        assertFalse(kept.ShouldStop());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void thresholdSweepStopsOneRuleAtEachThresholdInTurn() throws Exception {
        // These are the default, Belief-sharing and explicit-threshold sequences of both rules,
        // each swept on the same seeded round-robin data.
        ThresholdStoppingRuleSeq<Double>[] seqs = new ThresholdStoppingRuleSeq[]{
            KGStoppingRule.Seq(), EOCBonfStoppingRule.Seq(), KGStoppingRule.Seq(new Belief(3)),
            EOCBonfStoppingRule.Seq(new Belief(3)), KGStoppingRule.Seq(new double[]{-1, -4}),
            EOCBonfStoppingRule.Seq(new double[]{0.1, 0.02}, new Belief(3))};
        for (ThresholdStoppingRuleSeq<Double> seq : seqs) {
            Random g = new Random(5);
            ThresholdStoppingRule<Double> rule = seq.next();
            rule.Start(3);
            double previousThreshold = rule.GetThreshold();
            int count = 0;
            while (true) {
                while (!rule.ShouldStop()) {
                    int x = count++ % 3;
                    rule.RecordMeasurement(x, x + g.nextGaussian());
                }
                if (!seq.hasNext()) {
                    break;
                }
                // The rule keeps its data across thresholds, so sampling resumes where the last
                // threshold stopped, and each new threshold must be strictly lower.
                assertSame(rule, seq.next());
                assertTrue(rule.GetThreshold() < previousThreshold);
                previousThreshold = rule.GetThreshold();
            }
            assertTrue(rule.Name(), count > 9);
        }
    }

    @Test
    public void exampleSweepsBothRulesToTheirLastThreshold() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true));
            KGSamplingExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = bytes.toString();
        // The example prints a line each time a rule stops, so these lines show that each sweep
        // reached its last threshold.
        assertTrue(printed, printed.contains("Variance Unknown KG Stopping Rule threshold=-150.0"));
        assertTrue(printed, printed.contains("EOCBonfStoppingRule threshold=0.001"));
    }
}
