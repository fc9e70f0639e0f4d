/*
 * Stand-in for the integration class of Michael Thomas Flanagan's Java library, which no package
 * registry serves. It holds only the member that this project calls, and hands the quadrature on
 * to Apache Commons Math.
 */
package flanagan.integration;

import org.apache.commons.math3.analysis.integration.gauss.GaussIntegratorFactory;

/**
 * Numerical integration of an {@link IntegralFunction}.
 */
public class Integration {
    /**
     * Computes the points-point Gauss-Legendre quadrature of f over [lower, upper].
     * @param f the integrand.
     * @param lower the lower limit of integration.
     * @param upper the upper limit of integration.
     * @param points the number of quadrature points.
     * @return the approximate integral.
     */
    public static double gaussQuad(IntegralFunction f, double lower, double upper, int points) {
        return new GaussIntegratorFactory().legendre(points, lower, upper).integrate(f::function);
    }
}
