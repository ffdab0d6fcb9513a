/*
 * Shows each emitted list of vertical sections in the fragment's adapter and makes tapping row i
 * open a Section built from that row's entry.
 */
package flipboard.gui.personal

import android.content.Context
import android.widget.AdapterView

import flipboard.gui.ContentDrawerListItemAdapter
import flipboard.model.ConfigSection
import flipboard.service.Section
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ActivityUtil

internal class VerticalsFragmentListObserver(private val fragment: VerticalsFragment, private val adapter: ContentDrawerListItemAdapter, private val context: Context) : ObserverAdapter<List<ConfigSection>>() {

    override fun onNext(list: List<ConfigSection>) {
        adapter.items = list
        // The listener captures this emission's list. Each new emission replaces it, so positions
        // map into the latest list.
        fragment.listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l -> ActivityUtil.openSection(context, Section(list[i]), "vertical") }
    }
}
