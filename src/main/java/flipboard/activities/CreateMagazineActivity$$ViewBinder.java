/*
 * Binds the views of CreateMagazineActivity for Butter Knife. bind looks up each required view in
 * source, casts it, stores it in the activity's fields, and attaches the click and check listeners
 * that call back into the activity. The views that carry listeners are also recorded on an
 * InnerUnbinder, which bind returns. Calling unbind later nulls every bound field and detaches
 * those listeners, and a second unbind call throws.
 */
package flipboard.activities;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.actionbar.FLToolbar;

public class CreateMagazineActivity$$ViewBinder<T extends CreateMagazineActivity> implements ViewBinder<T> {
  /**
   * findRequiredView throws when a view is missing and castView throws when it has the wrong type,
   * so a layout lacking any of these views makes bind fail at once instead of leaving a field
   * null. The text passed with each lookup names the field or method for that error message.
   */
  @Override public final Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created first so that each view given a listener can be recorded on it as
    // soon as it is bound.
    InnerUnbinder unbinder = new InnerUnbinder(target);
    View view;
    target.backgroundImageView = (FLMediaView) finder.castView(finder.findRequiredView(source, 2131886261, "field 'backgroundImageView'"), 2131886261, "field 'backgroundImageView'");
    view = finder.findRequiredView(source, 2131886259, "field 'nextButton' and method 'onNextClick'");
    target.nextButton = (TextView) finder.castView(view, 2131886259, "field 'nextButton'");
    // Keeping the raw view here lets unbind clear its listener even though the activity's own
    // field is nulled separately.
    unbinder.nextButtonView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap on the button
    // normally calls onNextClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View view) {
        target.onNextClick();
      }
    });
    target.toolbar = (FLToolbar) finder.castView(finder.findRequiredView(source, 2131886258, "field 'toolbar'"), 2131886258, "field 'toolbar'");
    target.editTitle = (EditText) finder.castView(finder.findRequiredView(source, 2131886263, "field 'editTitle'"), 2131886263, "field 'editTitle'");
    target.editDescription = (EditText) finder.castView(finder.findRequiredView(source, 2131886264, "field 'editDescription'"), 2131886264, "field 'editDescription'");
    view = finder.findRequiredView(source, 2131886267, "field 'discoverabilityToggle' and method 'onDiscoverabilityToggled'");
    target.discoverabilityToggle = (SwitchCompat) finder.castView(view, 2131886267, "field 'discoverabilityToggle'");
    unbinder.discoverabilityToggleView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      // The listener ignores isChecked and reads the switch's own state, which matches it here;
      // each change swaps the summary between the public and private descriptions.
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (target.discoverabilityToggle.isChecked()) {
          target.discoverabilitySummary.setText(R.string.magazine_enlist_public_summary_description);
        } else {
          target.discoverabilitySummary.setText(R.string.magazine_enlist_private_summary_description);
        }
      }
    });
    view = finder.findRequiredView(source, 2131886265, "field 'discoverabilityContainer' and method 'onClickDiscoverabilityRow'");
    target.discoverabilityContainer = view;
    unbinder.discoverabilityContainerView = view;
    // A tap anywhere on the row toggles the switch, which then fires the check listener above and
    // so also updates the summary text.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View view) {
        target.discoverabilityToggle.toggle();
      }
    });
    target.buttonsContainer = (LinearLayout) finder.castView(finder.findRequiredView(source, 2131886268, "field 'buttonsContainer'"), 2131886268, "field 'buttonsContainer'");
    view = finder.findRequiredView(source, 2131886271, "field 'invitePeopleText' and method 'onInviteClick'");
    target.invitePeopleText = (TextView) finder.castView(view, 2131886271, "field 'invitePeopleText'");
    unbinder.invitePeopleTextView = view;
    // The invite view and the share-link view both call the same onInviteClick, which tells them
    // apart by the clicked view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View view) {
        target.onInviteClick(view);
      }
    });
    target.callToActionTextView = (TextView) finder.castView(finder.findRequiredView(source, 2131886269, "field 'callToActionTextView'"), 2131886269, "field 'callToActionTextView'");
    view = finder.findRequiredView(source, 2131886273, "field 'shareLinkText' and method 'onInviteClick'");
    target.shareLinkText = (TextView) finder.castView(view, 2131886273, "field 'shareLinkText'");
    unbinder.shareLinkTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View view) {
        target.onInviteClick(view);
      }
    });
    // editContainer and editTextsContainer are declared as plain View, so no cast is needed.
    target.editContainer = finder.findRequiredView(source, 2131886260, "field 'editContainer'");
    target.discoverabilitySummary = (TextView) finder.castView(finder.findRequiredView(source, 2131886266, "field 'discoverabilitySummary'"), 2131886266, "field 'discoverabilitySummary'");
    target.editTextsContainer = finder.findRequiredView(source, 2131886262, "field 'editTextsContainer'");
    // The first, third and fifth entries use the same lookup ids as callToActionTextView,
    // invitePeopleText and shareLinkText, so those views are held both in their own fields and in
    // this list, which the activity animates in after publishing.
    target.inviteViews = Utils.listOf(new View[]{
        finder.findRequiredView(source, 2131886269, "field 'inviteViews'"),
        finder.findRequiredView(source, 2131886270, "field 'inviteViews'"),
        finder.findRequiredView(source, 2131886271, "field 'inviteViews'"),
        finder.findRequiredView(source, 2131886272, "field 'inviteViews'"),
        finder.findRequiredView(source, 2131886273, "field 'inviteViews'")});
    return unbinder;
  }

  /**
   * Holds the target and the five views whose listeners bind attached, so that unbind can undo
   * both the field assignments and the listeners.
   */
  protected static class InnerUnbinder<T extends CreateMagazineActivity> implements Unbinder {
    View nextButtonView;
    View discoverabilityToggleView;
    View discoverabilityContainerView;
    View invitePeopleTextView;
    View shareLinkTextView;
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }


    @Override
    public void unbind() {
        // target serves as the bound flag: it is nulled at the end of unbind, so any second call
        // fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.backgroundImageView = null;
        target.nextButton = null;
        target.toolbar = null;
        target.editTitle = null;
        target.editDescription = null;
        target.discoverabilityToggle = null;
        target.discoverabilityContainer = null;
        target.buttonsContainer = null;
        target.invitePeopleText = null;
        target.callToActionTextView = null;
        target.shareLinkText = null;
        target.editContainer = null;
        target.discoverabilitySummary = null;
        target.editTextsContainer = null;
        target.inviteViews = null;
        // Listeners are removed before the references are dropped. The anonymous listeners capture
        // target, so left on the views they would keep the activity reachable.
        nextButtonView.setOnClickListener(null);
        nextButtonView = null;
        ((CompoundButton) discoverabilityToggleView).setOnCheckedChangeListener(null);
        discoverabilityToggleView = null;
        discoverabilityContainerView.setOnClickListener(null);
        discoverabilityContainerView = null;
        invitePeopleTextView.setOnClickListener(null);
        invitePeopleTextView = null;
        shareLinkTextView.setOnClickListener(null);
        shareLinkTextView = null;
        // Clearing target last marks the bindings as released for the check above.
        target = null;
    }
  }
}
