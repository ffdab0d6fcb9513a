/*
 * Keeps one counter per hint kind; setMetric writes the counters and isHintAlreadyShown reads
 * them, both keyed by the three string constants.
 */
package flipboard.model;

public class HintState {

    private int itemFlips;
    private int nytSections;
    private int exploreSpotlight;

    public static final String ITEM_FLIPS = "hint_item_flips";
    public static final String NYT_SECTIONS = "hint_nyt_sections";
    public static final String EXPLORE_SPOTLIGHT = "explore_spotlight";

    public @interface HintType { }

    /**
     * Unknown keys are ignored, and a null key throws NullPointerException from the string switch.
     */
    public void setMetric(String key, int value) {
        switch (key) {
            case ITEM_FLIPS:
                itemFlips = value;
                break;
            case NYT_SECTIONS:
                nytSections = value;
                break;
            case EXPLORE_SPOTLIGHT:
                exploreSpotlight = value;
                break;
            default:
                break;
        }

    }

    /**
     * A hint counts as shown once its counter is positive: after setMetric(ITEM_FLIPS, 2) this
     * returns true, while 0 or a negative value gives false, and unknown keys always give false.
     */
    public boolean isHintAlreadyShown(String key) {
        boolean alreadyShown;
        switch (key) {
            case ITEM_FLIPS:
                alreadyShown = itemFlips > 0;
                break;
            case NYT_SECTIONS:
                alreadyShown = nytSections > 0;
                break;
            case EXPLORE_SPOTLIGHT:
                alreadyShown = exploreSpotlight > 0;
                break;
            default:
                alreadyShown = false;
                break;
        }
        return alreadyShown;

    }

}
