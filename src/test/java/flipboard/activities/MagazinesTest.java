package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FlipUIController;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.EditTextDialogFragment;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.section.SectionFragment;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.FlipboardUrlHandler;
import flipboard.testing.ApiServer;
import flipboard.testing.AppLauncher;
import flipboard.util.ActivityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** Magazines against the API server stand-in: create, flip into, settings, delete, contributor invites. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MagazinesTest {
    /** The stand-in's magazine of the signed-in user */
    private static final String WEEKEND_READING = "flipboard/magazine%2Fa1f0c3d201";

    @Rule
    public final ApiServer server = new ApiServer();

    @Before
    public void signIn() throws Exception {
        AppLauncher.writeSettings(server.baseUrl());
        AppLauncher.startApp();
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.getConfigService("flipboard") != null, 10000));
        FlipboardManager.sharedInstance.loginWithPassword("mira@example.com", "reading1", (sender, message, data) -> { });
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.currentUser.getAccount("flipboard") != null, 10000));
        FlipboardManager.sharedInstance.clearFirstLaunch();
    }

    @Test
    public void itemFlippedIntoNewMagazineShowsInItsSection() throws Exception {
        Magazine magazine = create("Travel Notes");
        SectionFragment topic = open("flipboard/topic%2Ftechnology");
        FeedItem item = topic.section.items.get(0);
        new FlipUIController((FlipboardActivity) topic.getActivity(), topic.section, item, "test", () -> { }).onMagazineSelected(magazine);
        String feed = "/v1/users/updateFeed/101?userid=101&sections=" + magazine.remoteid.replace("%", "%25");
        assertTrue(AppLauncher.idleUntil(() -> server.get(feed).contains(item.getSourceURL()), 10000));
        SectionFragment flipped = open(magazine.remoteid);
        // first after the magazine's cover
        assertEquals(item.getSourceURL(), flipped.section.items.get(1).getSourceURL());
    }

    @Test
    public void flippedLocalImageIsUploadedFirst() throws Exception {
        Magazine magazine = create("Snapshots");
        SectionFragment topic = open("flipboard/topic%2Ftechnology");
        File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FeedItem image = new FeedItem("image");
        image.sourceURL = file.getPath();
        new FlipUIController((FlipboardActivity) topic.getActivity(), topic.section, image, "test", () -> { }).onMagazineSelected(magazine);
        // the magazine gets the image's address on the server, not the local path
        String feed = "/v1/users/updateFeed/101?userid=101&sections=" + magazine.remoteid.replace("%", "%25");
        assertTrue(AppLauncher.idleUntil(() -> server.get(feed).contains(server.baseUrl() + "/img/u/"), 10000));
    }

    @Test
    public void sectionMenuFlipsTheWholeSection() throws Exception {
        SectionFragment topic = open("flipboard/topic%2Ftechnology");
        assertTrue(AppLauncher.idleUntil(() -> AppLauncher.find(topic.getView(), FLToolbar.class) != null, 10000));
        AppLauncher.find(topic.getView(), FLToolbar.class).getMenu().performIdentifierAction(R.id.action_section_flip, 0);
        // the section's short link is made, then the flip sheet offers the magazines
        FlipboardActivity activity = (FlipboardActivity) topic.getActivity();
        assertTrue(AppLauncher.idleUntil(activity.bottomSheet::isSheetShowing, 10000));
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        CreateMagazineActivity activity = Robolectric.buildActivity(CreateMagazineActivity.class).setup().get();
        assertFalse(activity.nextButton.isEnabled());
        // spaces enable the button, but the title sent is empty and the server refuses it
        activity.editTitle.setText("   ");
        activity.nextButton.performClick();
        assertTrue(AppLauncher.idleUntil(activity::isFinishing, 10000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void renamedMagazineShowsNewTitleAfterReload() throws Exception {
        MagazinePreferencesActivity settings = openSettings(WEEKEND_READING);
        settings.fragment.onPreferenceTreeClick(null, settings.fragment.titlePreference);
        AppLauncher.idle();
        EditTextDialogFragment dialog = (EditTextDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("edit_dialog");
        dialog.editText.setText("Final Title");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        settings.saveButton.performClick();
        assertTrue(AppLauncher.idleUntil(settings::isFinishing, 10000));
        FlipboardManager.sharedInstance.currentUser.magazines = null;
        FlipboardManager.sharedInstance.currentUser.fetchMagazines();
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.currentUser.magazines != null, 10000));
        assertTrue(FlipboardManager.sharedInstance.currentUser.magazines.stream().anyMatch(m -> m.title.equals("Final Title")));
    }

    @Test
    public void renameThatFailsToSaveKeepsTheOldTitle() throws Exception {
        MagazinePreferencesActivity settings = openSettings(WEEKEND_READING);
        settings.fragment.onPreferenceTreeClick(null, settings.fragment.titlePreference);
        AppLauncher.idle();
        EditTextDialogFragment dialog = (EditTextDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("edit_dialog");
        dialog.editText.setText("Final Title");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        server.admin("maintenance", "{\"on\": true}");
        settings.saveButton.performClick();
        // the failure is shown and the screen stays open for another try
        assertTrue(AppLauncher.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertFalse(settings.isFinishing());
        assertTrue(FlipboardManager.sharedInstance.currentUser.magazines.stream().anyMatch(m -> m.title.equals("Weekend Reading")));
        assertTrue(FlipboardManager.sharedInstance.currentUser.magazines.stream().noneMatch(m -> m.title.equals("Final Title")));
    }

    @Test
    public void deletedMagazineLeavesProfile() throws Exception {
        MagazinePreferencesActivity settings = openSettings(WEEKEND_READING);
        settings.fragment.onPreferenceTreeClick(null, settings.fragment.findPreference("pref_key_members_delete"));
        AppLauncher.idle();
        FLAlertDialogFragment confirm = (FLAlertDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("delete_magazine_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppLauncher.idleUntil(() -> !server.get("/v1/curator/magazines/101?userid=101").contains("Weekend Reading"), 10000));
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.currentUser.magazines.stream().noneMatch(m -> m.title.equals("Weekend Reading")), 10000));
    }

    @Test
    public void acceptedInviteLinkMakesContributor() throws Exception {
        // jonas invites to his magazine "Lab and Bench"; mira opens the invite's short link
        String link = field(server.get("/v1/social/shortenSection/102?userid=102&sectionid=flipboard/magazine%252Fb7e4d91a02&createAction=inviteToContribute"), "result");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, view).create().get();
        assertTrue(AppLauncher.idleUntil(() -> shadowOf(handler).peekNextStartedActivity() != null, 10000));
        // the section's update carries the invite's token, the server hands the invite on, the user accepts it
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, shadowOf(handler).getNextStartedActivity()).setup().get();
        FragmentManager fragments = section.getSupportFragmentManager();
        assertTrue(AppLauncher.idleUntil(() -> fragments.findFragmentByTag("accept_invite") != null, 10000));
        FLAlertDialogFragment accept = (FLAlertDialogFragment) fragments.findFragmentByTag("accept_invite");
        assertEquals("Jonas Weber invited you to contribute to Lab and Bench", accept.title);
        ((AlertDialog) accept.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppLauncher.idleUntil(() -> server.get("/v1/curator/magazineContributors/102?userid=102&target=b7e4d91a02").contains("\"authorUsername\": \"mira\""), 10000));
    }

    private Magazine create(String title) throws Exception {
        CreateMagazineActivity activity = Robolectric.buildActivity(CreateMagazineActivity.class).setup().get();
        activity.editTitle.setText(title);
        activity.nextButton.performClick();
        assertTrue(AppLauncher.idleUntil(() -> activity.magazine != null && activity.published, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity.magazine;
    }

    private MagazinePreferencesActivity openSettings(String sectionId) throws Exception {
        assertTrue(AppLauncher.idleUntil(() -> FlipboardManager.sharedInstance.currentUser.magazines != null, 10000));
        SectionFragment fragment = open(sectionId);
        // the section menu of the user's own magazine opens its settings
        Supplier<FLToolbar> toolbars = () -> AppLauncher.find(fragment.getView(), FLToolbar.class);
        assertTrue(AppLauncher.idleUntil(() -> toolbars.get() != null && toolbars.get().getMenu().findItem(R.id.action_view_magazine_page).isVisible(), 10000));
        FLToolbar toolbar = toolbars.get();
        toolbar.getMenu().performIdentifierAction(R.id.action_view_magazine_page, 0);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(MagazinePreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MagazinePreferencesActivity.class, intent).setup().get();
    }

    private static SectionFragment open(String sectionId) throws Exception {
        Intent intent = ActivityUtil.createSectionIntent(RuntimeEnvironment.getApplication(), sectionId, "test");
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        SectionFragment fragment = (SectionFragment) activity.pageFragment;
        assertTrue(AppLauncher.idleUntil(() -> fragment.section.items != null && !fragment.section.items.isEmpty() && !fragment.section.isInProgress(), 10000));
        return fragment;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\": *\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }

    @Test
    public void newMagazineShareLinkAndInviteMailCarryItsLink() throws Exception {
        CreateMagazineActivity activity = Robolectric.buildActivity(CreateMagazineActivity.class).setup().get();
        activity.editTitle.setText("Shared Finds");
        activity.nextButton.performClick();
        assertTrue(AppLauncher.idleUntil(() -> activity.magazine != null && activity.published, 10000));
        // the share-link message names the magazine and holds its link, which leads back to it
        activity.shareLinkText.performClick();
        assertTrue(AppLauncher.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String message = shared.getStringExtra(Intent.EXTRA_TEXT);
        Matcher link = Pattern.compile("https?://\\S+").matcher(message);
        assertTrue(message, message.contains("Shared Finds") && link.find());
        assertTrue(server.get("/v1/social/lengthenURL/101?userid=101&url=" + Uri.encode(link.group())).contains("Shared Finds"));
        // the invite mail names the magazine in its subject and carries the same kind of link in its body
        AppLauncher.idle();
        activity.invitePeopleText.performClick();
        assertTrue(AppLauncher.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Shared Finds"));
        String body = String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(body, Pattern.compile("https?://\\S+").matcher(body).find());
    }

    @Test
    public void makeCoverFromItemMenuSetsTheMagazineCover() throws Exception {
        SectionFragment magazine = open(WEEKEND_READING);
        Section section = magazine.section;
        assertTrue(AppLauncher.idleUntil(() -> section.sectionCoverItem != null, 10000));
        FeedItem item = section.items.get(section.items.size() - 1);
        FlipboardActivity activity = (FlipboardActivity) magazine.getActivity();
        ItemActionOverflowSheet.showOverflowSheet(activity, section, item, "test");
        AppLauncher.idle();
        // the "Make cover" row of the item's more sheet
        View row = text(activity.getWindow().getDecorView(), activity.getString(R.string.menu_make_cover));
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals(item.id, section.sectionCoverItem.mainItem.id);
        // the server's feed of the magazine now has the item as its cover
        String cover = "\"id\": \"" + item.id + "\"";
        assertTrue(AppLauncher.idleUntil(() -> server.get("/v1/users/updateFeed/101?userid=101&sections=" + Uri.encode(WEEKEND_READING))
                .lines().anyMatch(line -> line.contains("sectionCover") && line.contains(cover)), 10000));
    }

    private static View text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
