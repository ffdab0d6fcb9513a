/*
 * Leaves search mode on click: shows the header instead of the back button, brings back the topic
 * picker's original list, takes focus and hides the soft keyboard.
 */
package flipboard.gui.board

import android.app.Activity
import android.view.View

import flipboard.toolbox.AndroidUtil

class BindSectionClickListener( val customizeView: BoardCustomizeView) : View.OnClickListener {
    override fun onClick(view: View?) {
        BoardCustomizeView.setNavigationMode(customizeView, false)
        customizeView.topicPicker.showOriginalList();
        customizeView.requestFocus();
        AndroidUtil.hideSoftKeyboard(customizeView.context as Activity)
    }
}
