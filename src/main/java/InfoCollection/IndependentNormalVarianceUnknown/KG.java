package InfoCollection.IndependentNormalVarianceUnknown;

import java.util.Arrays;

import pfrazier.util.MathPF;
import pfrazier.util.Student;

/**
 * This class calculates the logarithm of the KG factor.  It is implemented efficiently by reusing values that haven't
 * changed significantly since the previous iteration.
 * 
 *
 */


public class KG {

    /**
     * Used to re-initialize in Start().
     */
    Belief belief0;

    /**
     * A Belief describing our current uncertainty in the truth.
     *
     */
    Belief belief;

    /**
     * The index of the alternative with the highest mean.
     */
    int	first;

    /**
     * The index of the alternative with the second highest mean.
     */
    int	second;

    /**
     * sigmatilde[x] is the standard deviation of the myopic variance reduction of measuring X=x.
     */
    double[] sigmatilde;

    /**
     * logKG[x] is the log of the KG factor for measuring X=x.
     */
    double[] logKG;

    /**
     * Set this to true to cause lots of debugging information to be printed to stdout.
     */
    static boolean debug = false;

    /**
     * Construct a KG object with no underlying Belief.  In order to be used, a Start(M) call must be made.
     */
    public KG() {
        belief0 = null;
        belief = null;
    }

    /**
     * Construct with an underlying Belief that will be copied.
     * @param _belief the Belief to copy.
     */
    public KG(Belief _belief) {

        // We'll keep a copy of the belief, in case Start() is called to re-initialize.
        belief0 = new Belief(_belief);
        belief = null;
    }

    /**
     * Initializes the KG object with desiredM alternatives.
     * @param desiredM the number of alternatives.
     */
    public void Start(int desiredM) throws Exception {

        if (desiredM < 1) {
            throw new Exception("desiredM must be >= 1");
        }

        if (belief0 == null) {
            // We don't have a Belief to start with.
            belief = new Belief(desiredM);
        }
        else {
            // With a stored Belief, the alternative count is fixed by it, and a different desiredM
            // is rejected rather than resized.
            if (desiredM != belief0.M()) {
                throw new Exception("belief0 and desiredM don't match.");
            }
            // Each Start works on a fresh copy of belief0, so repeated runs begin from the same
            // state and never mutate the stored original.
            belief = new Belief(belief0);
        }
        sigmatilde = new double[this.M()];
        logKG = new double[this.M()];

        // first, second and sigmatilde are only meaningful once every alternative is integrable.
        // Until then RecomputeKGfactor depends only on per-alternative integrability and
        // sigmatilde, which is still all zeros.
        if (belief.IsIntegrable()) {
            RecomputeSigmatilde();
            RecomputeFirstSecond();
        } // Else: sigmatilde, logKG, first, second are undefined.  We don't need to initialize them.

        // Initialize logKG
        RecomputeKGfactors();
    }

    /**
     * Recomputes first and second.  Sets them to the indices of the maximum and second maximum values
     * of belief.mu resolving ties arbitrarily.
     */
    private void RecomputeFirstSecond() {
        assert belief.IsIntegrable();
        // Set first and second.
        int[] fs = MathPF.FirstSecond(belief.mu);
        first = fs[0];
        second = fs[1];
    }

    /**
     * Recomputes logKG[i].
     */
    private void RecomputeKGfactor(int i) {

        // A non-integrable alternative is checked before sigmatilde, because sigmatilde may still
        // be unset (zero) while the whole Belief is not integrable.
        if (!belief.IsIntegrable(i)) {
            // Infinite KG factor
            logKG[i] = Double.POSITIVE_INFINITY;
            return;
        }
        // Zero spread means a measurement cannot change the estimate, so the log factor is
        // negative infinity (KG factor 0).
        if (sigmatilde[i] == 0.0) {
            // Zero KG factor
            logKG[i] = Double.NEGATIVE_INFINITY;
            return;
        }
        // Positive KG factor

        double D;
        // For the leader, the gap is measured to the runner-up. For every other alternative it is
        // measured to the leader, which keeps D non-negative.
        if (i == first) {
            D = belief.mu[i] - belief.mu[second];
        } else {
            D = belief.mu[first] - belief.mu[i];
        }

        assert D >= 0.0;

        // Compute KG factor and store.		

        double z = -D / sigmatilde[i];


        // Compute the logarithm of the KG factor.

        try {
            // The factor is sigmatilde times Psi, kept in logs to avoid underflow. For example,
            // sigmatilde=2 and D=4 give z=-2, and the result is log 2 plus LogPsi(dof, 2). On
            // failure, logKG[i] keeps its previous value.
            logKG[i] = StrictMath.log(sigmatilde[i]) + Student.LogPsi(belief.dof(i), -z);

        } catch (Exception e) {

            // Calling LogPsi with -z as argument has somehow caused an Exception.

            System.out.println("Warning: Student.LogPsi failed.  KG may return incorrect decisions.");
            e.printStackTrace();
        }


    }

    /**
     * Recomputes logKG[x] for all x.
     */
    private void RecomputeKGfactors() {
        for (int x = 0; x < M(); x++) {
            RecomputeKGfactor(x);
        }
    }

    /**
     * Recomputes sigmatilde[x] for all x.
     */
    private void RecomputeSigmatilde() {
        assert belief.IsIntegrable();

        for (int x = 0; x < M(); x++) {
            RecomputeSigmatilde(x);
        }
    }

    /**
     * Recomputes sigmatilde[x], assuming the Belief is integrable.
     */
    private void RecomputeSigmatilde(int x) {
        assert belief.IsIntegrable();
        // sigmatilde is the reciprocal square root of the predictive precision. A precision of 4
        // gives 0.5.
        sigmatilde[x] = 1.0 / StrictMath.sqrt(belief.PredictivePrecision(x));
    }

    /**
     * Records a measurement.
     */
    public void RecordMeasurement(int x, double y) throws Exception {

        // Integrability is captured before Update, because the branch below depends on whether
        // this measurement made the Belief integrable.
        boolean wasIntegrable = belief.IsIntegrable();

        belief.Update(x, y);

        if (!wasIntegrable) {

            // On the first integrable measurement, all cached quantities are built from scratch,
            // since none were valid before.
            if (belief.IsIntegrable()) {
                // We were not integrable, but we are now.  Initialize everything.

                RecomputeSigmatilde();
                RecomputeFirstSecond();
                RecomputeKGfactors();
            } else {
                // Still not integrable overall.  Set up this special case.

                if (belief.IsIntegrable(x)) {
                    // x became integrable.
                    logKG[x] = Double.NEGATIVE_INFINITY;
                } else {
                    assert logKG[x] == Double.POSITIVE_INFINITY;
                }
            }
            return;
        }

        // Common parts of the update calculation

        RecomputeSigmatilde(x);	// This is the only one that is definitely necessary.

        // Keep the same mu1 unless a new one arises.

        if (belief.mu[x] > (belief.mu[first])) {

            // x is the new mu1, and also supplants mu2.

            second = first;
            first = x;

            // A new leader changes D for every alternative, so all the factors are recomputed.
            RecomputeKGfactors();
        } else if ((x == first) && (belief.mu[x] < belief.mu[second])) {

            // x used to be mu1 but is no longer the unique largest mean.  Find the new mu1 by searching.

            int swap = first;
            first = second;
            second = swap;

            for (int z = 0; z < M(); z++) {
                if (z != first) {
                    if (belief.mu[z] > (belief.mu[second])) {
                        second = z;
                    }

                    RecomputeKGfactor(z);
                }
            }

            RecomputeKGfactor(first);

        } else if (x == first) {
            // The leader moved but stayed on top, so every other gap to it changed and all factors
            // are recomputed.
            RecomputeKGfactors();

        } else if (belief.mu[x] > belief.mu[second]) {
            // x is the new mu2.

            second = x;
            // Only x's gap and the leader's gap, which is measured against second, changed.
            RecomputeKGfactor(x);
            RecomputeKGfactor(first);

        } else if (x == second) {
            // mu2 was the alternative measured and it is no longer the unique largest mean.  We need to find the
            // new mu2.

            RecomputeFirstSecond();

            RecomputeKGfactor(x);
            RecomputeKGfactor(first);
        } else {
            // x is neither first nor second and did not overtake them, so only its own factor is
            // affected.
            RecomputeKGfactor(x);
        }
    }

    /**
     * Returns the number of alternatives.
     * @return the number of alternatives.
     */
    public int M() {
        return belief.M();
    }

    /**
     * Returns our underlying Belief.
     * @return our underlying Belief.
     */
    public Belief GetBelief() {
        return belief;
    }

    /**
     * Returns true if our Belief is integrable.
     * @return true if our Belief is integrable.
     */
    public boolean IsIntegrable() {
        return belief.IsIntegrable();
    }

    /**
     * Returns an array Tmp for which Tmp[x] is the logarithm of the KG factor for
     * measuring alternative x.
     */
    public double[] LogKGfactor() throws Exception {
        return logKG;
    }

    // Returns an array containing the standard deviations of the myopic estimate improvements
    public static double[] Sigmatilde(Belief b) {
        assert b.IsIntegrable();
        double[] sigmatilde = new double[b.M()];
        for (int x = 0; x < b.M(); x++) {
            sigmatilde[x] = 1.0 / StrictMath.sqrt(b.PredictivePrecision(x));
        }
        return sigmatilde;
    }


    /**
     * Calculates the unnormalized influences.  Well-defined if b.M()>=2 and b.IsIntegrable()==true
     * @param b Belief
     * @return double[] result with result[x] = ( mu_x - largest ) if x is not the largest element of b.mu, and
     *               ( 2ndlargest - largest ) if x is the largest element of b.mu
     */
    public static double[] UnnormalizedInfluence(Belief b) throws Exception {

        if (b.M() < 2) {
            throw new Exception("Must have b.M()>=2");
        }

        if (!b.IsIntegrable()) {
            throw new Exception("The Belief must be integrable.");
        }

        // Find the arg of the two largest values of b.mu.

        int mu1, mu2;
        // Ties between the two largest means go to the lower index because the later comparisons
        // are strict.
        if (b.mean(0) >= b.mean(1)) {
            mu1 = 0;
            mu2 = 1;
        } else {
            mu1 = 1;
            mu2 = 0;
        }

        for (int x = 2; x < b.M(); x++) {
            if (b.mean(x) > b.mean(mu1)) {
                mu2 = mu1;
                mu1 = x;
            } else if (b.mean(x) > b.mean(mu2)) {
                mu2 = x;
            }
        }

        // Compute the influences

        double[] influence = new double[b.M()];
        // The leader's influence is the negative gap to the runner-up. With means 3, 5, 4 this
        // gives influences -2, -1, -1.
        influence[mu1] = b.mean(mu2) - b.mean(mu1);

        for (int x = 0; x < b.M(); x++) {
            if (x != mu1) {
                influence[x] = b.mean(x) - b.mean(mu1);
            }
        }

        return influence;
    }


    /*
    Calculates the normalized influences
    Well-defined only if b.IsIntegrable()==true
    */
    public static double[] NormalizedInfluence(Belief b) throws Exception {
        assert b.IsIntegrable();

        double[] influence = KG.UnnormalizedInfluence(b);

        // Scale by sigmatilde
        double[] sigmatilde = KG.Sigmatilde(b);
        for (int x = 0; x < b.M(); x++) {
            // Dividing by sigmatilde gives -D/sigmatilde, the z used in RecomputeKGfactor.
            influence[x] /= sigmatilde[x];
        }

        return influence;
    }


    /*
    Calculates the logarithm of the myopic KG factor for each alternative.
    If the Belief is not integrable, then logKG[x] = POSITIVE_INFINITY for each
    non-integrable alternative x and NEGATIVE_INFINITY for each integrable one.
    */
    public static double[] LogKGfactor(Belief b) throws Exception {
        double[] logkg = new double[b.M()]; // We'll store the result int this
        double[] influence;
        double[] sigmatilde;

        assert (b.M() >= 1);

        if (!b.IsIntegrable()) {
            // Some alternative is not integrable, so KGfactor = infinity for every non-integrable arm
            // b/c it is possible to take a measurement on that arm that makes a difference
            // in our behavior.


            for (int x = 0; x < b.M(); x++) {
                if (b.IsIntegrable(x)) {
                    // This alternative is integrable.  Therefore, since some other alternative is not
                    // integrable, we can have a positive KG factor only from measuring those
                    // non-integrable alternatives.
                    logkg[x] = Double.NEGATIVE_INFINITY;
                } else {
                    // This alternative is not integrable.  Therefore its KG factor is infinite.
                    logkg[x] = Double.POSITIVE_INFINITY;

                }
            }
        } else if (b.M() == 1) {
            // There is only one alternative.  We are bound to stick with it, so its KG factor is
            // log( arbitrary constant ) = log(1) = 0

            logkg[0] = 0.0;
        } else {

            try {
                influence = KG.NormalizedInfluence(b);
            } catch (Exception e) {
                // b is not integrable.  We should never get this Exception, because
                // we have already tested for integrability.

                e.printStackTrace();
                // The process exits rather than returning partial results. The assignment
                // afterwards is only there for definite assignment.
                System.exit(-1); // Can't recover from this.

                influence = null; // Keep the compiler happy.
            }

            sigmatilde = KG.Sigmatilde(b);

            for (int x = 0; x < b.M(); x++) {

                // Calculate the KG factor
                // KG factor = sigmatilde*( Psi(-item) ).
                //
                // Calculate Psi in the logarithm domain to avoid underflow.

                logkg[x] = StrictMath.log(sigmatilde[x]) + Student.LogPsi(b.dof(x), -influence[x]);
            }

        }

        return logkg;
    }

    public static void main(String[] args) {

        KG.test1();
        KG.test2();
        KG.test3();
        KG.test4();

    }


    /**
     * Test case one: A brand new KG object with a non-integrable Belief has log KG factor POSITIVE_INFINITY for all
     * alternatives.
     *
     * @return true on success, false on failure.
     */
    public static boolean test1() {
        Belief b = new Belief(5);
        KG kg = new KG(b); // New KG object.
        double[] logkg;

        // Retrieve the logarithms of the KG factors and check that they are POSITIVE_INFINITY.
        try {
            kg.Start(5);
            logkg = kg.LogKGfactor();

            for (int x = 0; x < kg.M(); x++) {
                if (logkg[x] != Double.POSITIVE_INFINITY) {
                    System.out.println("test1: FAILED");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("test1: FAILED");
            return false;
        }
        System.out.println("test1: OK");
        return true;
    }

    /**
     * Test case two: The static version of KG applied to a non-integrable Belief yields KG factor POSITIVE_INFINITY
     * for all alternatives.
     *
     * @return true on success, false on failure.
     */
    public static boolean test2() {
        Belief b = new Belief(5); // Non-integrable belief
        double[] logkg;

        try {
            logkg = LogKGfactor(b);
            for (int x = 0; x < b.M(); x++) {
                if (logkg[x] != Double.POSITIVE_INFINITY) {
                    System.out.println("test2: FAILED");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("test2: FAILED");
            return false;
        }
        System.out.println("test2: OK");
        return true;
    }

    /**
     * Test case three: A KG object whose alternative zero is rendered integrable by measurements of alternative zero
     * will instantly have a log KG factor of NEGATIVE_INFINITY for alternative zero and POSITIVE_INFINITY for all
     * others.
     *
     * @return true on success, false on failure.
     */
    public static boolean test3() {
        Belief b = new Belief(5);
        KG kg = new KG(b); // New KG object.
        double[] logkg;

        try {
            kg.Start(5);

            kg.RecordMeasurement(0, 1.0);
            kg.RecordMeasurement(0, 1.0);
            kg.RecordMeasurement(0, 1.0);

            // Retrieve the logarithms of the KG factors.


            logkg = kg.LogKGfactor();

            // The first element should be NEGATIVE_INFINITY.

            if (logkg[0] != Double.NEGATIVE_INFINITY) {
                System.out.println("logkg = " + Arrays.toString(logkg));
                System.out.println("test3: FAILED");
                return false;
            }

            // The remaining M-1 elements should be POSITIVE_INFINITY.

            for (int x = 1; x < kg.M(); x++) {
                if (logkg[x] != Double.POSITIVE_INFINITY) {
                    System.out.println("logkg = " + Arrays.toString(logkg));
                    System.out.println("test3: FAILED");
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("test3: FAILED");
            return false;
        }
        System.out.println("test3: OK");
        return true;
    }

    /**
     * Test case four: A Belief whose alternative zero is rendered integrable by measurements of alternative zero will
     * instantly have a log KG factor of NEGATIVE_INFINITY for alternative zero and POSITIVE_INFINITY for all others.
     *
     * @return true on success, false on failure.
     */
    public static boolean test4() {

        Belief b = new Belief(5);
        double[] logkg;

        try {
            b.Update(0, 1.0);
            b.Update(0, 1.0);
            b.Update(0, 1.0);

            // Retrieve the logarithms of the KG factors.

            logkg = KG.LogKGfactor(b);

            // The first element should be NEGATIVE_INFINITY.

            if (logkg[0] != Double.NEGATIVE_INFINITY) {
                System.out.println("logkg = " + Arrays.toString(logkg));
                System.out.println("test4: FAILED");
                return false;
            }

            // The remaining M-1 elements should be POSITIVE_INFINITY.

            for (int x = 1; x < b.M(); x++) {
                if (logkg[x] != Double.POSITIVE_INFINITY) {
                    System.out.println("logkg = " + Arrays.toString(logkg));
                    System.out.println("test4: FAILED");
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("test4: FAILED");
            return false;
        }
        System.out.println("test4: OK");
        return true;
    }

}
