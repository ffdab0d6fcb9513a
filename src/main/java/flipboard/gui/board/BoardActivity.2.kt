package flipboard.gui.board

import android.graphics.Rect
import android.view.View

val DURATION_MS = 400
val NAV_FROM_EXTRA = "nav_from"

// Places the view over [from] and animates it back to its own bounds.
fun View.animateFromRect(from: Rect, duration: Int) {
    val w = width
    val h = height
    scaleX = from.width().toFloat() / w
    scaleY = from.height().toFloat() / h
    // Scaling uses the default center pivot, so the shrunk view sits inset by (1 - scale) * size /
    // 2. This offset cancels that inset. Example: w=200 and from width 100 give scaleX 0.5 and
    // -50, so translationX = from.left - 50. The view must be laid out with nonzero width and
    // height.
    val scalePivotX = (1 - scaleX) / -2 * w
    val scalePivotY = (1 - scaleY) / -2 * h
    val translationX = scalePivotX.toInt() + from.left
    val translationY = scalePivotY.toInt() + from.top

    this.translationX = translationX.toFloat()
    this.translationY = translationY.toFloat()

    this.animate().setDuration(duration.toLong()).translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).start()
}

// Animates the view from its own bounds onto [to].
fun View.animateToRect(to: Rect, duration: Int) {
    val w = width
    val h = height
    val scaleX = to.width().toFloat() / w
    val scaleY = to.height().toFloat() / h
    val scalePivotX = (1 - scaleX) / -2 * w
    val scalePivotY = (1 - scaleY) / -2 * h
    val translationX = scalePivotX.toInt() + to.left
    val translationY = scalePivotY.toInt() + to.top
    // Reset to identity so the animation always starts from the view's own bounds.
    this.scaleX = 1f
    this.scaleY = 1f
    this.translationX = 0f
    this.translationY = 0f


    this.animate().setDuration(duration.toLong()).translationX(translationX.toFloat()).translationY(translationY.toFloat()).scaleX(scaleX).scaleY(scaleY).start()
}
