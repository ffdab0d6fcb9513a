package flipboard.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Color filters that paint a drawable's shape in one color, and color helpers.
 */
public class ColorFilterUtil {
    public static ColorFilter createColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static ColorFilter createColorFilter(Context context, int colorRes) {
        return createColorFilter(context.getResources().getColor(colorRes));
    }

    /**
     * Paints the drawable in the color. It is mutated first, so other users of the same drawable
     * keep theirs; the mutated drawable is returned (null stays null).
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable mutated = drawable.mutate();
        mutated.setColorFilter(createColorFilter(color));
        return mutated;
    }

    /** The color a fifth darker, alpha kept, for the pressed state. */
    public static int pressedColorFor(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
    }

    /** "rrggbb", "aarrggbb" or the same with a leading '#'; black when missing or not a color. */
    public static int parseColor(String color) {
        if (color != null) {
            try {
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Color.BLACK;
    }
}
