/*
 * Shows a settings screen for one of the current user's magazines. createEditIntent finds the
 * user's magazine whose target matches a section and packs it as a string extra together with the
 * section id. The activity hosts MagazinePreferencesFragment, which parses that string with
 * fromJson and fills title, description and switch preferences from the result. Clicks open edit
 * dialogs, share, reset the cover or delete the magazine. Dialog edits change only the preference
 * summaries; the save button handler in the view binder reads them and the package-visible fields
 * shown here.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLToast;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.EditTextDialogFragment;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.settings.FLSwitchPreference;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Magazine;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.ActivityUtil;
import flipboard.util.ShareHelper;

import java.util.Map;

public class MagazinePreferencesActivity extends FlipboardActivity {

    // bound in MagazinePreferencesActivity$$ViewBinder
    FLToolbar toolbar;

    /**
     * Bound by the view binder, whose click handler performs the save using the fragment field
     * below.
     */
    Button saveButton;

    /**
     * Both branches of onCreate assign this field, because the save handler dereferences it.
     */
    MagazinePreferencesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Binding must follow setContentView so the views exist, and must precede the toolbar
        // calls below.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.edit_toc_header_text);

        saveButton.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        String editMagazineObject = intent.getStringExtra("edit_magazine_object");
        String editMagazineSectionId = intent.getStringExtra("edit_magazine_sectionid");
        // A new fragment is created only on first launch. On recreation the fragment manager
        // restores the fragment, and it is looked up by container id instead.
        if (savedInstanceState == null) {
            fragment = MagazinePreferencesFragment.newInstance(editMagazineObject, editMagazineSectionId);
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        } else {
            // the restored fragment is still needed by the save button
            fragment = (MagazinePreferencesFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        }

        // Logs entry to the magazine settings screen, tagged with the section id taken from the
        // intent.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general). // init a general event
                set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings).
                set(UsageEvent.CommonEventData.section_id, editMagazineSectionId)
                .submit();
    }

    @Override
    public final String getCurrentScreenName() {
        return "magazine_preferences";
    }

    /**
     * Returns null when the section has no magazine target, when the user's magazines are not
     * loaded, or when no loaded magazine has that target. On a match, the intent carries the
     * magazine's string form and the section's remote id.
     */
    public static Intent createEditIntent(Section section, FlipboardActivity activity) {
        String target = section.sectionData.magazineTarget;
        if (target != null) {
            User currentUser = FlipboardManager.sharedInstance.currentUser;
            Magazine magazine = null;
            if (currentUser.magazines != null) {
                for (Magazine currentMag : currentUser.magazines) {
                    // The first magazine whose target equals the section's target wins, and the
                    // loop stops there.
                    if (currentMag.magazineTarget.equals(target)) {
                        magazine = currentMag;
                        break;
                    }
                }
            } else {
                // magazines are not loaded yet, load them in the background
                currentUser.fetchMagazines();
            }

            if (magazine != null) {
                Intent editIntent = new Intent(activity, MagazinePreferencesActivity.class);
                editIntent.putExtra("edit_magazine_object", magazine.toString());
                editIntent.putExtra("edit_magazine_sectionid", section.sectionData.remoteid);
                return editIntent;
            }
        }
        return null;
    }

    public static class MagazinePreferencesFragment extends FLBasePreferenceFragment {
        /**
         * When magazineJson is null its key is left out, which sends the fragment's onCreate into
         * the branch that logs an event and finishes the activity.
         */
        public static MagazinePreferencesFragment newInstance(String magazineJson, String sectionId) {
            Bundle args = new Bundle(2);
            if (magazineJson != null) {
                args.putString("edit_magazine_object", magazineJson);
            }
            args.putString("edit_magazine_sectionid", sectionId);

            MagazinePreferencesFragment fragment = new MagazinePreferencesFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The view binder's save handler reads this and the other preference fields, so they stay
         * package-visible.
         */
        Preference titlePreference;
        Preference descriptionPreference;
        FLSwitchPreference discoverablePreference;
        FLSwitchPreference membersCanInvitePreference;
        FlipboardActivity activity;
        /**
         * Parsed from the arguments in onCreate. The save handler changes this object in place and
         * may roll it back.
         */
        Magazine magazine;
        final FlipboardManager flipboardManager = FlipboardManager.sharedInstance;

        private Section section;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // Without the magazine argument nothing is set up: an "unwanted" usage event is
            // submitted and the host activity finishes.
            if (args != null && args.containsKey("edit_magazine_object")) {
                magazine = JsonSerializationWrapper.fromJson(args.getString("edit_magazine_object"), Magazine.class);
                section = flipboardManager.currentUser.findSection(args.getString("edit_magazine_sectionid"));
                activity = (FlipboardActivity) getActivity();

                addPreferencesFromResource(R.xml.magazine_preferences);

                titlePreference = findPreference("pref_key_mag_title");
                titlePreference.setSummary(magazine.title);

                descriptionPreference = findPreference("pref_key_mag_description");
                descriptionPreference.setSummary(magazine.description);

                discoverablePreference = (FLSwitchPreference) findPreference("pref_key_mag_discoverable");
                // A private profile disables the discoverable switch and forces it off, replacing
                // its on/off summaries with a single fixed one.
                if (FlipboardManager.sharedInstance.currentUser.privateProfile) {
                    discoverablePreference.setSummary(R.string.pref_mag_discoverable_summary_with_private_profile);
                    discoverablePreference.setSummaryOn(null);
                    discoverablePreference.setSummaryOff(null);
                    discoverablePreference.setChecked(false);
                    discoverablePreference.setEnabled(false);
                } else {
                    discoverablePreference.setChecked(magazine.isMagazineVisible());
                }

                membersCanInvitePreference = (FLSwitchPreference) findPreference("pref_key_members_can_invite");
                // The invite switch stays visible only for public magazines. When it is removed
                // from the category, the field still refers to the removed preference, and the
                // save handler still reads its checked state.
                if (magazine.magazineVisibility == Section.MagazineVisibility.publicMagazine) {
                    membersCanInvitePreference.setChecked(magazine.magazineContributorsCanInviteOthers);
                } else {
                    PreferenceCategory category = (PreferenceCategory) findPreference("pref_cat_key_general");
                    category.removePreference(findPreference("pref_key_members_can_invite"));
                }

                // hide manage members for magazines without contributors
                if (section.contributors == null || section.contributors.isEmpty()) {
                    PreferenceCategory category = (PreferenceCategory) findPreference("pref_cat_key_general");
                    category.removePreference(findPreference("pref_key_manage_members"));
                }
            } else {
                FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "missing_magazine_in_edit_magazine");
                getActivity().finish();
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            // Keys that return true claim the click. The invite, share and manage-members cases
            // break and fall through to return false.
            switch ((String) preference.getKey()) {
                case "pref_key_mag_title":
                    EditTextDialogFragment titleDialog = new EditTextDialogFragment();
                    // The validator accepts non-empty text shorter than 140 characters: 139
                    // characters pass and 140 fail.
                    titleDialog.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                            InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    titleDialog.maxCharacters = 140;
                    titleDialog.limitCharacters = true;
                    titleDialog.initialText = preference.getSummary();
                    METValidator titleValidator = new METValidator("") {
                        @Override
                        public boolean isValid(CharSequence text, boolean isEmpty) {
                            return !isEmpty && text.length() < 140;
                        }
                    };
                    titleDialog.validators.add(titleValidator);
                    showEditDialog(titleDialog, preference, R.string.title_of_magazine);
                    return true;
                case "pref_key_mag_description":
                    EditTextDialogFragment descriptionDialog = new EditTextDialogFragment();
                    descriptionDialog.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    descriptionDialog.maxLines = 8;
                    // No validator is added for the description, so an empty description can be
                    // accepted. It is trimmed when saved.
                    descriptionDialog.initialText = preference.getSummary();
                    showEditDialog(descriptionDialog, preference, R.string.description_of_magazine);
                    return true;
                case "pref_key_invite_people":
                    ShareHelper.shareSection(activity, section, true, "magazine_menu");
                    break;
                case "pref_key_share_link":
                    ShareHelper.shareSection(activity, section, false, "magazine_menu");
                    break;
                case "pref_key_manage_members":
                    // The manage-members preference is removed in onCreate when there are no
                    // contributors, and this check repeats that condition before opening section
                    // settings.
                    if (section.contributors != null && !section.contributors.isEmpty()) {
                        ActivityUtil.openSectionSettings(activity, section.sectionData.remoteid, "magazine_menu");
                    }
                    break;
                case "pref_key_reset_cover":
                    // Resets the cover by passing null as the item. Success shows a toast, and
                    // failure is only logged.
                    ShareHelper.promoteToCover(section, null, new Flap.TypedResultObserver<Map<String, Object>>() {
                        @Override
                        public void notifySuccess(Map<String, Object> result) {
                            ShareHelper.log.info("successfully reseted the cover - %s", result);
                            FLToast.showMessage(activity, activity.getString(R.string.magazine_cover_reset));
                        }

                        @Override
                        public void notifyFailure(String message) {
                            ShareHelper.log.info("reseting the magazine cover has failed %s", message);
                        }
                    });
                    return true;
                case "pref_key_members_delete":
                    FLAlertDialogFragment deleteDialog = new FLAlertDialogFragment();
                    deleteDialog.title = activity.getString(R.string.alert_title_sure_of_delete);
                    deleteDialog.message = Format.format(activity.getString(R.string.alert_body_sure_of_delete), magazine.title);
                    // The buttons are swapped relative to their labels' roles: positive is Cancel
                    // and negative is Delete, so the deletion lives in onNegativeClick.
                    deleteDialog.setPositiveButton(R.string.cancel);
                    deleteDialog.setNegativeButton(R.string.action_magazine_delete);
                    deleteDialog.dialogListener = new FLDialogAdapter() {

                        @Override
                        public void onNegativeClick(DialogFragment fragment) {
                            super.onNegativeClick(fragment);
                            ShareHelper.deleteMagazine(magazine.magazineTarget);

                            // After deletion, RESULT_FIRST_USER is returned to the caller, but
                            // only if the activity is resumed. Otherwise the activity stays open.
                            if (activity.resumed) {
                                activity.setResult(Activity.RESULT_FIRST_USER);
                                activity.finish();
                            }
                        }
                    };
                    deleteDialog.show(activity.getSupportFragmentManager(), "delete_magazine_dialog");
                    return true;
            }
            // Unhandled keys and the cases that break return false.
            return false;
        }

        private void showEditDialog(final EditTextDialogFragment dialog, final Preference preference, int type) {
            dialog.setTitle(type);
            // Turning off automatic dismissal keeps the dialog open on invalid input. Each button
            // handler below dismisses the dialog itself.
            dialog.dismissOnButtonClick = false;

            dialog.setPositiveButton(R.string.ok_button);
            dialog.setNegativeButton(R.string.cancel);
            dialog.dialogListener = new FLDialogAdapter() {
                @Override
                public void onPositiveClick(DialogFragment fragment) {

                    FLEditText editText = dialog.editText;
                    // When the edit text is null, OK does nothing and the dialog stays open.
                    if (editText != null) {
                        if (editText.isValid()) {
                            // Only the summary changes here. The magazine itself is updated when
                            // the save button is pressed.
                            preference.setSummary(dialog.editText.getText().toString());
                            // close the dialog
                            fragment.dismiss();
                        } else {
                            // Invalid input shakes the field and leaves both the dialog and the
                            // summary unchanged.
                            AndroidUtil.createShakeAnimation(editText).start();
                        }
                    }
                }

                @Override
                public void onNegativeClick(DialogFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onDismiss(DialogFragment fragment) {
                    // The keyboard is hidden on every dismissal, whether from OK, Cancel or any
                    // other route.
                    AndroidUtil.hideSoftKeyboard(MagazinePreferencesFragment.this.getActivity());
                }
            };
            dialog.show(activity, "edit_dialog");
        }
    }
}
