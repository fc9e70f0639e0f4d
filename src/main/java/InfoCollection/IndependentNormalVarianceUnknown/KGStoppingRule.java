package InfoCollection.IndependentNormalVarianceUnknown;

import InfoCollection.ThresholdStoppingRule;
import InfoCollection.ThresholdStoppingRuleSeq;

import java.util.Arrays;

import pfrazier.util.MathPF;

/**
 * A KGStoppingRule stops sampling when the maximum logKG factor is below a given threshold logc--i.e., when all
 * logKG factors are below logc.
 *
 */


public class KGStoppingRule implements ThresholdStoppingRule<Double> {
    double logc;
    KG kg;
    boolean debug = false;

    /**
     * Construct a KG stopping rule with logKG factor threshold logc.
     * Uses an underlying KG object with no initial Belief.
     * @param logc the logc.
     */
    public KGStoppingRule(double logc) {
        super();
        this.logc = logc;
        this.kg = new KG();
    }

    /**
     * The Belief is copied by KG, so later changes to the caller's Belief do not affect this rule.
     */
    public KGStoppingRule(double logc, Belief belief) {
        super();
        this.logc = logc;
        this.kg = new KG(belief);
    }

    /**
     * Returns the threshold.
     * @return the threshold.
     */
    public Double GetThreshold() {
        return logc;
    }

    /**
     * Sets the threshold.
     * @param _threshold the desired threshold.
     */
    public void SetThreshold(Double _threshold) {
        logc = _threshold;
    }

    /**
     * Returns "Variance Unknown KG Stopping Rule".
     */
    public String Name() {
        return "Variance Unknown KG Stopping Rule";
    }

    /**
     * Called when the stopping rule is to be re-used for the problem with M alternatives.
     */
    public void Start(int m) throws Exception {
        // This is stricter than KG.Start, which accepts one alternative. This rule requires at
        // least two.
        if (m < 2) {
            throw new Exception("Must have M>=2");
        }

        this.kg.Start(m);
    }

    /**
     * Records a measurement made on alternative _x and yielding result _y.
     */
    public void RecordMeasurement(int _x, double _y) throws Exception {
        this.kg.RecordMeasurement(_x, _y);
    }

    /**
     * Returns the current maximum logKG factor.
     * @return the current maximum logKG factor.
     */
    public Double GetCurrentValue() {
        try {
            // A positive-infinite entry, from any non-integrable alternative, makes the maximum
            // infinite, so the rule never stops before the Belief is integrable.
            return MathPF.max(this.kg.LogKGfactor());
        } catch (Exception e) {
            System.out.println("KGStoppingRule.ShouldStop() LogKGFactor reported exception.  Stopping.");
            System.out.println(this.kg.GetBelief());
            e.printStackTrace();
            // Negative infinity forces ShouldStop to return true, so an error ends sampling.
            return Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Returns true when the value is below the threshold logc.
     */
    public boolean ShouldStop() {
        if (debug) {
            System.out.printf("KGStoppingRule logc=%f currentval=%f\n", logc, GetCurrentValue());
            try {
                System.out.println("logkg=" + Arrays.toString(this.kg.LogKGfactor()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println(this.kg.belief);
        }

        // The rule stops only when every log factor is strictly below logc. A NaN maximum never
        // stops it.
        return (GetCurrentValue() < logc);
    }

    /**
     * Returns a string describing this stopping rule.
     * @return a string describing this stopping rule.
     */
    public String toString() {
        return "Variance unknown KGStoppingRule" + " logc-threshold=" + this.logc;
    }

    /**
     * Returns a ThresholdStoppingRuleSeq that builds a KGStoppingRule for each of a series of thresholds.
     *
     * @param T an array of threshold values.
     * @return a ThresholdStoppingRuleSeq that constructs a KGStoppingRule for each of a series of thresholds.
     */
    public static ThresholdStoppingRuleSeq Seq(double[] T) {
        Double[] Tbox = new Double[T.length];

        for (int i = 0; i < T.length; i++) {
            Tbox[i] = T[i];
        }

        // Thresholds are in log units and negative. The first one seeds the prototype rule, and an
        // empty T throws here.
        return new ThresholdStoppingRuleSeq<>(Tbox, new KGStoppingRule(T[0]));
    }

    /**
     * Returns a ThresholdStoppingRuleSeq that builds a KGStoppingRule for each of a series of thresholds.
     *
     * @return a ThresholdStoppingRuleSeq that builds a KGStoppingRule for each of a series of thresholds.
     */
    public static ThresholdStoppingRuleSeq Seq() {
        double[] T = new double[]{-1, -2, -3, -4, -5, -8, -10, -12, -15, -17, -20, -25, -30, -35
                , -40, -50, -60, -70, -80, -90, -100, -150};

        return Seq(T);
    }

    /**
     * Returns a ThresholdStoppingRuleSeq that builds a KGStoppingRule for each of a series of thresholds
     * using the given Belief for all of them.
     *
     * @param T an array of threshold values.
     * @param belief the Belief to use in all the constructed methods.
     * @return a ThresholdStoppingRuleSeq that constructs a KGStoppingRule for each of a series of thresholds, all using
     *         the same given Belief.
     */
    public static ThresholdStoppingRuleSeq Seq(double[] T, Belief belief) {

        Double[] Tbox = new Double[T.length];
        for (int i = 0; i < T.length; i++) {
            Tbox[i] = T[i];
        }

        return new ThresholdStoppingRuleSeq<>(Tbox, new KGStoppingRule(T[0],belief));
    }

    /**
     * Returns a ThresholdStoppingRuleSeq that builds a KGStoppingRule for each of a series of thresholds
     * using the given Belief for all of them.
     *
     * @param belief the Belief to use in all the constructed methods.
     * @return a ThresholdStoppingRuleSeq that constructs a KGStoppingRule for each of a series of thresholds, all using
     *         the same given Belief.
     */
    public static ThresholdStoppingRuleSeq Seq(Belief belief) {
        // This default list has fewer entries than Seq() without a Belief, so the two overloads
        // differ in the thresholds they sweep.
        double[] T = new double[]{-1, -2, -3, -4, -5, -8, -10, -15, -20, -30, -40, -50
                , -60, -70, -80, -90, -100, -150};

        return Seq(T,belief);
    }

}
