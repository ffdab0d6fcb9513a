package flipboard.flip;

/**
 * Shared values of the flip pager: a page's progress is the angle it is turned by, in radians.
 */
final class Utils {
	/**
	 * A page flipped completely over
	 */
	static final float MAX_PROGRESS = (float) Math.PI;

	private Utils() {
	}

	static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
