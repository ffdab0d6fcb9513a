/*
 * Shows one filtered, alphabetically sorted list of the user's sections in a drawer page, either
 * people profiles or topics, chosen by a Filter passed in the fragment arguments. onCreate
 * restores the filter, and onCreateView builds the list, its optional "add" header and an
 * empty-state view. When the user reports SECTIONS_CHANGED, the inner SectionAdapter re-filters on
 * the main thread. Tapping a row opens that section. The filter field is shared by the fragment
 * and its adapter and decides both which sections are kept and which row layout is inflated.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.gui.EditableListView;
import flipboard.gui.FLTextView;
import flipboard.gui.GenericEducationView;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TocDrawerListFragment extends FlipboardPageFragment implements AdapterView.OnItemClickListener, Observer {

    /**
     * Selects which sections the adapter keeps, which row layout and image source it uses, and
     * what the header button opens.
     */
    public enum Filter {
        PEOPLE,
        TOPICS
    }

    /**
     * The filter travels as its enum name in the arguments so it survives fragment re-creation.
     * onCreate reads it back with Filter.valueOf, so the key and the format must match.
     */
    public static TocDrawerListFragment newInstance(Filter filter) {
        TocDrawerListFragment f = new TocDrawerListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter.name());
        f.setArguments(args);
        return f;
    }

    /**
     * Registers for user changes only when a user with a uid exists, yet onDestroy always calls
     * removeObserver.
     */
    public TocDrawerListFragment() {
        User user = FlipboardManager.instance.getUser();
        if (user != null && user.hasValidUid()) {
            user.addObserver(this);
        }
    }

    /**
     * Created in onCreateView and nulled in onDestroyView, so a SECTIONS_CHANGED callback that
     * arrives after the view is gone finds null and skips the update.
     */
    SectionAdapter adapter;

    /**
     * Set in onCreate, which must run before onCreateView because updateSections switches on this
     * value and a null filter would fail there.
     */
    Filter filter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        filter = Filter.valueOf(args.getString("filter"));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        EditableListView listView = (EditableListView) View.inflate(context, 2130903308, null);
        adapter = new SectionAdapter();
        // The adapter starts from the user's current sections and is updated later only through
        // onNotify.
        adapter.updateSections(FlipboardManager.instance.getUser().getSections());
        // The header row is added only when suggested follows are enabled. With it, list positions
        // count the header as position 0, and the header yields a null item that onItemClick
        // skips.
        if (FlipboardManager.instance.getConfigSettings().EnableSuggestedFollows) {
            View addItem = View.inflate(context, 2130903214, null);
            FLTextView add = (FLTextView) addItem.findViewById(2131886629);
            if (filter == Filter.TOPICS) {
                add.setText(2131427999);
            } else if (filter == Filter.PEOPLE) {
                add.setText(2131427998);
            }
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any filter other than TOPICS, in practice PEOPLE, opens the current user's
                    // activity instead of the topic picker.
                    if (filter == Filter.TOPICS) {
                        ActivityUtil.openInAppPicker(TocDrawerListFragment.this.getActivity(), true, "toc_topics");
                    } else {
                        ActivityUtil.openUserActivity(TocDrawerListFragment.this.getActivity(), FlipboardManager.instance.getUser().uid, "toc_people");
                    }
                }
            });
            listView.setDivider(null);
            listView.addHeaderView(addItem);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (filter == Filter.TOPICS) {
            listView.setSelector(2130838009);
            listView.setDrawSelectorOnTop(true);
        }

        // The empty-state view is added beneath the list, and setEmptyView lets the list show it
        // in place of the rows whenever the adapter has no sections.
        FrameLayout frame = new FrameLayout(context);
        GenericEducationView<Filter> view = new TocSubEmptyStateView(getActivity());
        view.setData(filter);
        listView.setEmptyView(view);
        frame.addView(view);
        frame.addView(listView);
        return frame;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.adapter = null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        FlipboardManager.instance.getUser().removeObserver(this);
    }

    /**
     * Only SECTIONS_CHANGED is handled. The refresh is posted to the main thread because it
     * touches the adapter and the list UI.
     */
    @Override
    public final void onNotify(final Object observable, Object message, Object arg) {
        if ((User.Message) message == User.Message.SECTIONS_CHANGED) {
            FlipboardManager.instance.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.updateSections(FlipboardManager.instance.getUser().getSections());
                    }
                }
            });
        }
    }

    /**
     * Holds the filtered, sorted sections that back the list. It starts as an empty list, so
     * getCount is 0 before the first updateSections call.
     */
    class SectionAdapter extends BaseAdapter {
        List<Section> sections = Collections.emptyList();

        /**
         * Keeps PEOPLE sections that are Flipboard profiles and not cover stories, or TOPICS
         * sections that are topics. Either filter also needs a non-null display title, so the
         * comparator below never sees null. The result is sorted ignoring case, so "apple",
         * "Banana" and "cherry" stay in that order rather than putting "Banana" first. The new
         * list replaces the old one before notifyDataSetChanged.
         */
        public final void updateSections(List<Section> sections) {
            List<Section> filtered = new ArrayList<Section>();
            switch (filter) {
                case PEOPLE: {
                    for (Section section : sections) {
                        if (!section.isCoverStories() && section.isFlipboardProfile() && section.getDisplayTitle() != null) {
                            filtered.add(section);
                        }
                    }
                    break;
                }
                case TOPICS: {
                    for (Section section : sections) {
                        if (section.isTopic() && section.getDisplayTitle() != null) {
                            filtered.add(section);
                        }
                    }
                    break;
                }
                default:
                    throw new IllegalStateException("Unknown filter: " + filter);
            }
            Collections.sort(filtered, new Comparator<Section>() {
                @Override
                public int compare(Section a, Section b) {
                    return a.getDisplayTitle().compareToIgnoreCase(b.getDisplayTitle());
                }
            });
            this.sections = filtered;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sections.size();
        }

        private Section getSection(int i) {
            return sections.get(i);
        }

        @Override
        public Object getItem(int i) {
            return getSection(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, so ids are not stable across updateSections
            // calls.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Section section = getSection(position);
            Holder holder;
            // On a recycled row, the old image is cleared first so it doesn't show while the new
            // one loads.
            if (view != null) {
                holder = (Holder) view.getTag();
                holder.image.setImageDrawable(null);
            } else {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (filter == Filter.PEOPLE) {
                    view = inflater.inflate(2130903449, parent, false);
                } else {
                    view = inflater.inflate(2130903453, parent, false);
                }
                holder = new Holder();
                view.setTag(holder);
                // Butter Knife fills holder.text and holder.image from the new row. The holder is
                // tagged on the view so recycled rows skip this lookup.
                ButterKnife.bind(holder, view);
            }
            holder.text.setText(section.getDisplayTitle());

            if (filter == Filter.PEOPLE) {
                // People rows load the section's image string and fall back to the placeholder
                // when it is null. Topic rows use the brick image only when its URL is valid.
                String image = section.getSectionData().getImage();
                if (image != null) {
                    Load.newLoader((FlipboardActivity) getActivity()).placeholder(2130837651).load(image).into(holder.image);
                } else {
                    holder.image.setImageResource(2130837651);
                }
            } else {
                Image coverImage = section.getSectionData().brick;
                if (coverImage != null && coverImage.hasValidUrl()) {
                    Load.newLoader((FlipboardActivity) getActivity()).placeholder(2131820655)
                            .load(coverImage)
                            .into(holder.image);
                } else {
                    holder.image.setImageResource(2131820655);
                }
            }
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header row, so position maps to the right section. A
        // header tap gives null and is ignored.
        Section section = (Section) parent.getItemAtPosition(position);
        if (section != null) {
            ActivityUtil.openSection(getActivity(), section, "toc");
        }
    }

    /**
     * The fields are package-private so Butter Knife's binder can assign them directly.
     */
    public static class Holder {
        FLTextView text;
        ImageView image;
    }

    /**
     * A usage enter event tagged "people" or "topics" is submitted on every call, whether resumed
     * is true or false.
     */
    @Override
    public final void setResumed(boolean resumed) {
        super.setResumed(resumed);
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc);
        if (filter == Filter.PEOPLE) {
            event.set(UsageEvent.CommonEventData.type, "people");
        } else if (filter == Filter.TOPICS) {
            event.set(UsageEvent.CommonEventData.type, "topics");
        }
        event.submit();
    }
}
