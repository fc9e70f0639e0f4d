/*
 * Tests the variance-unknown KG policy and its Belief. It checks the kept log KG factors against a
 * fresh static computation and Start's handling of a given Belief and of M. It also checks the
 * self-test command's output, the influence and sigmatilde helpers, and the posterior and EOCBonf
 * bound on small hand-worked samples. Every Belief comes from measured, so each case starts from
 * plain data.
 */
package InfoCollection.IndependentNormalVarianceUnknown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

public class KGTest {
    /**
     * Builds one alternative per argument row and records that row's values in order; an empty row
     * leaves the alternative unmeasured, with dof -1.
     */
    static Belief measured(double[]... ys) {
        Belief b = new Belief(ys.length);
        for (int x = 0; x < ys.length; x++) {
            for (double y : ys[x]) {
                b.Update(x, y);
            }
        }
        return b;
    }

    @Test
    public void keptFactorsEqualTheStaticOnesAfterEveryMeasurement() throws Exception {
        // Alternative 0 has one measurement, 2 has two and 1 and 3 have none, so the factors start
        // from a non-integrable Belief and are compared at every count the random walk passes
        // through.
        Belief b0 = measured(new double[]{0.1}, new double[]{}, new double[]{0.3, 0.2}, new double[]{});
        KG kg = new KG(b0);
        kg.Start(4);
        Random g = new Random(4);
        for (int step = 0; step < 400; step++) {
            int x = g.nextInt(4);
            kg.RecordMeasurement(x, g.nextGaussian());
            assertArrayEquals("step " + step, KG.LogKGfactor(kg.GetBelief()), kg.LogKGfactor(), 1e-9);
        }
        assertTrue(kg.IsIntegrable());

        // Start again from the copy of b0, which the measurements did not touch.
        kg.Start(4);
        // n[0] being 1 again shows that the 400 measurements are gone from KG's Belief after the
        // second Start.
        assertEquals(1, kg.GetBelief().n[0]);
        assertEquals(0, b0.n[1]);
        assertArrayEquals(KG.LogKGfactor(b0), kg.LogKGfactor(), 0);
    }

    @Test
    public void startRejectsABadNumberOfAlternatives() {
        for (KG kg : new KG[]{new KG(), new KG(new Belief(3))}) {
            try {
                // A KG built without a Belief gets M = 0, and one built on a 3-alternative Belief
                // gets M = 4; each Start must throw.
                kg.Start(kg.belief0 == null ? 0 : 4);
                fail();
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void commandPrintsEverySelfTestOk() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true));
            KG.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Carriage returns are stripped so that the comparison holds with either line ending.
        assertEquals("test1: OK\ntest2: OK\ntest3: OK\ntest4: OK", bytes.toString().trim().replace("\r", ""));
    }

    @Test
    public void influencesAreGapsToTheLeaderScaledBySigmatilde() throws Exception {
        // The means are 3, 5 and 4. Alternatives 0 and 2 get their gaps to the leader, -2 and -1,
        // and leader 1 gets minus its lead over the runner-up, -1. Alternative 2 has n = 4 and ss
        // = 2, so its predictive precision is 4*5*3/2 = 30 and sigmatilde is 1/sqrt(30).
        Belief b = measured(new double[]{2, 3, 4}, new double[]{4, 5, 6}, new double[]{3, 4, 5, 4});
        double[] influence = KG.UnnormalizedInfluence(b);
        assertArrayEquals(new double[]{-2, -1, -1}, influence, 1e-12);
        double[] sigmatilde = KG.Sigmatilde(b);
        assertEquals(1 / Math.sqrt(4 * 5 / (2.0 / 3)), sigmatilde[2], 1e-12);
        double[] normalized = KG.NormalizedInfluence(b);
        for (int x = 0; x < 3; x++) {
            assertEquals(influence[x] / sigmatilde[x], normalized[x], 1e-12);
        }
        // Influence must throw for a single alternative, and for a Belief whose second alternative
        // has only two measurements (dof 1).
        for (Belief bad : new Belief[]{measured(new double[]{1, 2, 3}), measured(new double[]{1, 2, 3}, new double[]{1, 2})}) {
            try {
                KG.UnnormalizedInfluence(bad);
                fail();
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void beliefPosteriorAfterAFewMeasurements() {
        Belief b = measured(new double[]{1, 2}, new double[]{});
        assertFalse(b.IsIntegrable(0));
        b.Update(0, 6);
        assertEquals(3, b.mean(0), 1e-12);
        assertEquals(2, b.dof(0), 0);
        assertTrue(b.IsIntegrable(0));
        assertFalse(b.IsIntegrable());
        // Sample variance 7, three measurements: 3 * 4 / 7.
        assertEquals(12.0 / 7, b.PredictivePrecision(0), 1e-12);
        assertEquals(Double.POSITIVE_INFINITY, measured(new double[]{1, 1, 1}).PredictivePrecision(0), 0);
    }

    @Test
    public void eocBonfForTwoAlternativesByHand() throws Exception {
        Belief b = measured(new double[]{0, 1, 2}, new double[]{1, 2, 3});
        // Each variance of the mean is 1/3, so w = sqrt(2/3) with 4 degrees of freedom, and
        // the term is w Psi_4(1/w), with the t(4) density and cdf in closed form.
        double w = Math.sqrt(2.0 / 3);
        double s = 1 / w;
        double density = 0.375 * Math.pow(1 + s * s / 4, -2.5);
        double upperTail = 0.5 - s * (s * s + 6) / (2 * Math.pow(s * s + 4, 1.5));
        double psi = (4 + s * s) / 3 * density - s * upperTail;
        assertEquals(w * psi, b.EOCBonf(), 1e-10);
        // Two measurements leave dof 1, so the bound is infinite; with one alternative nothing is
        // compared against the leader, so the bound is 0.
        assertEquals(Double.POSITIVE_INFINITY, measured(new double[]{0, 1, 2}, new double[]{1, 2}).EOCBonf(), 0);
        assertEquals(0, measured(new double[]{0, 1, 2}).EOCBonf(), 0);
    }
}
