/*
 * Turns a bottom bar click into a board-creation request. It gathers the clicked vertical and the
 * topics selected in the related topics cloud, calls createBoard on an IO thread, and hands the
 * result on the main thread to BoardCreatorViewCreateBoardObserver.
 */
package flipboard.gui.board;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.model.TopicInfo;
import flipboard.service.FlapClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class BoardCreatorViewBottomBarClickListener extends DebouncingOnClickListener {
    final BoardCreatorView$$ViewBinder binder;
    final BoardCreatorView view;

    BoardCreatorViewBottomBarClickListener(BoardCreatorView$$ViewBinder binder, BoardCreatorView view) {
        this.binder = binder;
        this.view = view;
    }

    @Override
    public final void doClick(View clickedView) {
        final BoardCreatorView view = this.view;
        final Map<String, TopicInfo> selectedTopics = view.relatedTopicsCloud.getSelectedTopics();
        // The vertical's own id comes first, then the selected ids in HashMap order; e.g. vertical
        // a with b and c selected gives [a, b, c] or [a, c, b].
        List<String> ids = new ArrayList<>(selectedTopics.size() + 1);
        ids.add(view.selectedTopic.remoteid);
        for (TopicInfo next : selectedTopics.values()) {
            ids.add(next.remoteid);
        }
        FlapClient.getNetwork().createBoard(view.selectedTopic.title, view.selectedTopic.remoteid, ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BoardCreatorViewCreateBoardObserver(view, selectedTopics));
    }
}
