/*
 * Stand-in for the integration interface of Michael Thomas Flanagan's Java library, which no
 * package registry serves. It holds only the member that this project calls.
 */
package flanagan.integration;

/**
 * A real function of one real variable, to be integrated by {@link Integration}.
 */
public interface IntegralFunction {
    /**
     * Evaluates the function.
     * @param x the argument.
     * @return the function's value at x.
     */
    double function(double x);
}
