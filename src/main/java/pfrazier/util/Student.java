package pfrazier.util;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * Functions of the Student-t distribution.
 */
public class Student {
    /**
     * Computes log Psi_v(s), where Psi_v(s) = E[(T - s)+] for T Student-t with v degrees of freedom,
     * that is ((v + s*s)/(v - 1)) f_v(s) - s (1 - F_v(s)) with f and F the t density and cdf.  It
     * works in the log domain and takes the upper tail directly, so that a large s gives a large
     * negative finite value.
     * @param dof the degrees of freedom v.
     * @param s the argument.
     * @return log Psi_v(s).
     * @throws Exception if dof &lt;= 1, where Psi is infinite.
     */
    public static double LogPsi(double dof, double s) throws Exception {
        // The negated test also rejects NaN.
        if (!(dof > 1)) {
            throw new Exception("LogPsi needs dof > 1, got dof=" + dof);
        }
        // No random generator: none is sampled, and seeding one would cost most of the call.
        TDistribution t = new TDistribution(null, dof);
        // The ratio is positive because dof > 1.
        double logDensityTerm = Math.log((dof + s * s) / (dof - 1)) + t.logDensity(s);
        // cdf(-s) is the upper tail 1 - F(s) by symmetry, with no cancellation of 1 - F(s) when
        // F(s) is near 1.
        double logTailTerm = Math.log(Math.abs(s)) + Math.log(t.cumulativeProbability(-s));
        // This is log(A - sB) = log A + log1p(-sign(s) * |s|B / A). At s = 0 the tail term is
        // -infinity and only the density term remains; for s < 0 the tail is added.
        return logDensityTerm + Math.log1p(-Math.signum(s) * Math.exp(logTailTerm - logDensityTerm));
    }
}
