/*
 * Hosts one fragment chosen by an integer type in the intent extras, building it with whatever
 * extras that type reads. onCreate picks the fragment, then a fullscreen layout for types 11, 16
 * and 17 or a toolbar layout for the rest, and swaps the fragment into the container. Activity
 * results are forwarded to every attached fragment, getCurrentScreenName maps the type to a screen
 * name, and createIntent and openBrick are helpers for starting this screen and opening content
 * guide bricks.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import flipboard.gui.PinFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.debug.NetworkRequestListFragment;
import flipboard.gui.discovery.DiscoveryFragment;
import flipboard.gui.notifications.NotificationSubTabsFragment;
import flipboard.gui.personal.SocialNetworksFragment;
import flipboard.gui.personal.TocGridFragment;
import flipboard.gui.section.EmptyMagazineFragment;
import flipboard.gui.section.MagazineGridFragment;
import flipboard.gui.section.ProfileFragmentScrolling;
import flipboard.gui.section.SuggestedUsersFragment;
import flipboard.gui.section.UserListFragment;
import flipboard.model.ContentDrawerListItem;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;
import flipboard.util.ActivityUtil;

import java.util.List;

/**
 * Hosts a single fragment, chosen by the "generic_fragment_type" extra.
 */
public class GenericFragmentActivity extends FlipboardActivity {
    /**
     * Types whose layout has no toolbar, so their fragment_title extra is ignored.
     */
    public static final List<Integer> fullscreenFragmentTypes = JavaUtil.asList(new Integer[] {
        11,
        16,
        17
    });

    private int fragmentType;
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without extras there is no type to show, so the activity closes at once.
        Bundle arguments = getIntent().getExtras();
        if (arguments == null) {
            finish();
        } else {
            super.onCreate(savedInstanceState);
            // A missing type reads as 0, which matches no case, so fragment stays null and only
            // the empty layout is shown.
            fragmentType = arguments.getInt("generic_fragment_type", 0);
            String navFrom = arguments.getString("extra_nav_from");
            switch (fragmentType) {
                case 10:
                    fragment = MagazineGridFragment.newInstance(arguments.getString("extra_section_id"), navFrom);
                    break;
                case 12: {
                    fragment = new EmptyMagazineFragment();
                    break;
                }
                case 3:
                    fragment = new NetworkRequestListFragment();
                    break;
                case 2:
                    fragment = SocialNetworksFragment.newInstance(false);
                    break;
                case 4:
                    fragment = new UserListFragment();
                    // The user list fragment receives every extra of the intent as its arguments.
                    fragment.setArguments(arguments);
                    break;
                case 5:
                    fragment = SuggestedUsersFragment.newInstance(arguments.getString("extra_user_id"), navFrom);
                    // Types 5 and 11 turn off the activity's gesture handling.
                    gesturesEnabled = false;
                    break;
                case 26: {
                    fragment = new DiscoveryFragment();
                    break;
                }
                case 15: {
                    fragment = LicensesFragment.newInstance();
                    break;
                }
                case 25: {
                    fragment = new NotificationSubTabsFragment();
                    break;
                }
                case 27: {
                    fragment = ProfileFragmentScrolling.newInstance();
                    break;
                }
                case 11: {
                    gesturesEnabled = false;
                    fragment = TopicMagazinePickerFragment.newInstance(
                        arguments.getBoolean("argument_is_inapp_picker"),
                        navFrom
                    );
                    break;
                }
                case 13: {
                    // May be null; the authenticator fragment then waits for a scan.
                    Uri tokenUri = arguments.getParcelable("extra_token_uri");
                    fragment = FlipboardAuthenticatorFragment.newInstance(tokenUri);
                    break;
                }
                case 28: {
                    fragment = new TocGridFragment();
                    break;
                }
                case 16: {
                    fragment = MagazineContributorsFragment.newInstance(arguments.getString("extra_section_id"));
                    break;
                }
                case 17: {
                    String helpUrl = arguments.getString("extra_help_url");
                    fragment = WebHelpFragment.newInstance(helpUrl);
                    break;
                }
                case 18: {
                    fragment = PinFragment.newInstance();
                    break;
                }
            }
            FLToolbar toolbar = null;
            String fragmentTitle = arguments.getString("fragment_title");
            // The int is boxed to Integer and contains compares with equals, so the lookup matches
            // by value.
            if (fullscreenFragmentTypes.contains(fragmentType)) {
                setContentView(2130903224);
            } else {
                setContentView(2130903225);
                toolbar = (FLToolbar) findViewById(2131886258);
                setSupportActionBar(toolbar);
                // Only type 12 turns on the toolbar divider.
                if (fragmentType == 12) {
                    toolbar.setDividerEnabled(true);
                }
            }
            // The title is applied only when a toolbar exists, so fullscreen types never show it.
            if (fragmentTitle != null && toolbar != null) {
                toolbar.setTitle(fragmentTitle);
            }
            if (fragment != null) {
                // replace drops any fragment already in the container before adding this one under
                // its tag.
                getSupportFragmentManager().beginTransaction().replace(2131886299, fragment, "generic_fragment_type").commit();
                // For a FlipboardPageFragment this sets userVisible, which its onResume and
                // onPause check before enabling or disabling the view.
                fragment.setUserVisibleHint(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragment != null) {
            // Clears the visible hint that onCreate set.
            fragment.setUserVisibleHint(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results come to the activity first, so this loop is how a fragment such as the barcode
        // authenticator receives a scan started through IntentIntegrator with the activity; null
        // entries in the manager's list are skipped.
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : allFragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Sets only title, type and origin; types that read more extras, such as extra_section_id for
     * 10 and 16 or extra_token_uri for 13, need them added to the returned intent.
     */
    public static Intent createIntent(Context context, String title, int fragmentType, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", fragmentType);
        intent.putExtra("extra_nav_from", navFrom);
        return intent;
    }

    @Override
    public final String getCurrentScreenName() {
        String name = "unnamed_generic";
        // Types without a case here, such as 28, report unnamed_generic.
        switch (fragmentType) {
            case 10:
                name = "magazine_grid";
                break;
            case 3:
                name = "request_log";
                break;
            case 5:
                name = "suggested_users";
                break;
            case 2:
                name = "accounts";
                break;
            case 4:
                name = "user_list";
                break;
            case 15:
                name = "licenses";
                break;
            case 25:
                name = "notifications_generic";
                break;
            case 27:
                name = "profile_generic";
                break;
            case 11:
                name = "topic_picker";
                break;
            case 13:
                name = "barcode_authenticator";
                break;
            case 12:
                name = "magazine_empty";
                break;
            case 26:
                name = "discover_generic";
                break;
            case 16:
                name = "magazine_contributors";
                break;
            case 17:
                name = "help_web";
                break;
            case 18:
                name = "pin_validator";
                break;
        }
        return name;
    }

    // Opens whatever the clicked brick stands for: the topic picker, the full content guide or a section.
    @SuppressWarnings("unused")
    public void onBrickClicked(View brickView) {
        openBrick(this, brickView);
    }

    /** The android:onClick of a content guide brick, in every screen that shows the guide. */
    static void openBrick(FlipboardActivity activity, View brickView) {
        // The view's tag must hold a ContentDrawerListItem, or the cast fails.
        Section brickSection = Section.fromContentDrawerItem((ContentDrawerListItem) brickView.getTag());
        // An exact match opens the in-app topic picker, any remoteid beginning with
        // synthetic/fullContentGuide opens the full content guide screen whatever follows the
        // prefix, and every other brick opens its own section.
        if (brickSection.sectionData.remoteid.equals("synthetic/topicPicker")) {
            ActivityUtil.openInAppPicker(activity, true, "search");
        } else if (brickSection.sectionData.remoteid.startsWith("synthetic/fullContentGuide")) {
            Intent intent = new Intent(activity, ContentDrawerPhoneActivity.class);
            intent.putExtra("opened_from_discovery", true);
            activity.startActivity(intent);
        } else {
            ActivityUtil.openSection(activity, brickSection, "simple_content_guide");
        }
    }
}
