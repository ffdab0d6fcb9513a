package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardPageFragment
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtil

class SectionViewFragment : FlipboardPageFragment() {
    var presenter: SectionViewPresenter? = null

    init {
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = getArguments()!!

        val sectionId = arguments.getString(keySectionId)
        val navFrom = arguments.getString(keyNavFrom)
        val showToolbar = arguments.getBoolean(keyShowToolbar)

        // Without a matching section in the current user's list, no presenter is created and every
        // presenter call below does nothing, leaving an empty FlipView.
        FlipboardManager.instance.currentUser.findSection(sectionId)?.let {
            // The activity is passed as a lambda, so the presenter reads flipboardActivity when it
            // calls it, not at construction.
            presenter = SectionViewPresenter(navFrom, showToolbar, it, this, { flipboardActivity }).apply {
                firstLoad = true
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FlipView(inflater.context).apply {
            id = R.id.main_flip_view
            presenter?.attachView(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.let { presenter ->
            presenter.activityProvider()?.let { fragment ->
                if (requestCode == flipboard.gui.section.requestCode) {
                    // The pending view's background is reset and the reference cleared for any
                    // result code, including cancel, so only a successful result carrying data
                    // goes on to open a section.
                    presenter.pendingView?.let {
                        it.setBackgroundResource(if (useWhiteIcons == it.tag) R.drawable.action_button_background else R.drawable.action_button_background_inverse)
                    }
                    presenter.pendingView = null
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        val sid = data.getStringExtra("sid")
                        // The returned section opens only when the presenter's idFilter does not
                        // match its id.
                        if (!presenter.idFilter.matchesId(sid)) {
                            ActivityUtil.openSectionById(fragment, sid, "Title", "Service", "image", "masthead")
                        }
                    }
                }
            }
        }
        // Runs for every request code, whether or not the presenter handled it.
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        fun newInstance(sectionId: String, navFrom: String, showToolbar: Boolean): SectionViewFragment {
            val args = Bundle(2).apply {
                putString(keySectionId, sectionId)
                putString(keyNavFrom, navFrom)
                putBoolean(keyShowToolbar, showToolbar)
            }

            return SectionViewFragment().apply {
                arguments = args
            }
        }
    }
}
