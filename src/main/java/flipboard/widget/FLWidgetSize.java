package flipboard.widget;

/**
 * Size class of a placed widget, from the number of cell rows its host gives it: one row is Small,
 * two Medium, three MedLarge, four or more Large.
 */
public enum FLWidgetSize {
    Small, Medium, MedLarge, Large
}
