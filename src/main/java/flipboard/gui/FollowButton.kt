/*
 * A two-state follow control for one Section: a text follow control and an image following control
 * sit in the same frame, and only one of them is visible at a time. Tapping either control calls
 * setFollowing, which shows a sign-in prompt, subscribes at once, or asks for confirmation before
 * unfollowing. setFollowing never switches the visible control itself. The switch happens in
 * updateState, which runs from setSection, from attach, and from the current user's event stream
 * for as long as the view is attached. Nothing happens on a tap until setSection has supplied a
 * section.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.app.DialogFragment
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.TextView

import butterknife.bindView

import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.rx.BindTransformer
import flipboard.util.ActivityUtil

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class FollowButton : FrameLayout {

    // Subviews
    val followButton: TextView by bindView(2131886654)
    val followingButton: FLChameleonImageView by bindView(2131886655)

    /**
     * Stays null until setSection is called. While it is null, taps do nothing except notify the
     * outer listener, and attaching skips the initial state refresh.
     */
    private var section: Section? = null
    /**
     * This listener is called after an inner control's click has been handled, with this
     * FollowButton as the view, whether setFollowing acted, showed a dialog or did nothing.
     */
    private var onClickListener: View.OnClickListener? = null

    /**
     * Passed unchanged to the subscribe and remove calls. It may stay null.
     */
    var from: String? = null

    /**
     * All three constructors inflate the same layout into this frame before init, because init and
     * the bound subviews look up children that exist only after inflation.
     */
    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(2130903223, this, true)

        init()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(2130903223, this, true)

        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(2130903223, this, true)

        init()
    }

    private fun init() {
        // The follow control asks to follow and the following control asks to unfollow. A tap on
        // the visible control therefore always requests the opposite of the state being shown.
        followButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setFollowing(true)
                if (onClickListener != null) {
                    onClickListener!!.onClick(this@FollowButton)
                }
            }
        })
        followingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setFollowing(false)
                if (onClickListener != null) {
                    onClickListener!!.onClick(this@FollowButton)
                }
            }
        })
    }

    /**
     * Picks one of two fixed style sets. The text color and the image's default color change
     * together with both backgrounds.
     */
    fun setInverted(isInverted: Boolean) {
        if (isInverted) {
            followButton.setBackgroundResource(2130837974)
            followButton.setTextColor(resources.getColorCompat(2131820849))
            followingButton.setBackgroundResource(2130837969)
            followingButton.setDefaultColorResource(2131820839)
        } else {
            followButton.setBackgroundResource(2130837975)
            followButton.setTextColor(resources.getColorCompat(2131820856))
            followingButton.setBackgroundResource(2130837970)
            followingButton.setDefaultColorResource(2131820659)
        }
    }

    fun setFollowing(following: Boolean) {
        // A local copy lets the mutable property be smart-cast and keeps one section for the
        // dialog callbacks below.
        val section = section
        if (section != null) {
            // For a profile section when the current user has no account, only a prompt appears.
            // Its positive button opens home, and the follow state is left untouched either way.
            if (section.isProfile && FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
                // The hosting context must be a FlipboardActivity, or this cast throws.
                val activity = context as FlipboardActivity
                val dialog = FLAlertDialogFragment()
                dialog.setTitle(2131427860)
                dialog.setMessage(2131427853)
                dialog.setPositiveButton(2131427922)
                dialog.setNegativeButton(2131427497)
                dialog.dialogListener = object : FLDialogAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        ActivityUtil.openHome(activity)
                    }
                }
                dialog.show(activity, "login")
            } else {
                if (following) {
                    // Following subscribes immediately with no confirmation. The visible control
                    // changes later, when a matching SECTION_ADDED or FOLLOWING_CHANGED event
                    // reaches the observer.
                    FlipboardManager.instance.currentUser.subscribeSectionWithOptions(section, true, true, from)
                } else {
                    val dialog = FLAlertDialogFragment()
                    dialog.setTitle(2131427970)
                    dialog.message = Format.format(resources.getString(2131427969), section.displayTitle)
                    dialog.setPositiveButton(2131428150)
                    dialog.setNegativeButton(2131427497)
                    dialog.dialogListener = object : FLDialogAdapter() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            // The section is removed only on the positive button. The negative
                            // button just dismisses the dialog.
                            FlipboardManager.instance.currentUser.removeSection(section, true, true, from)
                        }
                    }
                    dialog.show(context as FlipboardActivity, "unfollow_confirmation")
                    // This runs as soon as the dialog is shown, not when the user answers it.
                    FlipboardManager.instance.currentUser.addPendingSection(section)
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Refreshes the state on attach in case the section's followed flag changed while the view
        // was detached.
        if (section != null) {
            updateState(section!!.isFollowed)
        }

        // Skipped in the layout editor preview. BindTransformer ties the subscription to this
        // view, so events are handled only while the view is attached.
        if (!isInEditMode) {
            FlipboardManager.instance.currentUser.userEvents
                    .observeOf(*arrayOf(User.Message.SECTION_ADDED, User.Message.SECTION_REMOVED, User.Message.FOLLOWING_CHANGED, User.Message.SYNC_FAILED))
                    .compose(BindTransformer.bindView(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(object : Action1<Any> {
                        override fun call(o: Any) {
                            val userEvent = o as User.UserEvent
                            val c = userEvent.section
                            if (c != null) {
                                val id = c.remoteid
                                // Events whose section or remote id is null, or whose id does not
                                // match the bound section, are ignored. A null bound section also
                                // rejects every event.
                                if (id != null && section?.matchesRemoteid(id) == true) {
                                    if (userEvent.message == User.Message.SYNC_FAILED) {
                                        FLToast.showError(context as FlipboardActivity, resources.getString(2131427706))
                                    } else {
                                        // Uses the followed flag of the event's section object
                                        // rather than the bound section's.
                                        updateState(c.isFollowed)
                                    }
                                }
                            }
                        }
                    })
                    .subscribe()
        }
    }

    fun setSection(section: Section) {
        this.section = section
        // The visible control updates right away, even before the view is attached.
        updateState(section.isFollowed)
    }

    // Kept for notifying after one of the inner buttons was clicked
    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        this.onClickListener = onClickListener
    }

    /**
     * For example, followed=true shows the following control and hides the follow control, making
     * it GONE and not clickable. The change is applied in each animation's end callback, so it
     * does not happen synchronously inside this call.
     */
    fun updateState(followed: Boolean) {
        val inView: View = if (followed) followingButton else followButton
        val outView: View = if (followed) followButton else followingButton

        val outAnimation = AlphaAnimation(1f, 0f)
        // A zero duration makes the swap effectively instant, while the visibility and
        // clickability changes still go through the end callbacks.
        outAnimation.duration = 0
        outAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                outView.visibility = View.GONE
                outView.isClickable = false
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

        val inAnimation = AlphaAnimation(0f, 1f)
        inAnimation.duration = 0
        inAnimation.startOffset = 0

        inAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                inView.visibility = View.VISIBLE
                inView.isClickable = true
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })

        outView.startAnimation(outAnimation)
        inView.startAnimation(inAnimation)
    }

    fun centerFollowingButton() {
        // Gravity takes effect only after the layout params are reassigned, which also requests a
        // new layout.
        val followingLayoutParams = followingButton.layoutParams as FrameLayout.LayoutParams
        followingLayoutParams.gravity = Gravity.CENTER
        followingButton.layoutParams = followingLayoutParams
    }
}
