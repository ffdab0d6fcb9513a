package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

/**
 * Toast with an optional icon left of its text. Each activity keeps one (getToast), so a new
 * message replaces the one showing.
 */
public class FLToast extends Toast {
    private final ImageView iconView;
    private final TextView textView;

    public FLToast(Context context) {
        super(context);
        int padding = AndroidUtil.dpToPx(12.0f, context);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xDD000000);
        background.setCornerRadius(padding / 2);
        layout.setBackground(background);
        iconView = new ImageView(context);
        iconView.setPadding(0, 0, padding, 0);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        layout.addView(iconView);
        layout.addView(textView);
        setView(layout);
        setDuration(LENGTH_SHORT);
    }

    @Override
    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public void setText(int resId) {
        textView.setText(resId);
    }

    /** Shows text with the icon, or without one for 0. */
    public void showWithIcon(int iconId, String text) {
        if (iconId != 0) {
            iconView.setImageResource(iconId);
        }
        iconView.setVisibility(iconId != 0 ? ImageView.VISIBLE : ImageView.GONE);
        setText(text);
        show();
    }

    public static void showMessage(FlipboardActivity activity, String text) {
        show(activity, 0, text);
    }

    public static void showError(FlipboardActivity activity, String text) {
        show(activity, 2130837982, text);
    }

    /** Callers may be on a request's thread: the toast is made and shown on the main thread. */
    private static void show(final FlipboardActivity activity, final int iconId, final String text) {
        FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.getToast().showWithIcon(iconId, text);
            }
        });
    }
}
