/*
 * Binds the toolbar and save button onto MagazinePreferencesActivity and attaches the save click
 * handler. On click, the handler copies the fragment's preference values into its magazine and
 * pushes that copy to the current user. It then sends an edit request and shows a progress dialog
 * only if no result has arrived within 500 ms. Success shows a toast and finishes the activity.
 * Failure puts back the values saved before the edit and shows an error toast. InnerUnbinder
 * clears the bound fields and the listener, and it may run only once.
 */
package flipboard.activities;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.JavaUtil;

import java.util.Map;

public class MagazinePreferencesActivity$$ViewBinder<T extends MagazinePreferencesActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    MagazinePreferencesActivity$$ViewBinder.InnerUnbinder<T> unbinder = new MagazinePreferencesActivity$$ViewBinder.InnerUnbinder<T>(target);
    target.toolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    View view;
    view = finder.findRequiredView(source, R.id.save_button, "field 'saveButton' and method 'onSaveClick'");
    target.saveButton = finder.castView(view, R.id.save_button, "field 'saveButton'");
    unbinder.saveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // No later step in this handler sets another result, so the activity also finishes with
        // RESULT_CANCELED after a successful save.
        target.setResult(Activity.RESULT_CANCELED);
        final MagazinePreferencesActivity.MagazinePreferencesFragment prefsFragment = target.fragment;

        final FLProgressDialogFragment progressDialog = new FLProgressDialogFragment();
        progressDialog.setMessage(R.string.editing_magazine_title);
        progressDialog.dialogListener = new FLDialogAdapter() {
          @Override
          public void onCancel(DialogFragment fragment) {
            fragment.dismiss();
          }
        };

        // This is posted with a 500 ms delay below. If a result arrives first, dismissProgress
        // removes it, so a fast save never shows the dialog.
        final Runnable showProgressRunnable = new Runnable() {
          @Override
          public void run() {
            progressDialog.show(prefsFragment.activity.getSupportFragmentManager(), "editing_magazine");
          }
        };

        final String oldTitle = prefsFragment.magazine.title;
        final String oldDescription = prefsFragment.magazine.description;
        final Section.MagazineVisibility oldVisibility = prefsFragment.magazine.magazineVisibility;
        final Boolean oldCanInvite = prefsFragment.magazine.magazineContributorsCanInviteOthers;

        final Flap.TypedResultObserver<Map<String, Object>> resultObserver = new Flap.TypedResultObserver<Map<String, Object>>() {
          // Removing the pending runnable stops a late show. The dismiss itself is skipped when
          // the activity is not resumed.
          void dismissProgress() {
            FlipboardManager.sharedInstance.removeCallbacks(showProgressRunnable);
            if (prefsFragment.activity.resumed) {
              progressDialog.dismiss();
            }
          }

          @Override
          public void notifySuccess(Map<String, Object> result) {
            FlipboardActivity.activityLog.info("edit magazine success %s", result);
            // The UI work and the user update are posted through runOnMainThread rather than run
            // in the callback directly.
            prefsFragment.flipboardManager.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                // The edited magazine was already pushed before the request. This pushes it again
                // once the server accepts it.
                prefsFragment.flipboardManager.currentUser.updateMagazine(prefsFragment.magazine);
                if (prefsFragment.activity != null) {
                  dismissProgress();
                  prefsFragment.activity.getToast().showWithIcon(R.drawable.fl_toast_radio_ic_on, prefsFragment.activity.getString(R.string.magazine_saved_toast));
                  prefsFragment.activity.finish();
                }
              }
            });
          }

          @Override
          public void notifyFailure(String message) {
            FlipboardActivity.activityLog.info("edit magazine notifyFailure %s", message);
            // The rollback is posted separately from the toast, so it happens even when the
            // activity is null and no toast is posted.
            prefsFragment.flipboardManager.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                prefsFragment.magazine.title = oldTitle;
                prefsFragment.magazine.description = oldDescription;
                prefsFragment.magazine.magazineVisibility = oldVisibility;
                prefsFragment.magazine.magazineContributorsCanInviteOthers = oldCanInvite;
                prefsFragment.flipboardManager.currentUser.updateMagazine(prefsFragment.magazine);
              }
            });

            // The null check happens when the callback runs, not when the posted runnable later
            // executes.
            if (prefsFragment.activity != null) {
              prefsFragment.flipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                  dismissProgress();
                  prefsFragment.activity.getToast().showWithIcon(R.drawable.fl_toast_error, prefsFragment.activity.getString(R.string.magazine_save_failed));
                }
              });
            }
          }

        };

        // The summaries hold the text accepted by the edit dialogs and are trimmed here. For
        // example, "  Travel " becomes "Travel".
        prefsFragment.magazine.title = prefsFragment.titlePreference.getSummary().toString().trim();
        prefsFragment.magazine.description = JavaUtil.asString(prefsFragment.descriptionPreference.getSummary()).trim();
        // A checked switch maps to publicMagazine and an unchecked one to privateMagazine. For a
        // private profile the switch is forced off, so the magazine is saved as private.
        prefsFragment.magazine.magazineVisibility = prefsFragment.discoverablePreference.isChecked() ?
                Section.MagazineVisibility.publicMagazine : Section.MagazineVisibility.privateMagazine;
        prefsFragment.magazine.magazineContributorsCanInviteOthers = prefsFragment.membersCanInvitePreference.isChecked();

        User user = prefsFragment.flipboardManager.currentUser;
        // The local copy changes before the request is sent. The failure path restores the old values.
        user.updateMagazine(prefsFragment.magazine);
        user.flipboardManager.new EditMagazineRequest(user).start(prefsFragment.magazine.magazineTarget,
                prefsFragment.magazine.magazineVisibility, prefsFragment.magazine.title, prefsFragment.magazine.description,
                prefsFragment.magazine.magazineCategory, prefsFragment.magazine.magazineContributorsCanInviteOthers,
                resultObserver);
        // The request has already started when the progress runnable is scheduled. The observer's
        // dismissProgress cancels it if the result comes back sooner.
        FlipboardManager.sharedInstance.postDelayed(showProgressRunnable, 500);
      }
    });
    return unbinder;
  }

  protected static class InnerUnbinder<T extends MagazinePreferencesActivity> implements Unbinder {
    private T target;

    View saveButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }


    @Override
    public void unbind() {
        // A second unbind throws, because target is nulled at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.toolbar = null;
        target.saveButton = null;
        // Clearing the listener drops the anonymous click handler, which holds the target
        // activity.
        saveButtonView.setOnClickListener(null);
        saveButtonView = null;
        target = null;
    }
  }
}
