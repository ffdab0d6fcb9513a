/*
 * Shows one of the current user's sections as a flippable page, with all behaviour handed to a
 * SectionViewPresenter. newInstance packs the section id, nav source and toolbar flag into the
 * arguments, and onCreate reads them back to build the presenter. onCreateView gives the presenter
 * its FlipView, onDestroy releases it, and onActivityResult handles results for the presenter's
 * request code. Every call goes through presenter?, so if the section is not found, each step does
 * nothing.
 */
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
    @JvmField
    var presenter: SectionViewPresenter? = null

    init {
        // A retained instance is not destroyed and recreated on configuration changes, so the
        // presenter and its state survive rotation.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without arguments; newInstance is the path that sets
        // them.
        val arguments = getArguments()!!

        val sectionId = arguments.getString(SectionViewFragmentKt.getSectionIdKey())
        val navFrom = arguments.getString(SectionViewFragmentKt.getNavFromKey())
        val showToolbar = arguments.getBoolean(SectionViewFragmentKt.getShowToolbarKey())

        // If the user has no section with this id, presenter stays null and the fragment shows an
        // empty FlipView.
        FlipboardManager.instance.currentUser.findSection(sectionId)?.let {
            // The activity is passed as a function, so each call reads flipboardActivity at that
            // moment and gets the current activity after a retained fragment is re-attached.
            presenter = SectionViewPresenter(navFrom!!, showToolbar, it, this, { flipboardActivity }).apply {
                pullToRefreshEnabled = true
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FlipView(inflater.context).apply {
            id = R.id.main_flip_view
            presenter?.setFlipView(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.let { presenter ->
            flipboardActivity?.let { fragment ->
                if (requestCode == SectionViewPresenterKt.getRequestCode()) {
                    presenter.subsectionView?.let {
                        // Restores the background of the view that launched the request, picking
                        // the variant by whether its tag equals the white-icons key.
                        it.setBackgroundResource(if (SectionViewPresenterKt.getUseWhiteIconsKey() == it.tag) R.drawable.action_button_background else R.drawable.action_button_background_inverse)
                    }
                    // Cleared so a later result cannot restyle a view from an earlier request.
                    presenter.subsectionView = null
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        val sid = data.getStringExtra("sid")
                        // Opens the returned section only when it is a different section from the
                        // one already shown here.
                        if (!presenter.section.matchesRemoteid(sid)) {
                            ActivityUtil.openSectionById(fragment, sid, data.getStringExtra("title"), data.getStringExtra("service"), data.getStringExtra("image"), "masthead")
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        fun newInstance(sectionId: String, navFrom: String, showToolbar: Boolean): SectionViewFragment {
            val args = Bundle(2).apply {
                putString(SectionViewFragmentKt.getSectionIdKey(), sectionId)
                putString(SectionViewFragmentKt.getNavFromKey(), navFrom)
                putBoolean(SectionViewFragmentKt.getShowToolbarKey(), showToolbar)
            }

            return SectionViewFragment().apply {
                arguments = args
            }
        }
    }
}
