package flipboard.activities;

/**
 * The detail screen declared in the manifest to handle rotation itself, so it stays open and only
 * lays its pages out again when the device turns.
 */
public class DetailActivityStayOnRotation extends DetailActivity {
}
