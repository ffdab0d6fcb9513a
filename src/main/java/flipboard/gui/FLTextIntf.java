package flipboard.gui;

/**
 * The text setters shared by the app's text views (FLTextView, FLEditText, FLSearchEditText,
 * FLStaticTextView), so callers can treat them alike.
 */
public interface FLTextIntf {
    void setText(CharSequence text);

    CharSequence getText();

    void setTextColor(int color);

    float getTextSize();

    /** Sets the text size in the given TypedValue unit. */
    void applyTextSize(int unit, int size);

    void setVisibility(int visibility);
}
