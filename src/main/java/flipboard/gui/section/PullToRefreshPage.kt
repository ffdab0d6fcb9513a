/*
 * Page shown during pull-to-refresh. It turns its arrow and switches its hint text between two
 * states as setWillRefresh is called.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.FLTextView

/**
 * Page shown when the user pulls to refresh.
 */
class PullToRefreshPage : RelativeLayout {

    /**
     * Last applied state, starting false. It is used to ignore calls that repeat the current
     * state.
     */
    private var willRefresh: Boolean = false

    val arrowView: View by bindView(R.id.arrow_view)
    val textView: FLTextView by bindView(R.id.hint)

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    fun setWillRefresh(willRefresh: Boolean) {
        // Only a real change animates. Repeated calls with the same value leave the arrow and text
        // alone.
        if (willRefresh != this.willRefresh) {
            this.willRefresh = willRefresh
            if (willRefresh) {
                // Rotation is relative, so the +180 and -180 turns cancel. The arrow stays in step
                // only because each change is applied once.
                arrowView.animate().rotationBy(180f).setDuration(300).start()
                textView.setText(R.string.grid_pullrefresh_di_hint)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300).start()
                textView.setText(R.string.grid_pullrefresh_up_hint)
            }
        }
    }
}
