/*
 * Adds each non-null topic list the observable emits to the customize view's topic picker, and
 * skips null emissions.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo
import flipboard.toolbox.rx.ObserverAdapter

class BindSectionTopicsObserver(val customizeView: BoardCustomizeView) : ObserverAdapter<Any>() {
    override fun onNext(t: Any?) {
        val list = t as List<TopicInfo>?;
        if (list != null) {
            customizeView.topicPicker.addTopics(list)
        }
    }
}
