/*
 * Shows, in a dynamic grid, the magazines from a section's first sidebar group. newInstance stores
 * the section id and navigation source in the fragment arguments, and onCreate reads them back and
 * resolves the section through the current user. onCreateView then builds the grid component and
 * wires its callbacks so that selecting a magazine opens it and the create request starts magazine
 * creation. Finally it subscribes to the section's sidebar load and fills the grid from the
 * result.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.gui.FLDynamicGridView;
import flipboard.gui.section.component.MagazineGridComponent;
import flipboard.model.Magazine;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

import java.util.List;

import rx.functions.Action1;

/**
 * A fragment that shows the magazines of a section's sidebar in a grid
 */
public class MagazineGridFragment extends FlipboardFragment {
    /**
     * Passed on unchanged as the navigation source both when opening a magazine and when starting
     * magazine creation.
     */
    String navFrom;
    /**
     * Set only in onCreate and only when arguments are present; onCreateView then calls
     * loadSidebar on it.
     */
    private Section section;

    /**
     * Create instances through this method: the argument keys written here are the ones onCreate reads
     * back.
     */
    public static MagazineGridFragment newInstance(String sectionID, String navFrom) {
        MagazineGridFragment fragment = new MagazineGridFragment();
        Bundle args = new Bundle();
        args.putString("argument_section_id", sectionID);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            navFrom = args.getString("argument_nav_from");
            String sectionId = args.getString("argument_section_id");

            section = FlipboardManager.sharedInstance.currentUser.getOrCreateSection(sectionId);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final FLDynamicGridView dynamicGridView = new FLDynamicGridView(getActivity());
        final MagazineGridComponent component = new MagazineGridComponent(dynamicGridView);
        component.onMagazineSelectedListener = new MagazineGridComponent.OnMagazineSelectedListener() {
            @Override
            public final void onMagazineSelected(Magazine magazine) {
                ActivityUtil.openMagazine(getActivity(), magazine, navFrom);
            }

            @Override
            public final void onCreateMagazineRequested() {
                ActivityUtil.startCreateMagazineDefault((FlipboardActivity) getActivity(), navFrom, false);
            }
        };

        // Only the first sidebar group is used. A null or empty group list, a null first group, or
        // a first group without items leaves the grid unchanged.
        section.loadSidebar().subscribe(new Action1<List<SidebarGroup>>() {
            @Override
            public void call(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null && !sidebarGroups.isEmpty()) {
                    SidebarGroup group = sidebarGroups.get(0);
                    if (group != null && group.items != null && !group.items.isEmpty()) {
                        component.setMagazines(Magazine.convertFeedItemListToMagazineList(group.items), false, MagazineGridComponent.SelectionMode.DISABLED);
                    }
                }
            }
        });
        // The grid is returned whether or not the sidebar has delivered yet; the subscription
        // fills it when the result arrives.
        return dynamicGridView;
    }
}
