package flipboard.abtest.testcase;

import flipboard.abtest.Experiments;
import flipboard.abtest.PseudoRandom;
import flipboard.service.FlipboardManager;

/**
 * A/B test on keeping the scheduler intact.
 */
public class SchedulerTest {
    /**
     * Experiment 244 uses buckets 1–10, 11–20 and 91–100. Only KEEP_SCHEDULER has
     * keepSchedulerIntact false.
     */
    public enum TestGroup {
        /**
         * Control group # 1, keeps the scheduler intact.
         */
        CONTROL_1(1, 10, 1, true),

        /**
         * Control group # 2, keeps the scheduler intact.
         */
        CONTROL_2(11, 20, 2, true),

        /**
         * Test group, does not keep the scheduler intact.
         */
        KEEP_SCHEDULER(91, 100, 3, false);

        int minBucket, maxBucket; // min/max range of buckets used for this test group
        int groupId;
        public final boolean keepSchedulerIntact;

        TestGroup(int minBucket, int maxBucket, int groupId, boolean keepSchedulerIntact) {
            this.minBucket = minBucket;
            this.maxBucket = maxBucket;
            this.groupId = groupId;
            this.keepSchedulerIntact = keepSchedulerIntact;
        }
    }

    /**
     * Assigns a test group based on any experiments running for Scheduler Test.
     * <p>
     * Returns which group the user was assigned to.
     */
    public static TestGroup assignTestGroup() {
        String udid = FlipboardManager.sharedInstance.udid;
        for (TestGroup group : TestGroup.values()) {
            if (PseudoRandom.isInBucketRange(244, udid, 100, group.minBucket, group.maxBucket)) {
                Experiments.addClientExperiment("244", String.valueOf(group.groupId));
                return group;
            }
        }
        // null when no range matches, e.g. buckets 21–90. Nothing is recorded then.
        return null;
    }
}
