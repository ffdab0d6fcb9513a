/*
 * When the view gains focus, switches the customize view into search mode, passes a click on the
 * search bar to the optional listener, and hides every topic.
 */
package flipboard.gui.board

import android.view.View

public class BindSectionFocusListener(val customizeView: BoardCustomizeView) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            BoardCustomizeView.setNavigationMode(customizeView, true)
            customizeView.onSearchTopicButtonClick?.onClick(customizeView.searchBar);
            customizeView.topicPicker.hideAll();
        }
    }
}
