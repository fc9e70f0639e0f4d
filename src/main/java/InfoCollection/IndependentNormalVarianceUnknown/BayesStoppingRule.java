package InfoCollection.IndependentNormalVarianceUnknown;

/**
 * The base of stopping rules that decide from a Bayesian Belief about the alternatives.
 */
public abstract class BayesStoppingRule {
    /**
     * A Belief describing our current uncertainty in the truth.
     */
    Belief belief;

    /**
     * True if each Start gives this rule a new Belief, false if it keeps the one it was given.
     */
    boolean newBeliefOnStart;

    /**
     * Creates a stopping rule with a new underlying Belief, made anew at each Start.
     */
    public BayesStoppingRule() {
        newBeliefOnStart = true;
    }

    /**
     * Creates a stopping rule that modifies, rather than copies, the given Belief.
     * @param _belief the Belief to use.
     */
    public BayesStoppingRule(Belief _belief) {
        // The Belief is shared, so measurements recorded here show up for the caller too.
        belief = _belief;
        newBeliefOnStart = false;
    }

    /**
     * Called when the stopping rule is to be used for the problem with M alternatives.
     * @param M the number of alternatives.
     */
    public void Start(int M) throws Exception {
        // With the no-argument constructor, belief stays null until Start, so RecordMeasurement
        // needs Start first.
        if (newBeliefOnStart) {
            belief = new Belief(M);
        }
    }

    /**
     * Records a measurement made on alternative x and yielding result y.
     * @param x the alternative measured.
     * @param y the result of the measurement.
     */
    public void RecordMeasurement(int x, double y) throws Exception {
        belief.Update(x, y);
    }
}
