package flipboard.abtest;

import java.util.Random;

/**
 * Puts a device into one of numBuckets buckets (1..numBuckets) for an experiment. The bucket comes
 * from the device id and the experiment id alone, so a device always lands in the same bucket of
 * an experiment, while different experiments split devices independently.
 */
public class PseudoRandom {
    public static boolean isInBucketRange(int experimentId, String udid, int numBuckets, int minBucket, int maxBucket) {
        int bucket = new Random(udid.hashCode() * 31L + experimentId).nextInt(numBuckets) + 1;
        return bucket >= minBucket && bucket <= maxBucket;
    }
}
