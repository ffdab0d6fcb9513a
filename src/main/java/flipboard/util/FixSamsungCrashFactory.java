/*
 * Supplies views to a LayoutInflater for four exact tag names, the two plain widgets and the two
 * FL subclasses, building each one directly in code. For such a tag it copies a chosen set of
 * layout attributes onto the new view by hand: visibility, enabled state, text size, colour,
 * gravity, font, text, padding, id, background, layout params and an onClick handler name. Any
 * other tag yields null, which lets the inflater create the view its own way.
 */
package flipboard.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;

import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLTextView;
import flipboard.service.FlipboardManager;

public class FixSamsungCrashFactory implements LayoutInflater.Factory2 {

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Passing null as parent means the layout-params step further down is skipped for views
        // made through this entry point.
        return onCreateView(null, name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // When view is set, exactly one of these two typed references is also set; each later step
        // tests createdButton first and falls back to createdTextView to choose the setter.
        TextView createdTextView = null;
        Button createdButton = null;
        View view = null;

        // Names are matched exactly, so a fully qualified android.widget.TextView, or any other
        // tag, leaves view null and the method returns null.
        if (name.equals("flipboard.gui.FLTextView")) {
            createdTextView = new FLTextView(context);
            view = createdTextView;
        } else if (name.equals("TextView")) {
            createdTextView = new TextView(context);
            view = createdTextView;
        } else if (name.equals("flipboard.gui.FLButton")) {
            createdButton = new FLButton(context);
            view = createdButton;
        } else if (name.equals("Button")) {
            createdButton = new Button(context);
            view = createdButton;
        }

        if (view != null) {
            // Attributes are matched by local name only, whatever their namespace, and the loop
            // stops at the first one called visibility.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String attributeName = attrs.getAttributeName(i);
                if (attributeName.equals("visibility")) {
                    // the layout's values: 0 visible, 1 invisible, 2 gone
                    int value = attrs.getAttributeIntValue(i, 0);
                    if (value != 0) {
                        // Any non-zero value other than 1 maps to GONE, so a value of 2, or an
                        // unexpected 3, both hide the view and free its space.
                        view.setVisibility(value == 1 ? View.INVISIBLE : View.GONE);
                    }
                    break;
                }
            }
            // Without an enabled attribute the default of true leaves the widget enabled.
            view.setEnabled(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true));

            // Sides not given in the layout keep the widget's default padding
            int textSize = 0, textPaddingLeft = view.getPaddingLeft(), textPaddingTop = view.getPaddingTop(), textPaddingRight = view.getPaddingRight(), textPaddingBottom = view.getPaddingBottom();
            // Only attributes that the layout, theme or default style actually supply are visited
            // below, because the loop runs over getIndexCount rather than the whole styleable.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FLStaticTextView, 2131558673, 2131558673);
            String fontName = null;
            CharSequence text = null;
            // Without the attribute the widget keeps its default gravity
            int gravity = ((TextView) view).getGravity();
            // Indices into R.styleable.FLStaticTextView
            for (int i = 0; i < a.getIndexCount(); i++) {
                // Values are assigned in the order getIndex yields them, so when both the
                // all-sides padding and a one-side padding are present, whichever comes later
                // decides that side.
                int index = a.getIndex(i);
                switch (index) {
                    case 0: // text size
                        // The dimension arrives already converted to pixels, for example 16sp at a
                        // scale of 2 becomes 32.
                        textSize = a.getDimensionPixelSize(index, textSize);
                        break;
                    case 1: // text color
                        int color = a.getColor(index, 0);
                        if (createdButton != null) {
                            createdButton.setTextColor(color);
                        } else if (createdTextView != null) {
                            createdTextView.setTextColor(color);
                        }
                        break;
                    case 3: // gravity
                        gravity = a.getInt(index, 0);
                        break;
                    case 21: // font name
                        fontName = a.getString(index);
                        break;
                    case 9: // text
                        text = a.getText(index);
                        break;
                    case 4: // padding on all sides
                        int padding = a.getDimensionPixelSize(index, 0);
                        textPaddingLeft = padding;
                        textPaddingTop = padding;
                        textPaddingRight = padding;
                        textPaddingBottom = padding;
                        break;
                    case 5: // left padding
                        textPaddingLeft = a.getDimensionPixelSize(index, 0);
                        break;
                    case 7: // right padding
                        textPaddingRight = a.getDimensionPixelSize(index, 0);
                        break;
                    case 6: // top padding
                        textPaddingTop = a.getDimensionPixelSize(index, 0);
                        break;
                    case 8: // bottom padding
                        textPaddingBottom = a.getDimensionPixelSize(index, 0);
                        break;
                }
            }
            view.setPadding(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
            // Zero means no size was given, so the widget's default size is kept; the pixel unit
            // below stops a converted 32 px from being scaled a second time.
            if (textSize > 0) {
                if (createdButton != null) {
                    createdButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                } else if (createdTextView != null) {
                    createdTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
            // Gravity is always applied, which is harmless when unchanged because it started as
            // the widget's own value.
            if (createdButton != null) {
                createdButton.setGravity(gravity);
            } else if (createdTextView != null) {
                createdTextView.setGravity(gravity);
            }
            if (fontName != null) {
                // The font name is turned into a Typeface through FlipboardManager rather than
                // loaded as a font resource here.
                Typeface typeface = FlipboardManager.typefaceForName(fontName);
                if (createdButton != null) {
                    createdButton.setTypeface(typeface);
                } else if (createdTextView != null) {
                    createdTextView.setTypeface(typeface);
                }
            }
            if (text != null) {
                if (createdButton != null) {
                    createdButton.setText(text);
                } else if (createdTextView != null) {
                    createdTextView.setText(text);
                }
            }

            // Entries are in ascending attribute-id order, which obtainStyledAttributes expects,
            // and their positions match the three index constants below.
            final int[] ATTRS = new int[] {
                    android.R.attr.id,
                    android.R.attr.background,
                    android.R.attr.onClick
            };
            final int ANDROID_ATTR_INDEX_ID = 0;
            final int ANDROID_ATTR_INDEX_BACKGROUND = 1;
            final int ANDROID_ATTR_INDEX_ONCLICK = 2;

            TypedArray androidAttrs = context.obtainStyledAttributes(attrs, ATTRS);
            context.getTheme().obtainStyledAttributes(ATTRS);
            // Id and background are applied only when present, so otherwise the values from
            // construction stay.
            if (androidAttrs.hasValue(ANDROID_ATTR_INDEX_ID)) {
                view.setId(androidAttrs.getResourceId(ANDROID_ATTR_INDEX_ID, 0));
            }
            if (androidAttrs.hasValue(ANDROID_ATTR_INDEX_BACKGROUND)) {
                view.setBackgroundResource(androidAttrs.getResourceId(ANDROID_ATTR_INDEX_BACKGROUND, 0));
            }
            if (parent != null) {
                // Parent is cast to ViewGroup so the layout_* attributes are parsed into params of
                // the parent's own type.
                view.setLayoutParams(((ViewGroup)parent).generateLayoutParams(attrs));
            }
            // The handler name is read before androidAttrs is recycled and held in a final local
            // so the listener can capture it.
            final String methodName = androidAttrs.getString(ANDROID_ATTR_INDEX_ONCLICK);
            if (methodName != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Lookup runs on every click against the current context's class and
                            // finds only public methods taking a single View.
                            Method method = v.getContext().getClass().getMethod(methodName, View.class);
                            method.invoke(v.getContext(), v);
                        } catch (Exception e) {
                            // A missing method, or one that throws, is logged as a warning and the
                            // click otherwise does nothing.
                            Log.mainLog.warn("%-e", e);
                        }
                    }
                });
            }
            // androidAttrs must not be read after this point.
            androidAttrs.recycle();
        }
        return view;
    }
}
