package pfrazier.util;

/**
 * Small numerical helpers on arrays and the normal density.
 */
public class MathPF {
    /**
     * Returns the largest value of a.
     * @param a a non-empty array.
     * @return the largest value of a.
     */
    public static double max(double[] a) {
        return a[argmax(a)];
    }

    /**
     * Returns the index of the largest value of a, the lowest such index on ties.
     * @param a a non-empty array.
     * @return the index of the largest value of a.
     */
    public static int argmax(double[] a) {
        int best = 0;
        for (int i = 1; i < a.length; i++) {
            // The strict comparison keeps the first of equal values.
            if (a[i] > a[best]) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Returns the indices of the largest and second largest values of a, resolving ties
     * arbitrarily.  The two differ when a has two or more entries; for a one-entry array both are 0.
     * @param a a non-empty array.
     * @return {first, second}.
     */
    public static int[] FirstSecond(double[] a) {
        int first = argmax(a);
        // The starting candidate must differ from first: if first is 0 it starts at 1, so {5, 3}
        // gives {0, 1}.
        int second = (first == 0 && a.length > 1) ? 1 : 0;
        for (int i = 0; i < a.length; i++) {
            // Skipping first lets an equal value become second, so {2, 2} gives {0, 1}.
            if (i != first && a[i] > a[second]) {
                second = i;
            }
        }
        return new int[]{first, second};
    }

    /**
     * Returns the logarithm of the standard normal density at z, finite for any finite z.
     * @param z the argument.
     * @return -z*z/2 - log(2*pi)/2.
     */
    public static double log_normal_pdf(double z) {
        // Working in the log avoids the underflow of the density; z = -40 gives about -801 instead
        // of log 0.
        return -z * z / 2 - Math.log(2 * Math.PI) / 2;
    }
}
