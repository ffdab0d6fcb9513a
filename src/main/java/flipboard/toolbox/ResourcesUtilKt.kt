/*
 * Returns a color resource's value, picking the getColor overload by platform level.
 */
package flipboard.toolbox

import android.content.res.Resources
import android.os.Build

fun Resources.getColorCompat(id: Int): Int {
    return if (Build.VERSION.SDK_INT <= 23) getColor(id) else getColor(id, null)
}
