/*
 * Base for education cards that inflate a shared layout and show one data item of type E.
 * Subclasses supply onClick for the background image and the button. They also supply bindData,
 * which setData calls after storing the item.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

public abstract class GenericEducationView<E> extends FrameLayout implements View.OnClickListener {
    public FLTextView titleTextView;

    public FLTextView bodyTextView;

    public FLMediaView backgroundImageView;

    public FLButton buttonView;

    public ImageView headerIconView;

    public E data;

    public GenericEducationView(Context context) {
        this(context, null);
    }

    public GenericEducationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so inflation, binding and click wiring happen on every
     * construction. Binding must come before the listener calls, which use the bound views.
     */
    public GenericEducationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(2130903229, this, true);
        ButterKnife.bind(this);
        backgroundImageView.setOnClickListener(this);
        buttonView.setOnClickListener(this);
    }

    public final void setData(E data) {
        this.data = data;
        bindData();
    }

    /**
     * Called just after data is set; subclasses read the data field here.
     */
    public abstract void bindData();
}
