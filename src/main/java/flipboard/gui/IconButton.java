package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Button with an icon on its left. By default icon and text are centred together as one group;
 * otherwise the icon stays at the left edge and the text is centred.
 */
public class IconButton extends FLButton {
    private boolean centerIconAndTextTogether;

    public IconButton(Context context) {
        super(context);
        setCenterIconAndTextTogether(true);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCenterIconAndTextTogether(true);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCenterIconAndTextTogether(true);
    }

    public void setCenterIconAndTextTogether(boolean together) {
        centerIconAndTextTogether = together;
        setGravity(together ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable icon = getCompoundDrawables()[0];
        if (centerIconAndTextTogether) {
            float contentWidth = getPaint().measureText(getText().toString());
            if (icon != null) {
                contentWidth += icon.getIntrinsicWidth() + getCompoundDrawablePadding();
            }
            canvas.save();
            canvas.translate(Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2), 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
