package InfoCollection;

import flanagan.integration.IntegralFunction;
import flanagan.integration.Integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import pfrazier.util.MathPF;
import pfrazier.util.MeanVariance;

import umontreal.iro.lecuyer.probdist.NormalDist;
import umontreal.iro.lecuyer.probdist.NormalDistQuick;

/**
 * A collection of numerical utility functions and their tests.
 */
public class Util {
    /**
     * Enable verbose debugging output?
     */
    public static boolean debug = false;

    /**
     * Computes the posterior standard deviation for a measurement.
     * @param s the standard deviation of the individual measurement
     * @param n the number of trials used to compute the sample mean for this measurement
     * @return the posterior conditional standard deviation.
     */
    public static double SigmaTilde( double s, double n ) {
        double ans;
        // When n == 0 the result is 0, so Influence divides by zero and LogQfactor takes log(0) =
        // -Infinity. Infinite n gives 1/s, the limit of the general formula. Example: s = 1, n = 1
        // gives sqrt(1/(1*2)) ≈ 0.707.
        if ( n == 0 ) {
            ans = 0;
        }
        else if ( n == Double.POSITIVE_INFINITY ) {
            ans = 1/s;
        }
        else {
            // s = 0 with finite n gives 1/0 = Infinity.
            ans = 1/(s*(1+s/n));
        }
        return Math.sqrt(ans);
    }
    
    /** 
     * Compute the influence vector.
     * @param x the vector of sample means.
     * @param s the vector of sample standard deviations.
     * @param n the common number of sampling trials for each paramter.
     * @return the expected influence vector.
     */
    public static double[] Influence( double[] x, double[] s, double n ) {
        int first, second;
        // Needs at least two entries. On ties the lower index stays first, because index 0 wins on
        // >= and later entries must be strictly larger to move up.
        if ( x[0] >= x[1] ) {
            first = 0;
            second = 1;
        }
        else {
            first = 1;
            second = 0;
        }

        for (int j = 2; j < x.length; ++j ) {
            if ( x[j] > x[first] ) {
                // The old leader drops to runner-up, so first and second stay the two largest.
                second = first;
                first = j;
            }
            else if ( x[j] > x[second] ) {
                second = j;
            }
        }
        if ( debug ) {
            System.out.println("first=" + first + " second=" + second);
        }

        double[] ans = new double[x.length];
        for (int k = 0; k < x.length; ++k) {
            double dx;
            // The leader is measured against the runner-up and every other entry against the
            // leader, so each gap is the distance to the best alternative. ans is never positive.
            if ( k == first ) {
                dx = x[second] - x[k];
            }
            else {
                dx = x[first] - x[k];
            }

            double sigma_tilde = Util.SigmaTilde(s[k],n);
            
            // Example: x = {0,2,1}, s all 1, n = 1 give sigma_tilde ≈ 0.707, so ans ≈ {-2.83,
            // -1.41, -1.41}. A zero sigma_tilde gives -Infinity, or NaN when dx is 0.
            ans[k] = - Math.abs(dx) / sigma_tilde;
        }
        
        return ans;
    }
    
    /** 
     * Compute the influence vector, using the given standard deviations
     * directly as the weights.
     * @param x the vector of sample means.
     * @param s the vector of sample standard deviations.
     * @return the expected influence vector.
     */
    public static double[] Influence( double[] x, double[] s ) {
        int first, second;
        if ( x[0] >= x[1] ) {
            first = 0;
            second = 1;
        }
        else {
            first = 1;
            second = 0;
        }

        for (int j = 2; j < x.length; ++j ) {
            if ( x[j] > x[first] ) {
                second = first;
                first = j;
            }
            else if ( x[j] > x[second] ) {
                second = j;
            }
        }

        double[] ans = new double[x.length];
        for (int k = 0; k < x.length; ++k) {
            double dx;
            if ( k == first ) {
                dx = x[second] - x[k];
            }
            else {
                dx = x[first] - x[k];
            }

            // s[k] is the divisor as given, with no trial count. A zero s[k] gives -Infinity or
            // NaN as above.
            double sigma_tilde = s[k];
            
            ans[k] = - Math.abs(dx) / sigma_tilde;
        }
        
        return ans;
    }

    /**
     * Implements the function 
     * x Phi(x) + phi(x), clamped at 0.
     * @param x the argument.
     * @return the function's value.
     */
    public static double f( double x ) {
        // x Phi(x) + phi(x) is positive in exact arithmetic. For strongly negative x the two terms
        // nearly cancel, and rounding can leave a small negative that the clamp turns into 0. With
        // assertions enabled, such a value stops at the assert instead.
        double ans = (x) * NormalDist.cdf01(x) + NormalDist.density(0,1,x);
        assert ans >= 0 : "z=" + x + " phi(z)=" + NormalDist.density(0,1,x) + " Phi(z)=" +
            NormalDist.cdf01(x) + " f(z)=" + ans;
        if ( ans < 0 ) {
            ans = 0;
        }
        return ans;
    }
    /**
     * Implements the function 
     * x Phi(x) + phi(x), clamped at 0, using the quick normal distribution.
     * @param x the argument.
     * @return the function's value.
     */
    public static double fquick( double x ) {
        // Same clamp as f, without the assertion.
        double ans = (x) * NormalDistQuick.cdf01(x) + NormalDistQuick.density(0,1,x);
        if ( ans < 0 ) {
            ans = 0;
        }
        return ans;
    }

    /** 
     * Compute a more accurate value of log(f(x))
     * than we'd get by calling log on the value of f(x) computed
     * by a computer.
     * @param z the argument
     * @return the function's value.
     */
    public static double logf( double z ) {
        double ans = 0;
        // Below -10, z*ratio approaches -1 and 1 + z*ratio loses its digits to cancellation, so
        // the else branch uses -log(z^2 + 2) instead.
        if ( z > -10 ) {
            // Here log f(z) = log phi(z) + log(1 + z Phi(z)/phi(z)). This avoids taking the log of
            // a tiny f directly, and log phi(z) is added back on return.
            double ratio = NormalDist.cdf01(z)/NormalDist.density(0,1,z);
            ans = Math.log( 1 + z * ratio);
        }
        else {
            // Use an asymptotic approximation for large negative z
            ans = - Math.log(z*z + 2);
        }
        return ans + MathPF.log_normal_pdf(z);
    }
    
    /**
     * Computes \widetilde{sigma}_i * f(influence[i]).
     */
    public static double[] Qfactor( double[] x, double[] s, double n ) {
        double influence[] = Influence( x, s, n );
        
        // Then convert to q
        double[] ans = new double[x.length];
        for (int i = 0; i < x.length; ++i) {
            double sigma = SigmaTilde(s[i],n);
            ans[i] = sigma * f(influence[i]);
        }
        return ans;
    }

    /**
     * Computes s[i] * f(influence[i]).
     */
    public static double[] Qfactor( double[] x, double[] s ) {
        double influence[] = Influence( x, s );
        
        // Then convert to q
        double[] ans = new double[x.length];
        for (int i = 0; i < x.length; ++i) {
            ans[i] = s[i] * f(influence[i]);
        }
        return ans;
    }
    
    /**
     * Computes log(\widetilde{sigma}_k)+log(f(influence_k)).
     */
    public static double[] LogQfactor( double[] x, double[] s, double n ) {
        double influence[] = Influence( x, s, n );
        
        // Then convert to q
        double[] ans = new double[x.length];
        for (int i = 0; i < x.length; ++i) {
            // SigmaTilde is 0 when n == 0, so this term is -Infinity.
            double log_sigma = Math.log(SigmaTilde(s[i],n));
            ans[i] = log_sigma + logf(influence[i]);
        }
        return ans;
    }


    /**
     * Evaluates the Abramowitz & Stegun rational approximation
     * sum_{i = 1}^5 b_i t^i of (1 - Phi(|x|))/phi(x).
     */
    public static double AbStNormCdfRational5( double x ) {
        // Coefficients b_1, b_2, b_3, b_4, b_5, p from Abramowitz & Stegun.
        double p = 0.2316419;
        // b[0] is padding so that b[i] pairs with t^i.
        double[] b = { 0,
                       0.31938153,
                       -0.356563782,
                       1.781477937,
                       -1.821255978,
                       1.330274429 };
        // t lies in (0, 1] and depends only on |x|, so the result is the same for x and -x.
        double t = 1/(1+p*Math.abs(x));
        double ans = 0;
        
        // Compute b_i t^i for i = 1,..,5.
        for (int i = 1; i <= 5; ++i) {
            ans += b[i] * Math.pow(t,i);
        }

        // Multiplied by phi(x), this approximates 1 - Phi(|x|). For x <= 0 that equals Phi(x),
        // which test8 compares against.
        return ans;
    }
    
    /**
     * Computes E[max_i X_i] - max_i mu_i for independent
     * X_i ~ Normal(mu_i, sigma_i^2) by numerical integration.
     */
    public static double EOCBayes( double[] mu, double[] sigma ) {
        double delta = MathPF.max(sigma);
        // With no spread the maximum is exactly max mu, so the gap is 0.
        if ( delta == 0 ) {
            return 0;
        }

        if ( delta == Double.POSITIVE_INFINITY ) {
            return Double.POSITIVE_INFINITY;
        }
        
        double mumax = MathPF.max(mu);
        assert mu.length == sigma.length;
        
        // We'll scale the mu and sigma terms to avoid overflows.
        double[] norm_mu = new double[mu.length];
        double[] norm_sigma = new double[sigma.length];

        for (int i = 0; i < mu.length; ++i) {
            // After shifting by the largest mean and dividing by the largest sigma, the top mean
            // is 0 and every sigma is at most 1. That keeps the integrand negligible beyond x =
            // 20, and the result is scaled back by delta. Example: mu = {4,4,4} and sigma =
            // {2,2,2} give norm_mu = {0,0,0} and norm_sigma = {1,1,1}.
            norm_mu[i] = (mu[i] - mumax)/delta;
            // Every sigma must be positive unless the largest is zero. A zero next to a positive
            // sigma divides by zero inside the helper.
            assert sigma[i] > 0;
            norm_sigma[i] = sigma[i]/delta;
        }

        // Now, we have to do some numerics.  We'll integrate between 0.0 and 20.0.
        IntegralFunction F = new EOCBayesHelper(norm_mu, norm_sigma);
        // 64-point Gaussian quadrature over [0, 20].
        double expmax = Integration.gaussQuad(F,0.0,20.0,64);
        if ( debug ) {
            System.out.println("expmax=" + expmax);
        }
        double ans = delta * expmax;
        // E[max] is never below max E[X_i], so the answer is nonnegative up to quadrature error.
        assert ans >= -1e-10 : "norm_mu=" + Arrays.toString(norm_mu) +
            " norm_sigma=" + Arrays.toString(norm_sigma) + " ans=" + ans;
        return ans;
    }

    static class EOCBayesHelper implements IntegralFunction {
        private double[] mu;
        private double[] sigma;
        
        public EOCBayesHelper( double[] mu, double[] sigma ) {
            this.mu = mu;
            this.sigma = sigma;
            assert mu.length == sigma.length;
        }
        
        public double function( double x ) {
            double product1 = 1;
            double product2 = 1;

            for (int j = 0; j < mu.length; ++j) {
                assert sigma[j] > 0;
                product1 *= NormalDist.cdf01((x - mu[j])/sigma[j]);
                product2 *= NormalDist.cdf01((-x - mu[j])/sigma[j]);
            }

            // For Y = max_j of the scaled normals, E[Y] is the integral over x >= 0 of P(Y > x) -
            // P(Y <= -x). By independence, product1 is P(Y <= x) and product2 is P(Y <= -x), so
            // this value is that integrand.
            double ans = (1 - product1 - product2);
            if ( debug ) {
                System.out.println("ans=" + ans + " x=" + x + " product1=" + product1 +
                                   " product2=" + product2 +
                                   " mu=" + Arrays.toString(mu) + " sigma=" + Arrays.toString(sigma));
            }
            // Small negatives come from rounding in the products. Anything below -1e-10 trips the
            // assertion when assertions are enabled.
            assert ans >= -1e-10 : "ans=" + ans + " x=" + x +
                " product1=" + product1 + " product2=" + product2 +
                " mu=" + Arrays.toString(mu) + " sigma=" + Arrays.toString(sigma);
            return ans;
        }
    }
    
    /** 
     * Compute E[max_i X_i] - max_i mu_i via Monte Carlo integration
     * @param mu vector of mean values.
     * @param sigma vector of standard deviations.
     * @param num_trials number of samples to generate.
     * @param g the random number generator.
     * @return (mean, standard deviation) statistics of the observations.
     */
    public static MeanVariance EOCBayesMC( double[] mu, double[] sigma, int num_trials,
                                           Random g) {
        assert mu.length == sigma.length;
        double[] xi = new double[mu.length];
        MeanVariance stats = new MeanVariance();
        double max_mu = MathPF.max(mu);
        for (int i = 0; i < num_trials; ++i) {
            for (int j = 0; j < xi.length; ++j) {
                // xi is reused across trials, and only the maximum of each draw is kept.
                xi[j] = mu[j] + sigma[j] * g.nextGaussian();
            }
            double max_value = MathPF.max(xi);
            // The sample mean estimates the same quantity as EOCBayes.
            stats.AddSample(max_value - max_mu);
        }
        return stats;
    }

    /** 
     * Compute E[max_i X_i] - max_i mu_i via Monte Carlo integration
     * @param mu vector of mean values.
     * @param sigma vector of standard deviations.
     * @param num_trials number of samples to generate.
     * @return (mean, standard deviation) statistics of the observations.
     */
    public static MeanVariance EOCBayesMC( double[] mu, double[] sigma, int num_trials ) {
        return EOCBayesMC( mu, sigma, num_trials, new Random() );
    }
    
    /**
     * Executes Util tests.
     * @param args a single integer identifying the test to be run.
     */
    public static void main(String[] args) throws Exception {
        if ( args.length == 0 ) {
            int test_number = 1;
            // Tests run in order from test1 until runtest returns nonzero, either because no such
            // method exists or because one threw.
            while ( true ) {
                int ans = runtest(test_number);
                if ( ans != 0 ) {
                    break;
                }
                ++test_number;
            }
            System.out.println("Util test suite finished.  Ran tests 1 to " + (test_number - 1));
        }
        else if ( args.length == 1 ) {
            // args[0] must parse as an integer, or a NumberFormatException is thrown.
            int num = Integer.parseInt(args[0]);
            runtest(num);
        }
        else {
            System.err.println("usage: Util [test_num]");
        }
    }

    /**
     * Runs the specified test.
     * @param test_number integer identifying the test to be run.
     * @return an error code (nonzero = failure, 0 = success).
     */
    public static int runtest( int test_number ) throws Exception {
        Class theclass = Util.class;
        Method m;
        try {
            // Only no-argument methods declared in Util named "test" plus the number are found, so
            // test_CmpEOCBayes never matches.
            m = theclass.getDeclaredMethod("test" + test_number);
        }
        catch (NoSuchMethodException ex) {
            return -1;
        }
        
        try {
            // A null receiver works because the tests are static. Checks that only print to
            // System.err still count as success here.
            m.invoke(null);
        }
        catch (InvocationTargetException ex) {
            ex.getCause().printStackTrace();
            System.err.println("test " + test_number + " failed");
            return -2;
        }
        
        return 0;
    }

    public static void test1() {
        double[] x = new double[5];
        double[] s = new double[5];
        x[0] = -0.16633767489282722;
        x[1] = -0.2155338556059685;
        x[2] = 0.4578922457532005;
        x[3] = -0.028860139275183452;
        x[4] = 0.1853445116297124;
        
        s[0] = 3;
        s[1] = 3;
        s[2] = 2;
        s[3] = 2;
        s[4] = 3;
        double[] q = Qfactor(x,s,1);
        System.out.println("test1");
        int result = MathPF.argmax(q);
        if ( result != 2 ) {
            System.err.print("Error in test 1: result=" + q[0] );
            for (int i = 0; i < q.length; ++i) {
                System.err.print("," + q[i]);
            }
            System.err.print("\n");
        }
    }

    public static void test2() {
        double[] x = new double[3];
        double[] s = new double[3];
        x[0] = 0;
        x[1] = 2;
        x[2] = 1;
        s[0] = 1;
        s[1] = 1;
        s[2] = 1;
        double[] influence = Influence(x,s,1);
        System.out.println("test2");
        int result = MathPF.argmax(influence);
        if ( result != 1 ) {
            System.err.println("Error in test2: result=" + Arrays.toString(influence));
        }
    }

    public static void test3() {
        double[] x = new double[10];
        double[] s = new double[10];
        x[0] = 1;
        x[1] = 2;
        x[2] = 3;
        x[3] = 4;
        x[4] = 5;
        x[5] = 6;
        x[6] = 7;
        x[7] = 8;
        x[8] = 9;
        x[9] = 10;
        s[0] = 17;
        s[1] = 0.7;
        s[2] = 0.8;
        s[3] = 0.4;
        s[4] = 1.2;
        s[5] = 1.3;
        s[6] = 2;
        s[7] = 2.3;
        s[8] = 0.82;
        s[9] = 0.80;
        double[] q = Qfactor(x,s,0.0278);
        int best = MathPF.argmax(q);
        System.out.println("test3");
        if ( best != 9 ) {
            System.err.println("Error in test3: best=" + best + " q=" + Arrays.toString(q));
        }
    }

    public static void test4() {
        double[] x = new double[10];
        double[] s = new double[10];
        x[0] = 1;
        x[1] = 2;
        x[2] = 3;
        x[3] = 4;
        x[4] = 5;
        x[5] = 6;
        x[6] = 7;
        x[7] = 8;
        x[8] = 9;
        x[9] = 11.9;
        s[0] = 17;
        s[1] = 0.7;
        s[2] = 0.8;
        s[3] = 0.8;
        s[4] = 1.2;
        s[5] = 1.3;
        s[6] = 2;
        s[7] = 2.3;
        s[8] = 1.75;
        s[9] = 1.72;
        double[] q = Qfactor(x,s,0.0278);
        int best = MathPF.argmax(q);
        System.out.println("test4: q=" + Arrays.toString(q));
        if ( best != 9 ) {
            System.err.println("Error in test4: best=" + best + " q=" + Arrays.toString(q));
        }
    }

    public static void test5() {
        double[] x = new double[10];
        double[] s = new double[10];
        x[0] = 1;
        x[1] = 2;
        x[2] = 3;
        x[3] = 4;
        x[4] = 5;
        x[5] = 6;
        x[6] = 7;
        x[7] = 8;
        x[8] = 9;
        x[9] = 11;
        s[0] = 17;
        s[1] = 18;
        s[2] = 10;
        s[3] = 12;
        s[4] = 12;
        s[5] = 13;
        s[6] = 20;
        s[7] = 23;
        s[8] = 17;
        s[9] = 17;
        double[] q = Qfactor(x,s,0.0278);
        int best = MathPF.argmax(q);
        System.out.println("test5: q=" + Arrays.toString(q));
    }

    public static void test6() {
        double x = Double.MIN_VALUE;
        double[] a = new double[2];
        a[0] = Double.MIN_VALUE;
        a[1] = Double.MIN_VALUE;
        System.out.println("test6: x=" + x + " a=" + Arrays.toString(a));
    }

    public static void test7() {
        double z = 0;
        for (int i = 0; i < 100; ++i ) {
            System.out.println("test7: z=" + z + " f(z)=" + f(z) + " log(f(z))=" + Math.log(f(z)) +
                               " logf(z)=" + logf(z));
            z -= 0.5;
        }
    }

    public static void test8() {
        double z = 0;
        for (int i = 0; i < 100; ++i ) {
            double ab_st_answer = NormalDist.density(0,1,z) * AbStNormCdfRational5(z);
            double log_ab_st_answer = MathPF.log_normal_pdf(z) + Math.log(AbStNormCdfRational5(z));
            double cdf_over_pdf = NormalDist.cdf01(z)/NormalDist.density(0,1,z);
            System.out.println("test8: z=" + z + " normcdf(z)=" + NormalDist.cdf01(z) +
                               " Abramowitz&Stegun approx=" + ab_st_answer);
            System.out.println("test8: z=" + z + " log(normcdf(z))=" + Math.log(NormalDist.cdf01(z)) +
                               " log(Ab&St approx)=" + log_ab_st_answer);
            System.out.println("test8: z=" + z + " AbStNormCdfRational5(z)=" + AbStNormCdfRational5(z) +
                               " normcdf(z)/normpdf(z)=" + cdf_over_pdf);
            z -= 0.5;
        }
    }

    public static void test9() {
        double[] mu = new double[3];
        double[] sigma = new double[3];
        sigma[0] = 1;
        sigma[1] = 1;
        sigma[2] = 1;
        for (double a = 0; a < 10; a += 1) {
            for (int i = 0; i < mu.length; ++i) {
                mu[i] = a;
            }
            double eoc = EOCBayes(mu, sigma);
            System.out.println("test9: a=" + a + " eoc=" + eoc);
        }
    }

    public static void test10() {
        double[] mu = new double[3];
        double[] sigma = new double[3];
        mu[0] = 4;
        mu[1] = 4;
        mu[2] = 4;
        sigma[0] = 1;
        sigma[1] = 1;
        sigma[2] = 1;
        EOCBayesHelper helper = new EOCBayesHelper(mu, sigma);
        for (double a = 0; a < 10; a += 0.5) {
            System.out.println("test10: x=" + a + " helper(x)=" + helper.function(a));
        }
    }

    public static void test11() {
        int num_trials = 10;
        double worst_statistic = 0;
        for (int trial = 0; trial < num_trials; ++trial) {
            Random g = new Random();
            // n lies in 1..9 and each sigma in 1..10, so EOCBayes never sees a zero sigma.
            int n = 1 + g.nextInt(9);
            double[] mu = new double[n];
            double[] sigma = new double[n];
            for (int i = 0; i < mu.length; ++i) {
                mu[i] = 10 * g.nextGaussian();
                sigma[i] = 1 + g.nextInt(10);
            }
            double statistic = Math.abs(test_CmpEOCBayes(mu, sigma));
            if ( statistic > worst_statistic ) {
                worst_statistic = statistic;
            }
        }
        System.out.println("test11: max(abs(t-statistic))=" + worst_statistic );
    }

    public static void test12() {
        int n = 5;
        int K = 10;
        double[] mu = new double[n];
        double[] sigma = new double[n];
        for (int i = 0; i < n; ++i) {
            mu[i] = i;
        }
        for (int K_prime = 0; K_prime < K; ++K_prime) {
            // Example: K_prime = 3 gives s = sqrt(1/4) = 0.5.
            double s = Math.sqrt(1.0/(K_prime + 1));
            for (int i = 0; i < n; ++i) {
                sigma[i] = s;
            }
            test_CmpEOCBayes(mu, sigma);
        }
    }
    
    public static double test_CmpEOCBayes( double[] mu, double[] sigma ) {
        System.out.println("mu=" + Arrays.toString(mu) + " sigma=" + Arrays.toString(sigma));
        double answer = EOCBayes(mu,sigma);
        int num_trials = 1000000;
        MeanVariance mc_stats = EOCBayesMC(mu,sigma,num_trials);
        // The t-statistic is the quadrature answer minus the Monte Carlo mean, in standard errors;
        // values near 0 mean agreement.
        double t = (answer - mc_stats.SampleMean())/mc_stats.SampleMeanDeviation();
        System.out.println("EOCBayes Answer=" + answer + " MonteCarlo Answer=" + mc_stats +
                           " t=" + t);

        return t;
    }
}
