/*
 * Checks Student.LogPsi against direct numerical integration, including far in the tail, and
 * against the symmetry Psi(-s) = s + Psi(s). It also checks that dof values of 1 or less are
 * rejected.
 */
package pfrazier.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.math3.analysis.integration.IterativeLegendreGaussIntegrator;
import org.apache.commons.math3.distribution.TDistribution;
import org.junit.Test;

public class StudentTest {
    /**
     * log E[(T - s)+] by integrating (t - s) f(t) over [s, s + length], scaled by f(s).
     */
    static double numericLogPsi(double dof, double s, double length) {
        TDistribution t = new TDistribution(dof);
        double logfs = t.logDensity(s);
        // Dividing by f(s) keeps the integrand near unit size even where f(s) itself would
        // underflow, and log f(s) is added back afterwards. The range is cut off at s + length, so
        // length must reach past any tail that still matters.
        double integral = new IterativeLegendreGaussIntegrator(16, 1e-12, 1e-14).integrate(
            10000000, u -> (u - s) * Math.exp(t.logDensity(u) - logfs), s, s + length);
        return logfs + Math.log(integral);
    }

    @Test
    public void logPsiMatchesANumericalIntegral() throws Exception {
        assertEquals(numericLogPsi(5, 0.5, 400), Student.LogPsi(5, 0.5), 1e-6);
        assertEquals(numericLogPsi(30, 3, 500), Student.LogPsi(30, 3), 1e-6);
        // Far in the tail, where 1 - cdf would round to 0.
        double far = Student.LogPsi(200, 40);
        assertEquals(numericLogPsi(200, 40, 50), far, 1e-6);
        assertTrue(far < -100);
        // By symmetry Psi(-s) = s + Psi(s).
        assertEquals(Math.log(50 + Math.exp(Student.LogPsi(4, 50))), Student.LogPsi(4, -50), 1e-12);
    }

    @Test
    public void logPsiRejectsDofAtMostOne() {
        for (double dof : new double[]{1, 0.5}) {
            try {
                Student.LogPsi(dof, 1);
                fail("dof=" + dof);
            } catch (Exception expected) {
            }
        }
    }
}
