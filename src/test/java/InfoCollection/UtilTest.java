/*
 * Tests Util's known-variance helpers, the MeanVariance accumulator and Util's command entry
 * point. Most checks compare two routes to one quantity: the factors against their logs,
 * quadrature against Monte Carlo, logf against the log of f, and a rational tail against the
 * normal cdf.
 */
package InfoCollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

import pfrazier.util.MathPF;
import pfrazier.util.MeanVariance;
import umontreal.iro.lecuyer.probdist.NormalDist;

public class UtilTest {
    @Test
    public void knownVarianceKGFactorsPickTheExpectedAlternative() {
        double[] x = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        double[] s = {17, 0.7, 0.8, 0.4, 1.2, 1.3, 2, 2.3, 0.82, 0.80};
        double n = 0.0278;
        // Both the factors and their logs must pick the last of the ten alternatives.
        double[] q = Util.Qfactor(x, s, n);
        double[] logq = Util.LogQfactor(x, s, n);
        assertEquals(9, MathPF.argmax(q));
        assertEquals(9, MathPF.argmax(logq));
        assertEquals(Math.log(q[9]), logq[9], 1e-9);

        // The two-argument forms take the sigmatilde values directly.
        double[] sigmaTilde = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            sigmaTilde[i] = Util.SigmaTilde(s[i], n);
        }
        assertArrayEquals(q, Util.Qfactor(x, sigmaTilde), 1e-15);
    }

    @Test
    public void influenceMeasuresTheLeaderAgainstTheRunnerUp() {
        double r = Math.sqrt(2);
        // The gaps to the leader are -2, -1 and -1, with the leader's gap taken to the runner-up.
        // The three-argument form divides each gap by SigmaTilde(1, 1) = 1/sqrt(2), and the
        // two-argument form divides by the given array: -2/1, -1/2 and -1/1.
        assertArrayEquals(new double[]{-2 * r, -r, -r}, Util.Influence(new double[]{0, 2, 1}, new double[]{1, 1, 1}, 1), 1e-12);
        assertArrayEquals(new double[]{-2, -0.5, -1}, Util.Influence(new double[]{1, 3, 2}, new double[]{1, 2, 1}), 1e-12);
        assertEquals(0, Util.SigmaTilde(1, 0), 0);
        assertEquals(0.5, Util.SigmaTilde(4, Double.POSITIVE_INFINITY), 1e-15);
    }

    @Test
    public void logfFollowsLogOfFAndStaysFiniteInTheFarTail() {
        for (double z : new double[]{0, -2, -8}) {
            assertEquals(Math.log(Util.f(z)), Util.logf(z), 1e-9);
        }
        assertEquals(Util.f(-1.3), Util.fquick(-1.3), 1e-9);
        // At -40 f underflows to 0, while logf stays finite.
        assertEquals(0, Util.f(-40), 0);
        // Below -10 f(z) is about phi(z)/z^2.
        assertEquals(MathPF.log_normal_pdf(-40) - Math.log(1600), Util.logf(-40), 1e-2);
    }

    @Test
    public void eocBayesByQuadratureAgreesWithMonteCarlo() {
        // Two iid standard normals have an expected maximum of 1/sqrt(pi), and moving every mean
        // to 4 below leaves the result unchanged, so the value is E[max] minus the largest mean.
        assertEquals(1 / Math.sqrt(Math.PI), Util.EOCBayes(new double[]{0, 0}, new double[]{1, 1}), 1e-9);
        // Shifted and scaled: E[max of 3 iid N(0,4)] = 3/sqrt(pi).
        double[] mu = {4, 4, 4};
        double[] sigma = {2, 2, 2};
        double quad = Util.EOCBayes(mu, sigma);
        assertEquals(3 / Math.sqrt(Math.PI), quad, 1e-9);
        MeanVariance mc = Util.EOCBayesMC(mu, sigma, 200000, new Random(1));
        // The Monte Carlo estimate must fall within four standard errors of the quadrature result.
        assertTrue(mc.toString(), Math.abs(mc.SampleMean() - quad) < 4 * mc.SampleMeanDeviation());
        assertEquals(0, Util.EOCBayes(mu, new double[]{0, 0, 0}), 0);
        assertEquals(Double.POSITIVE_INFINITY, Util.EOCBayes(mu, new double[]{1, Double.POSITIVE_INFINITY, 1}), 0);

        MeanVariance stats = new MeanVariance();
        for (double y : new double[]{1, 2, 3, 4}) {
            stats.AddSample(y);
        }
        assertEquals(2.5, stats.SampleMean(), 1e-15);
        // The squared deviations sum to 5, giving a sample variance of 5/3 over 4 samples.
        assertEquals(Math.sqrt(5.0 / 3 / 4), stats.SampleMeanDeviation(), 1e-15);
    }

    @Test
    public void abStRationalApproximatesTheUpperTail() {
        for (double x : new double[]{-2, 0.5, 3}) {
            double upperTail = 1 - NormalDist.cdf01(Math.abs(x));
            // The density times the rational factor must match the upper tail at |x|, so negative
            // x is checked as its mirror image.
            assertEquals(upperTail, NormalDist.density(0, 1, x) * Util.AbStNormCdfRational5(x), 1e-7);
        }
    }

    @Test
    public void commandRunsTestsByNumberAndPrintsUsage() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            // One argument runs that test and prints its name. Two arguments print the usage to
            // standard error and nothing to standard output. An unknown test number returns -1.
            Util.main(new String[]{"2"});
            assertEquals("", errBytes.toString());
            Util.main(new String[]{"1", "2"});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("test2", outBytes.toString().trim());
        assertEquals("usage: Util [test_num]", errBytes.toString().trim());
        assertEquals(-1, Util.runtest(13));
    }
}
