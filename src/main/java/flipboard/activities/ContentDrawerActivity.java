package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the content guide: without a selection path it lists the guide's groups, with one
 * (a group's remoteid) the sections of that group. It follows updates of contentGuide.json.
 */
public abstract class ContentDrawerActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    static final String EXTRA_SELECTION_PATH = "selection_path";

    ContentDrawerView contentDrawerView;
    private RemoteWatchedFile contentGuideFile;
    private final RemoteWatchedFile.Observer contentGuideObserver = new RemoteWatchedFile.Observer() {
        @Override
        public void onLoad(String key, byte[] contents, boolean updated) {
            final ConfigContentGuide guide = JsonSerializationWrapper.fromJson(contents, ConfigContentGuide.class);
            if (guide != null && guide.sections != null) {
                FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showGuide(guide);
                    }
                });
            }
        }

        @Override
        public void onMaintenance(String maintenanceMessage) {
            FlipboardManager.sharedInstance.showPendingToast();
        }

        @Override
        public void onError(String message) {
            FlipboardManager.sharedInstance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    contentDrawerView.showEmptyState();
                }
            });
        }
    };

    /** Shows the group of the content guide named by selectionPath, or all groups for null. */
    public static void open(Activity activity, String selectionPath) {
        Class<?> screen = FlipboardApplication.instance.isPhoneMode() ? ContentDrawerPhoneActivity.class : ContentDrawerTabletActivity.class;
        activity.startActivity(new Intent(activity, screen).putExtra(EXTRA_SELECTION_PATH, selectionPath));
    }

    /** Fills the layout's content drawer, when it has one, with the content guide. */
    protected void setupContentDrawer(Bundle savedInstanceState) {
        contentDrawerView = (ContentDrawerView) findViewById(R.id.content_drawer);
        if (contentDrawerView == null) {
            return;
        }
        contentDrawerView.listView.setOnItemClickListener(this);
        contentGuideFile = FlipboardManager.sharedInstance.watchFile("contentGuide.json", contentGuideObserver);
    }

    final void showGuide(ConfigContentGuide guide) {
        String selectionPath = getIntent().getStringExtra(EXTRA_SELECTION_PATH);
        List<ContentDrawerListItem> items = new ArrayList<>();
        String title = getString(R.string.content_guide);
        for (ConfigFolder folder : guide.sections) {
            if (selectionPath == null) {
                items.add(folder);
            } else if (selectionPath.equals(folder.remoteid)) {
                title = folder.title;
                items.addAll(ContentDrawerHandler.toListItems(folder.sections));
            }
        }
        contentDrawerView.setTitles(title, null);
        contentDrawerView.setItems(items);
        if (items.isEmpty()) {
            contentDrawerView.showEmptyState();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ConfigFolder) {
            open(this, ((ConfigFolder) item).remoteid);
        } else if (item instanceof ContentDrawerListItem) {
            Section section = Section.fromContentDrawerItem((ContentDrawerListItem) item);
            if (section != null) {
                openSection(section, "contentGuide");
            }
        }
    }

    /** The android:onClick of the guide's bricks */
    public void onBrickClicked(View brickView) {
        GenericFragmentActivity.openBrick(this, brickView);
    }

    public void openSection(Section section, String navFrom) {
        ActivityUtil.openSection(this, section, navFrom);
    }

    public void finishWithTransition() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contentGuideFile != null) {
            contentGuideFile.removeObserver(contentGuideObserver);
        }
    }
}
