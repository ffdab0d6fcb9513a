package flipboard.abtest.testcase;

import flipboard.abtest.Experiments;
import flipboard.abtest.PseudoRandom;
import flipboard.service.FlipboardManager;

/** Tests memory management for bitmaps. */
public class OOMTest {
    /**
     * Ranges 1–10, 81–90 and 91–100 of experiment 231. A udid landing in 11–80 matches no group.
     */
    public enum TestGroup {
        /**
         * Keeps bitmaps loaded while flipping.
         */
        KEEP_BITMAPS(1, 10, 1, false),
        /**
         * Control group # 1, should not see any changes.
         */
        CONTROL_1(81, 90, 2, true),
        /**
         * Control group # 2, should not see any changes.
         */
        CONTROL_2(91, 100, 3, true);

        int minBucket, maxBucket; // min/max range of buckets used for this test group
        int groupId;
        public final boolean unloadFlippingBitmaps;

        TestGroup(int minBucket, int maxBucket, int groupId, boolean unloadFlippingBitmaps) {
            this.minBucket = minBucket;
            this.maxBucket = maxBucket;
            this.groupId = groupId;
            this.unloadFlippingBitmaps = unloadFlippingBitmaps;
        }
    }

    /**
     * Assigns a test group based on any experiments running for OOM.
     * <p>
     * Returns which group the user was assigned to.
     */
    public static TestGroup assignTestGroup() {
        String udid = FlipboardManager.sharedInstance.udid;
        for (TestGroup group : TestGroup.values()) {
            if (PseudoRandom.isInBucketRange(231, udid, 100, group.minBucket, group.maxBucket)) {
                // Records "231_<groupId>" as a client experiment before returning.
                Experiments.addClientExperiment("231", String.valueOf(group.groupId));
                return group;
            }
        }
        // null means no range matched and nothing was recorded. Callers must handle it.
        return null;
    }
}
