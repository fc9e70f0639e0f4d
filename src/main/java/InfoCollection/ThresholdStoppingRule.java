package InfoCollection;

/**
 * A stopping rule for sequential sampling among M alternatives that stops once a value it tracks
 * crosses a threshold of type T.
 */
public interface ThresholdStoppingRule<T> {
    /**
     * Called when the stopping rule is to be used for a problem with M alternatives.
     * @param M the number of alternatives.
     */
    void Start(int M) throws Exception;

    /**
     * Records a measurement made on alternative x and yielding result y.
     * @param x the alternative measured.
     * @param y the result of the measurement.
     */
    void RecordMeasurement(int x, double y) throws Exception;

    /**
     * Returns true when sampling should stop.
     * @return true when sampling should stop.
     */
    boolean ShouldStop();

    /**
     * Returns the name of this stopping rule.
     * @return the name of this stopping rule.
     */
    String Name();

    /**
     * Returns the threshold.
     * @return the threshold.
     */
    T GetThreshold();

    /**
     * Sets the threshold.
     * @param threshold the desired threshold.
     */
    void SetThreshold(T threshold);
}
