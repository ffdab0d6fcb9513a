/*
 * Shows a bottom sheet where the user writes a caption before an item is recommended through
 * SocialHelper.recommendItem. onCreate resolves the section and item from intent extras and
 * finishes at once if either is missing. It then inflates the caption view, shows the user's
 * avatar and opens the sheet. Pressing post recommends the item with the typed caption and clears
 * postCaptionOnDestroy. Otherwise onDestroy recommends it with an empty caption. Hiding the sheet
 * finishes the activity.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.widget.Button

import butterknife.bindView

import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.JavaUtil
import flipboard.util.SocialHelper

class CaptionAddActivity : FlipboardActivity() {
    /**
     * These properties are looked up lazily through bindView, so they must not be read before
     * setContentView.
     */
    val bottomSheet: BottomSheetLayout by bindView(R.id.bottom_sheet)
    val postButton: Button by bindView(R.id.post_caption)
    lateinit var captionView: View
    lateinit var userAvatarView: FLMediaView
    lateinit var captionEditTextView: FLEditText
    lateinit var section: Section
    lateinit var item: FeedItem

    /**
     * Cleared when the item was already posted or was never resolved, so that onDestroy does not
     * recommend it again or read unset fields.
     */
    private var postCaptionOnDestroy = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gesturesEnabled = false
        setContentView(R.layout.activity_caption_add)

        suspendGestures()

        val intent = intent
        var section: Section? = null
        var item: FeedItem? = null
        intent?.let {
            val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
            if (!sectionId.isNullOrEmpty()) {
                // A section id the user does not have gets a new Section, which is registered as
                // pending before the item lookup below.
                section = flipboardManager.user.findSection(sectionId) ?:
                        Section(sectionId, null, "flipboard", null, false).also {
                            FlipboardManager.instance.user.addPendingSection(it)
                        }
            }
            val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
            if (itemId != null && section != null) {
                item = ItemUtil.unwrapActivityItem(section!!.findItemById(itemId))
            }
        }
        // Clearing the flag matters here. onDestroy would otherwise read the lateinit section and
        // item, which are still unset, and throw.
        if (item == null || section == null) {
            postCaptionOnDestroy = false
            finish()
            return
        }
        this.section = section!!
        this.item = item!!

        // Inflated with bottomSheet as parent for its layout params but not attached;
        // showWithSheetView attaches it later.
        captionView = layoutInflater.inflate(R.layout.view_caption_add, bottomSheet, false)
        userAvatarView = captionView.findViewById<View>(R.id.user_avatar) as FLMediaView
        captionEditTextView = captionView.findViewById<View>(R.id.add_caption_edit_text) as FLEditText
        val user = FlipboardManager.instance.user.getAccount("flipboard")
        val userAvatarSize = resources.getDimensionPixelSize(R.dimen.avatar_item_size)
        if (user != null) {
            ItemDisplayUtil.displayAvatar(this, user.screenName, user.icon, userAvatarView, userAvatarSize)
        } else {
            ItemDisplayUtil.displayAvatar(this, null, null, userAvatarView, userAvatarSize)
        }

        postButton.setOnClickListener { view ->
            val caption = captionEditTextView.text.toString()
            SocialHelper.recommendItem(this, caption, this.section, this.item)
            postCaptionOnDestroy = false
            bottomSheet.dismissSheet(null)
        }

        // The peek sits at two thirds of the screen height; for example, a 1920 px screen gives a
        // peek translation of 1280.
        bottomSheet.setPeekSheetTranslation((AndroidUtil.getScreenHeight() * 2 / 3).toFloat())
        bottomSheet.setShouldDimContentView(true)
        // Deferred to the sheet's message queue, so the sheet is shown only after onCreate has
        // returned.
        bottomSheet.post {
            bottomSheet.showWithSheetView(captionView, object : BaseViewTransformer() {
                override fun transformView(translation: Float, maxTranslation: Float, parent: BottomSheetLayout, view: View) {
                    // Slides the post button in as the sheet opens. At translation 0 the ratio is
                    // 0 and adding 0.15 gives 0.15, so a 100 px button sits 85 px down. Any ratio
                    // from 0.85 up is clamped to 1, which shows the button fully at offset 0.
                    val distanceFromPeaking = translation / maxTranslation
                    val adjustedDistanceFromPeaking = JavaUtil.clamp(distanceFromPeaking + 0.15f, 0.0f, 1.0f)

                    postButton.translationY = (postButton.height - (adjustedDistanceFromPeaking * postButton.height))
                }
            })
        }

        bottomSheet.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
            override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                // The listener removes itself, so this path calls finish only once.
                if (state == BottomSheetLayout.State.HIDDEN) {
                    finish()
                    bottomSheet.removeOnSheetStateChangeListener(this)
                }
            }
        })
    }

    override fun finish() {
        super.finish()
        // Zero resources turn off the window transition, so the sheet's own slide is the only
        // motion.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (postCaptionOnDestroy)
            SocialHelper.recommendItem(this, "", section, item)
    }

    override fun getCurrentScreenName(): String? {
        return "caption"
    }

    companion object {
        var EXTRA_SECTION_ID = "sid"
        var EXTRA_ITEM_ID = "item_id"
    }
}
