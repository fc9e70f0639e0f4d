package InfoCollection.IndependentNormalVarianceUnknown;

import pfrazier.util.MathPF;
import pfrazier.util.Student;

/**
 * The Bayesian belief about M independent alternatives, each measured with normal noise of
 * unknown mean and unknown variance, starting from the non-informative prior.  After n
 * measurements of an alternative, its mean has a Student-t posterior with n - 1 degrees of
 * freedom, centred at the sample mean.
 */
public class Belief {
    /**
     * n[x] is the number of measurements of alternative x.
     */
    int[] n;

    /**
     * mu[x] is the posterior mean of alternative x, the sample mean of its measurements.
     */
    double[] mu;

    /**
     * ss[x] is the sum of squared deviations of x's measurements from their mean.
     */
    double[] ss;

    /**
     * Constructs a Belief that knows nothing of any of M alternatives.
     * @param M the number of alternatives.
     */
    public Belief(int M) {
        n = new int[M];
        mu = new double[M];
        ss = new double[M];
    }

    /**
     * Constructs a deep copy of a Belief.
     * @param b the Belief to copy.
     */
    public Belief(Belief b) {
        n = b.n.clone();
        mu = b.mu.clone();
        ss = b.ss.clone();
    }

    /**
     * Returns the number of alternatives.
     * @return the number of alternatives.
     */
    public int M() {
        return mu.length;
    }

    /**
     * Records measurement y of alternative x.
     * @param x the alternative measured.
     * @param y the result of the measurement.
     */
    public void Update(int x, double y) {
        // This is a running update: n goes up first so that delta is divided by the new count, and
        // ss uses the updated mean. For 1, 2, 6: mu goes 1, 1.5, 3 and ss goes 0, 0.5, 14.
        n[x]++;
        double delta = y - mu[x];
        mu[x] += delta / n[x];
        ss[x] += delta * (y - mu[x]);
    }

    /**
     * Returns the posterior mean of alternative x.
     * @param x the alternative.
     * @return the posterior mean of alternative x.
     */
    public double mean(int x) {
        return mu[x];
    }

    /**
     * Returns the degrees of freedom of x's Student-t posterior, n - 1 after n measurements.
     * @param x the alternative.
     * @return the degrees of freedom of x's posterior.
     */
    public double dof(int x) {
        // This gives -1 with no measurements and 0 with one.
        return n[x] - 1;
    }

    /**
     * Returns true if x's posterior has a finite mean, i.e. dof(x) &gt; 1.
     * @param x the alternative.
     * @return true if x's posterior is integrable.
     */
    public boolean IsIntegrable(int x) {
        // This needs at least 3 measurements of x.
        return dof(x) > 1;
    }

    /**
     * Returns true if every alternative's posterior is integrable.
     * @return true if every alternative's posterior is integrable.
     */
    public boolean IsIntegrable() {
        for (int x = 0; x < M(); x++) {
            if (!IsIntegrable(x)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the precision of the change in x's posterior mean that one more measurement of x
     * brings, n(n+1)/s^2 with s^2 the sample variance of x's n measurements.
     * @param x the alternative.
     * @return the predictive precision, infinite when x's measurements are all equal.
     */
    public double PredictivePrecision(int x) {
        // dof/ss is 1/s^2; for 1, 2, 6 it is 3 * 4 / 7. ss = 0 gives infinity from two
        // measurements on, but 0/0 = NaN with one or none.
        return n[x] * (n[x] + 1.0) * dof(x) / ss[x];
    }

    /**
     * Returns the Bonferroni bound on the expected opportunity cost of choosing the alternative b
     * with the largest mean: the sum over i != b of E[(theta_i - theta_b)+], each term taken as a
     * Student-t with Welch's degrees of freedom.
     * @return the bound, positive infinity while the Belief is not integrable.
     */
    public double EOCBonf() throws Exception {
        // This return keeps dof(i) <= 1 away from LogPsi, which throws there, and keeps n = 0 out
        // of the divisions below.
        if (!IsIntegrable()) {
            return Double.POSITIVE_INFINITY;
        }
        // Ties go to the lowest index.
        int b = MathPF.argmax(mu);
        // This is the sample variance of b divided by n[b], the variance of b's posterior mean.
        double vb = ss[b] / dof(b) / n[b];
        double eoc = 0;
        for (int i = 0; i < M(); i++) {
            double vi = ss[i] / dof(i) / n[i];
            double w = Math.sqrt(vi + vb);
            // With w = 0 the difference is the constant mu[i] - mu[b] <= 0, which costs nothing.
            if (i != b && w > 0) {
                // For vb = 0 this reduces to dof(i). With M = 1 no term is added, so the bound is
                // 0.
                double welchDof = (vi + vb) * (vi + vb) / (vi * vi / dof(i) + vb * vb / dof(b));
                // Here mu[b] >= mu[i], so the argument is never negative.
                eoc += w * Math.exp(Student.LogPsi(welchDof, (mu[b] - mu[i]) / w));
            }
        }
        return eoc;
    }

    /**
     * Returns each alternative's measurement count, mean and degrees of freedom.
     * @return a string describing this Belief.
     */
    public String toString() {
        StringBuilder s = new StringBuilder("Belief:");
        for (int x = 0; x < M(); x++) {
            s.append(" [x=").append(x).append(" n=").append(n[x]).append(" mean=").append(mu[x])
                .append(" dof=").append(dof(x)).append("]");
        }
        return s.toString();
    }
}
