package flipboard.model;

import java.io.Serializable;

/**
 * Metric values the ad server asks to be reported for each kind of engagement with an ad. It is
 * passed along in an Intent, hence Serializable.
 */
public class AdNativeImpressionValues implements Serializable {
    public String display;
    public String viewed;
    public String like;
    public String comment;
    public String share;
    public String flip;
    public String loops;
}
