package flipboard.gui;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.Image;

/**
 * Images shown together and where each goes: fractions of the group's width and height.
 */
class ImageGroup {
    static class ImageLayout {
        final float x, y, width, height;

        ImageLayout(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    final List<Image> images = new ArrayList<>();
    ImageLayout[] arrangement;

    /**
     * One image fills the group. With three or four, the first takes the top half (landscape) or
     * the left half (portrait) and the others share the rest side by side or stacked.
     */
    static ImageLayout[] arrangementFor(int count, boolean firstLandscape) {
        ImageLayout[] layouts = new ImageLayout[count];
        if (count == 1) {
            layouts[0] = new ImageLayout(0, 0, 1, 1);
            return layouts;
        }
        float share = 1f / (count - 1);
        layouts[0] = firstLandscape ? new ImageLayout(0, 0, 1, 0.5f) : new ImageLayout(0, 0, 0.5f, 1);
        for (int i = 1; i < count; i++) {
            float offset = (i - 1) * share;
            layouts[i] = firstLandscape ? new ImageLayout(offset, 0.5f, share, 0.5f) : new ImageLayout(0.5f, offset, 0.5f, share);
        }
        return layouts;
    }

    int getCount() {
        return images.size();
    }

    ImageLayout getLayout(int index) {
        return arrangement[index];
    }
}
