/*
 * Board editing view made of a header, a topic picker cloud and a section search bar, all bound by
 * id, plus a back button that is shown in search mode. Search results are turned into topics and
 * handed to the picker on the UI thread. When the user selects or deselects a topic, the board's
 * subsection list changes at once and the matching add or remove request is sent on the io
 * scheduler. If that request fails, the local change is undone. section must be set for topic
 * changes to take effect.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.SectionSearchBar
import flipboard.model.BoardsResponse
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.rx.SubscriberAdapter

import rx.schedulers.Schedulers

public class BoardCustomizeView : LinearLayout, SectionSearchBar.SearchResultObserver, TopicPickerCloud.OnSelectedTopicsChangedListener {

    /**
     * The board being edited. While it is null, changes to the topic selection are ignored.
     */
    public var section: Section? = null;

    val boardTitleView: TextView by bindView(R.id.edit_board_search_bar_view);
    val topicPicker: TopicPickerCloud by bindView(R.id.topic_picker_cloud);
    val headerView: View by bindView(R.id.edit_board_header_view);
    val searchBar: SectionSearchBar by bindView(R.id.section_search_bar);
    val navBackButton: View by bindView(R.id.left_nav_back);

    /**
     * Invoked by BindSectionFocusListener, with searchBar as the view, when that listener sees
     * focus gained.
     */
    var onSearchTopicButtonClick: OnClickListener? = null


    companion object {
        // Shows the back button while searching, the header otherwise.
        public fun setNavigationMode(view: BoardCustomizeView, value: Boolean) {
            view.navBackButton.visibility = if (value) View.VISIBLE else View.GONE
            view.headerView.visibility = if (!value) View.VISIBLE else View.GONE
        }
    }

    public constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    public constructor(context: Context) : super(context) {
    }

    override fun onSearchResults(results: List<SearchResultCategory>?, token: Long) {
        if (results != null) {
            for (category in results) {
                // Each result item becomes a TopicInfo of type "topic". The cast requires remoteid
                // to be a String.
                val topics = category.searchResultItems.map {
                    val t = TopicInfo();
                    t.feedType = "topic"
                    t.remoteid = it.remoteid as String
                    t.title = it.title
                    t
                }.toList()
                // post runs the picker update on the UI thread, whatever thread delivered the
                // results. Each category posts its own showSearchResults call, in order.
                post {
                    topicPicker.showSearchResults(topics)
                }
            }
        }
    }

    /**
     * Empty results leave the picker as it is.
     */
    override fun onSearchEmpty(token: Long) {

    }

    override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, info: TopicInfo?, selected: Boolean) {
        val section = this.section
        if (info != null && section != null) {
            if (selected) {
                // Optimistic update: the topic is added locally before the server call, and
                // onError removes it again if the request fails.
                section.subsections.add(info);
                // subscribeOn(io) runs the network call off the UI thread. A successful response
                // needs no handling.
                val v = FlapClient.getNetwork().updateBoardAddSection(section.boardId, info.remoteid).subscribeOn(Schedulers.io());
                v.subscribe(object : SubscriberAdapter<BoardsResponse>() {
                    override fun onError(e: Throwable?) {
                        section.subsections.remove(info)
                    }
                })


            } else {
                // Mirrors the add path: the topic is removed locally first, and it is added back
                // if the remove request fails.
                section.subsections.remove(info)
                val v = FlapClient.getNetwork().updateBoardRemoveSection(section.boardId, info.remoteid).subscribeOn(Schedulers.io());
                v.subscribe(object : SubscriberAdapter<BoardsResponse>() {
                    override fun onError(e: Throwable?) {
                        section.subsections.add(info)
                    }
                })
            }
        }
    }

    override fun resetTopics() {

    }


}
