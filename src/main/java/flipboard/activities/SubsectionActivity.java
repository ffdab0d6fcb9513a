package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import flipboard.model.FeedItem;
import flipboard.model.FeedSection;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the subsections a section's sidebar offers; picking one returns its id ("sid"), title,
 * service and image.
 */
public class SubsectionActivity extends FlipboardActivity {
    public static final String EXTRA_CONTENT_SERVICE = "extra_content_service";
    public static final String EXTRA_SECTION_ID = "extra_section_id";

    /** Whether the sidebar groups hold any section to go to. */
    public static boolean hasSubsections(List<SidebarGroup> groups) {
        return groups != null && !subsectionsOf(groups).isEmpty();
    }

    /** The sections among the items of the sidebar groups, by id, with their titles. */
    public static Bundle bundleSubsections(List<SidebarGroup> groups) {
        Bundle bundle = new Bundle();
        for (FeedItem item : subsectionsOf(groups)) {
            bundle.putString(item.section.remoteid, item.section.title);
        }
        return bundle;
    }

    private static List<FeedItem> subsectionsOf(List<SidebarGroup> groups) {
        List<FeedItem> sections = new ArrayList<>();
        for (SidebarGroup group : groups) {
            if (group.items != null) {
                for (FeedItem item : group.items) {
                    if (item.isSection() && item.section != null && item.section.remoteid != null) {
                        sections.add(item);
                    }
                }
            }
        }
        return sections;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Section section = flipboardManager.currentUser.findSection(getIntent().getStringExtra(EXTRA_SECTION_ID));
        final List<FeedItem> subsections = section != null ? subsectionsOf(section.sidebarGroups) : new ArrayList<FeedItem>();
        List<String> titles = new ArrayList<>(subsections.size());
        for (FeedItem item : subsections) {
            titles.add(item.section.title);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedSection picked = subsections.get(position).section;
                setResult(RESULT_OK, new Intent().putExtra("sid", picked.remoteid).putExtra("title", picked.title).putExtra("service", picked.service)
                        .putExtra("image", picked.image != null ? picked.image.getLargestAvailableUrl() : null));
                finish();
            }
        });
        setContentView(list);
    }

    @Override
    public String getCurrentScreenName() {
        return "subsections";
    }
}
