/*
 * Provides read-only delegated properties that find a child view by id when first read and keep
 * it. Each receiver type supplies its own finder lambda. requiredView wraps that lambda in a Lazy
 * delegate, which throws an IllegalStateException naming the id and property when the lookup
 * returns null.
 */
package butterknife

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = requiredView(id, viewFinder)
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = requiredView(id, viewFinder)
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = requiredView(id, viewFinder)

private val View.viewFinder: (View, Int) -> View?
    get() = { view, id -> view.findViewById(id) }

private val Activity.viewFinder: (Activity, Int) -> View?
    get() = { activity, id -> activity.findViewById(id) }

private val RecyclerView.ViewHolder.viewFinder: (RecyclerView.ViewHolder, Int) -> View?
    get() = { holder, id -> holder.itemView.findViewById(id) }

/**
 * The cast to V is unchecked, so a view of the wrong type fails at the property's use site rather
 * than here.
 */
private fun <T, V : View> requiredView(id: Int, finder: (T, Int) -> View?): Lazy<T, V> = Lazy { thisRef, property -> (finder(thisRef, id) ?: viewNotFound(id, property)) as V }
fun viewNotFound(id: Int, property: KProperty<*>): Nothing = throw IllegalStateException("View ID $id for '${property.name}' not found.")

/**
 * Looks the view up on first read and keeps it for later reads.
 */
private class Lazy<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private object EMPTY

    private var value: Any? = EMPTY

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // EMPTY marks the unset state, so a stored view is told apart from no value. If the
        // initializer throws, the value stays unset and the next read tries again.
        if (value == EMPTY) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
