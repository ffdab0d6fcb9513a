/*
 * Receives the createBoard result: a non-null BoardsResponse tells the view's
 * OnCreateBoardListener, if one is set, that the board exists, while an error only prints its
 * stack trace and leaves the view as it is.
 */
package flipboard.gui.board;

import flipboard.model.BoardsResponse;
import flipboard.toolbox.rx.ObserverAdapter;

import java.util.Map;

class BoardCreatorViewCreateBoardObserver extends ObserverAdapter
{
    final BoardCreatorView view;
    final Map selectedTopics;
    
    BoardCreatorViewCreateBoardObserver(final BoardCreatorView view, final Map selectedTopics) {
        this.view = view;
        this.selectedTopics = selectedTopics;
    }
    
    @Override
    public void onError(final Throwable throwable) {
        throwable.printStackTrace();
    }
    
    @Override
    public void onNext(final Object o) {
        final BoardsResponse boardsResponse = (BoardsResponse)o;
        if (boardsResponse != null && this.view.createBoardListener != null) {
            this.view.createBoardListener.onBoardCreated();
        }
    }
}
