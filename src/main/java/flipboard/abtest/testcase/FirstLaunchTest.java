package flipboard.abtest.testcase;

import flipboard.abtest.Experiments;
import flipboard.abtest.PseudoRandom;
import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;

import java.util.Locale;

/** A/B test for signing up before picking topics on first launch. */
public class FirstLaunchTest {
    /**
     * Ranges 1–10, 81–90 and 91–100 leave 11–80 unassigned. A user there matches no group, gets
     * false and is not recorded.
     */
    private enum TestGroup {
        /**
         * Tests changing the flow to sign up before picking topics.
         */
        SIGN_UP_BEFORE_PICKING_TOPICS(1, 10, 1, true),
        /**
         * Control group # 1, should not see any changes.
         */
        CONTROL_1(81, 90, 2, false),
        /**
         * Control group # 2, should not see any changes.
         */
        CONTROL_2(91, 100, 3, false);

        int minBucket, maxBucket; // min/max range of buckets used for this test group
        int groupId;
        boolean signUpBeforePickingTopics;

        TestGroup(int minBucket, int maxBucket, int groupId, boolean signUpBeforePickingTopics) {
            this.minBucket = minBucket;
            this.maxBucket = maxBucket;
            this.groupId = groupId;
            this.signUpBeforePickingTopics = signUpBeforePickingTopics;
        }
    }

    /**
     * Assigns a test group based on any experiments running for First Launch.
     * <p>
     * Returns whether the assigned group signs up before picking topics.
     */
    public static boolean isSignUpBeforePickingTopics() {
        boolean signUpBeforePickingTopics = false;

        boolean phoneMode = FlipboardApplication.instance.isPhoneMode();
        boolean forUs = Locale.getDefault().getCountry().equals(Locale.US.getCountry());
        // Only phone-mode devices in the US country with a topic-supported locale are bucketed.
        // Everyone else gets false without joining 241.
        if (phoneMode && forUs && FlipboardManager.sharedInstance.isTopicLocaleSupported()) {
            String udid = FlipboardManager.sharedInstance.udid;
            for (TestGroup group : TestGroup.values()) {
                if (PseudoRandom.isInBucketRange(241, udid, 100, group.minBucket, group.maxBucket)) {
                    // The first matching group is recorded as client experiment 241 and decides
                    // the result.
                    Experiments.addClientExperiment("241", String.valueOf(group.groupId));
                    return group.signUpBeforePickingTopics;
                }
            }
        }
        return signUpBeforePickingTopics;
    }
}
