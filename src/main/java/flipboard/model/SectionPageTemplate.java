/*
 * Describes a page layout template as rectangles in unit coordinates, with an optional separate
 * landscape set and size bounds in dp. isValid checks that every portrait area has positive size
 * and lies inside the 0..1 square. getAreas picks the list for the orientation, and Area's getters
 * swap axes in landscape unless the area is flagged landscapeArea.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class SectionPageTemplate extends JsonSerializable {

    public static final String LAYOUT_STACKED = "Home Feed Cover Stacked";
    public static final String LAYOUT_SIDE_BY_SIDE = "Home Feed Cover Side By Side";


    public String name;
    public String description;
    public List<String> types;
    public boolean allowedAsFirstPage;
    public boolean allowedAsFirstPageForPriorityOrdered;
    public List<Area> areas;
    public List<Area> areasLandscape;
    /**
     * The upper bounds default to Integer.MAX_VALUE, so a template that omits them has no upper
     * limit; the minimums default to 0.
     */
    public int maxWidthDp = Integer.MAX_VALUE;
    public int maxHeightDp = Integer.MAX_VALUE;
    public int minWidthDp;
    public int minHeightDp;
    public float maxFrequency;
    public boolean dontUseNormally;
    public boolean tweetlist;

    public SectionPageTemplate() {
        super();
    }

    /**
     * Null areas is invalid, while an empty list is valid; an area with x 0.5 and width 0.6 fails
     * because 1.1 > 1, but x 0.4 with width 0.6 passes.
     */
    public boolean isValid() {
        if (areas != null) {
            for (Area a : areas) {
                if (a.height <= 0 || a.width <= 0
                        || a.x < 0 || a.x + a.width > 1
                        || a.y < 0 || a.y + a.height > 1) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public int getNumberOfItems() {
        return areas.size();
    }

    /**
     * Landscape falls back to the portrait areas when no landscape list is given.
     */
    public List<Area> getAreas(boolean isPortrait) {
        if (isPortrait || areasLandscape == null) {
            return areas;
        } else {
            return areasLandscape;
        }
    }

    /**
     * tocPage blocks only the plain flag: allowedAsFirstPage alone on a toc page gives false, but
     * allowedAsFirstPageForPriorityOrdered gives true either way.
     */
    public boolean isAllowedAsFirstPage(boolean tocPage) {
        if (allowedAsFirstPage && !tocPage) {
            return true;
        } else if (allowedAsFirstPageForPriorityOrdered) {
            return true;
        }
        return false;
    }

    public static class Area extends JsonSerializable {
        public float x;
        public float y;
        public float width;
        public float height;
        public List<String> allowedTypes;
        public boolean fullBleedPortrait;
        public boolean fullBleedLandscape;
        public boolean landscapeArea;

        public Area() {
            super();
        }

        /**
         * In landscape, unless landscapeArea is set, width and height swap and x and y swap, so an
         * area 0.5 wide and 0.25 tall reports a width of 0.25.
         */
        public float getWidth(boolean isPortrait) {
            return (isPortrait || landscapeArea) ? width : height;
        }

        public float getHeight(boolean isPortrait) {
            return (isPortrait || landscapeArea) ? height : width;
        }

        public float getX(boolean isPortrait) {
            return (isPortrait || landscapeArea) ? x : y;
        }

        public float getY(boolean isPortrait) {
            return (isPortrait || landscapeArea) ? y : x;
        }
    }
}
