package InfoCollection.IndependentNormalVarianceUnknown;

import InfoCollection.ThresholdStoppingRule;
import InfoCollection.ThresholdStoppingRuleSeq;

/**
 * An EOCBonfStoppingRule stops sampling when the Bonfferoni bound on the EOC (expected opportunity
 * cost) drops below a given threshold.
 *
 */




public class EOCBonfStoppingRule extends BayesStoppingRule implements ThresholdStoppingRule<Double> {
    /**
     * The stopping threshold.
     */
    double threshold;

    /**
     * Creates an EOCBonf stopping rule with a new underlying Belief.
     * @param _threshold the stopping threshold.
     */
    public EOCBonfStoppingRule(double _threshold) {
        super();
        threshold = _threshold;
    }

    /**
     * Creates an EOCBonf stopping rule with an underlying Belief given by _belief.
     * @param _threshold the stopping threshold.
     * @param _belief a Belief describing our uncertainty about the truth.  The EOCBonfStoppingRule will modify,
     *                rather than copy, this Belief.
     */
    public EOCBonfStoppingRule(double _threshold, Belief _belief) {
        super(_belief);
        threshold = _threshold;
    }

    /**
     * Returns the current value of the stopping rule.
     * @return this.belief.EOCBonf().
     */
    public Double GetCurrentValue() {
        // Return belief.EOCBonf().
        try {
            return belief.EOCBonf();
        } catch (Exception e) {
            // We should never get this Exception if everything is set up properly.

            System.err.println("Internal Error in EOCBonf.");
            System.err.println("EOCBonf stopping rule is stopping.");
            e.printStackTrace();
            // Returning negative infinity makes ShouldStop true for any finite threshold, so a
            // failure inside EOCBonf ends sampling instead of propagating.
            return Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Returns true if {@link EOCBonfStoppingRule#GetCurrentValue()} is below this.threshold.
     * @return true if {@link EOCBonfStoppingRule#GetCurrentValue()} is below this.threshold, false otherwise.
     */
    public boolean ShouldStop() {
        Double val = GetCurrentValue();
        // A NaN from EOCBonf compares false here, so the rule would keep sampling. A value equal
        // to the threshold also does not stop.
        return val < threshold;
    }

    /**
     * Returns the stopping threshold.
     * @return the stopping threshold.
     */
    @Override
    public Double GetThreshold() {
        return this.threshold;
    }

    /**
     * Sets the stopping threshold.
     * @param _threshold the new stopping threshold.
     */
    @Override
    public void SetThreshold(Double _threshold) {
        threshold = _threshold;
    }

    /**
     * Returns a string describing this stopping rule and its threshold.
     * @return a string describing this stopping rule and its threshold.
     */
    public String toString() {
        return "EOCBonfStoppingRule" + " eoc threshold=" + threshold;
    }

    /**
     * Returns "EOCBonfStoppingRule".
     * @return "EOCBonfStoppingRule".
     */
    @Override
    public String Name() {
        return "EOCBonfStoppingRule";
    }


    /**
     * Returns a ThresholdStoppingRuleSeq.
     *
     * @param T array of thresholds.
     * @return a ThresholdStoppingRuleSeq based on EOCBonfStoppingRules with given thresholds.
     */
    public static ThresholdStoppingRuleSeq Seq(double[] T) {

        // The thresholds are boxed into Double[] because ThresholdStoppingRuleSeq is generic over
        // the threshold type.
        Double[] Tbox = new Double[T.length];
        for (int i = 0; i < T.length; i++) {
            Tbox[i] = T[i];
        }
        // Only the first threshold seeds the prototype rule. An empty T throws
        // ArrayIndexOutOfBoundsException here after the boxed copy is built.
        return new ThresholdStoppingRuleSeq<>(Tbox, new EOCBonfStoppingRule(T[0]));
    }

    /**
     * Returns a ThresholdStoppingRuleSeq using a default set of thresholds.
     *
     * @return a ThresholdStoppingRuleSeq based on EOCBonfStoppingRules with default thresholds.
     */
    public static ThresholdStoppingRuleSeq Seq() {
        // Defaults run from .1 down to .001 in decreasing order, so each later rule stops no
        // earlier than the one before it.
        double[] T = new double[]{.1, .09, .08, .07, .06, .05, .04, .03, .02, .015, .01, .009, .008, .007
                , .006, .005, .004, .003, .002, .0015, .001};
        return Seq(T);
    }


    /**
     * Returns a ThresholdStoppingRuleSeq based on EOCBonfStoppingRules with the given thresholds.
     * Each EOCBonfStoppingRule uses the current Belief at the call to Seq(...).
     * @param T array of thresholds.
     * @param belief Belief to use in the EOCBonfStoppingRules returned.
     * @return a ThresholdStoppingRuleSeq based on EOCBonfStoppingRules with given thresholds.
     */
    public static ThresholdStoppingRuleSeq Seq(double[] T, Belief belief) {

        Double[] Tbox = new Double[T.length];
        for (int i = 0; i < T.length; i++) {
            Tbox[i] = T[i];
        }
        // The single Belief passed in is handed to the prototype rule, which modifies it rather
        // than copying it.
        return new ThresholdStoppingRuleSeq<>(Tbox, new EOCBonfStoppingRule(T[0],belief));
    }

    /**
     * Returns a ThresholdStoppingRuleSeq using a default set of thresholds.  Each EOCBonfStoppingRule uses the
     * current Belief at the call to Seq(...).
     * @param belief the Belief to use in the EOCBonfStoppingRules.
     * @return a ThresholdStoppingRuleSeq based on EOCBonfStoppingRules with default thresholds.
     */
    public static ThresholdStoppingRuleSeq Seq(Belief belief) {
        double[] T = new double[]{.1, .09, .08, .07, .06, .05, .04, .03, .02, .015, .01, .009, .008, .007
                , .006, .005, .004, .003, .002, .0015, .001};
        return Seq(T, belief);
    }

}
