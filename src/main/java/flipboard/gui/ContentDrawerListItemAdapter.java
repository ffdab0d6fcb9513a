package flipboard.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.GuideSwitch;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a content drawer list: headers (item types 0 and 9, the latter with the edition switcher)
 * as titles, content guide sections with a brick as the brick's image, the spotlight (type 11) as a
 * carousel, every other item with its icon, name and description. While startLoading is in force
 * a busy row ends the list.
 */
public class ContentDrawerListItemAdapter extends BaseAdapter {
    final FlipboardActivity activity;
    List<ContentDrawerListItem> items = new ArrayList<>();
    boolean loading;
    /** The content guide's spotlight carousel once a row shows it */
    public CarouselView spotlightView;

    public ContentDrawerListItemAdapter(FlipboardActivity activity) {
        this.activity = activity;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = new ArrayList<ContentDrawerListItem>(items);
        notifyDataSetChanged();
    }

    public void addItem(ContentDrawerListItem item) {
        insertItem(items.size(), item);
    }

    public void insertItem(int index, ContentDrawerListItem item) {
        items.add(index, item);
        notifyDataSetChanged();
    }

    public void removeItem(ContentDrawerListItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public ContentDrawerListItem getListItem(int position) {
        return items.get(position);
    }

    public void startLoading() {
        loading = true;
        notifyDataSetChanged();
    }

    public void finishLoading() {
        loading = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /** 0 header, 1 row, 2 busy row, 3 brick of a content guide section, 4 spotlight carousel */
    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) {
            return 2;
        }
        ContentDrawerListItem item = items.get(position);
        int type = item.getItemType();
        if (type == 11) {
            return 4;
        }
        if (type == 4 && ((ConfigSection) item).brick != null) {
            return 3;
        }
        return type == 0 || type == 9 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1 && !items.get(position).isDisabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 2) {
            return convertView != null ? convertView : new FLBusyView(activity);
        }
        ContentDrawerListItem item = items.get(position);
        if (type == 4) {
            return getSpotlightView((CarouselCard) item, convertView);
        }
        if (type == 3) {
            return getBrickView((ConfigSection) item, convertView, parent);
        }
        View view = convertView != null ? convertView : View.inflate(activity, type == 0 ? R.layout.content_drawer_header_row : R.layout.content_drawer_row, null);
        ((TextView) view.findViewById(R.id.content_drawer_row_title)).setText(item.getName());
        if (type == 0) {
            // The edition switcher under the first featured header opens the edition choice in
            // the settings.
            TextView switcher = (TextView) view.findViewById(R.id.content_drawer_guide_switch);
            GuideSwitch guideSwitch = item.getItemType() == 9 ? ((ContentDrawerListItemHeaderWithGuideSwitcher) item).guideSwitch : null;
            switcher.setVisibility(guideSwitch == null ? View.GONE : View.VISIBLE);
            if (guideSwitch != null) {
                switcher.setText(guideSwitch.getName() + " \u00b7 " + guideSwitch.getDescription());
                switcher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtil.openSettingsSection(activity, 0, "pref_international_content_guides");
                    }
                });
            }
        }
        if (type == 1) {
            TextView description = (TextView) view.findViewById(R.id.content_drawer_row_description);
            description.setText(item.getDescription());
            description.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);
            ImageView icon = (ImageView) view.findViewById(R.id.content_drawer_row_image);
            if (item.getIcon() != null && !item.hideImageURL()) {
                Load.newLoader(activity).load(item.getIcon()).into(icon);
            } else {
                icon.setImageDrawable(null);
            }
            view.setVisibility(item.isInvisible() ? View.INVISIBLE : View.VISIBLE);
        }
        return view;
    }

    /** A brick: the section's image at the brick's proportions with its title; a tap opens it. */
    private View getBrickView(ConfigSection section, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(activity, R.layout.content_drawer_brick, null);
        ImageView image = (ImageView) view.findViewById(R.id.content_drawer_brick_image);
        int width = parent.getWidth() > 0 ? parent.getWidth() : AndroidUtil.getScreenWidth();
        image.getLayoutParams().height = section.brick.width > 0 ? width * section.brick.height / section.brick.width : width / 2;
        Load.newLoader(activity).centerCrop().load(section.brick.getImageURL()).into(image);
        ((TextView) view.findViewById(R.id.content_drawer_row_title)).setText(section.getTitle());
        view.setTag(section);
        return view;
    }

    private View getSpotlightView(CarouselCard card, View convertView) {
        if (convertView == null) {
            spotlightView = new CarouselView(activity);
            spotlightView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.content_drawer_spotlight_height)));
            convertView = spotlightView;
        }
        ((CarouselView) convertView).setAdapter(new CarouselCardPagerAdapter(activity, card.sections));
        return convertView;
    }
}
