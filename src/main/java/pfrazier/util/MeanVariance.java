package pfrazier.util;

/**
 * Accumulates samples and reports their mean and the standard error of that mean.
 */
public class MeanVariance {
    /**
     * The number of samples so far.
     */
    long n = 0;

    /**
     * The running mean of the samples.
     */
    double mean = 0;

    /**
     * The running sum of squared deviations from the mean.
     */
    double ss = 0;

    /**
     * Adds a sample.
     * @param x the sample.
     */
    public void AddSample(double x) {
        n++;
        double delta = x - mean;
        // n goes up before the division, and ss uses the updated mean. For 1, 2, 3, 4: mean 2.5
        // and ss 5.
        mean += delta / n;
        ss += delta * (x - mean);
    }

    /**
     * Returns the sample mean.
     * @return the sample mean.
     */
    public double SampleMean() {
        return mean;
    }

    /**
     * Returns the standard error of the sample mean, sqrt(sample variance / number of samples).
     * @return the standard error of the sample mean.
     */
    public double SampleMeanDeviation() {
        // One sample gives 0/0 = NaN, and so do no samples.
        return Math.sqrt(ss / (n - 1) / n);
    }

    /**
     * Returns the sample mean and its standard error.
     * @return a string holding the sample mean and its standard error.
     */
    public String toString() {
        return "mean=" + SampleMean() + " deviation=" + SampleMeanDeviation();
    }
}
