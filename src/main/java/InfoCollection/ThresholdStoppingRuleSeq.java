package InfoCollection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over a series of thresholds with one stopping rule: each call to next() sets the next
 * threshold on the same rule and returns it.  The rule keeps its state between thresholds, so one
 * sampling run goes on from each threshold to the next.
 */
public class ThresholdStoppingRuleSeq<T> implements Iterator<ThresholdStoppingRule<T>> {
    /**
     * The thresholds, in the order they are set.
     */
    T[] thresholds;

    /**
     * The rule that every threshold is set on.
     */
    ThresholdStoppingRule<T> rule;

    /**
     * The index of the next threshold.
     */
    int next = 0;

    /**
     * Constructs a sequence that puts rule under each of thresholds in turn.
     * @param thresholds the thresholds, in the order they are set.
     * @param rule the rule that every threshold is set on.
     */
    public ThresholdStoppingRuleSeq(T[] thresholds, ThresholdStoppingRule<T> rule) {
        // The array is kept, not copied, so later changes to it by the caller change the sweep.
        this.thresholds = thresholds;
        this.rule = rule;
    }

    /**
     * Returns true if some threshold has not been set yet.
     * @return true if some threshold has not been set yet.
     */
    public boolean hasNext() {
        // An empty array means the sweep has no thresholds at all.
        return next < thresholds.length;
    }

    /**
     * Sets the next threshold on the rule and returns the rule.
     * @return the rule, under the next threshold.
     */
    public ThresholdStoppingRule<T> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Only the threshold changes; the rule's recorded measurements carry on to the next
        // threshold.
        rule.SetThreshold(thresholds[next++]);
        return rule;
    }
}
