/*
 * Supplies ViewPager pages, one per ConfigSection, each showing the section's image, title and
 * subhead. instantiateItem() takes a recycled page view when the RecycleBin has one, and otherwise
 * inflates and styles a new one and keeps its ViewHolder in the view's tag. Either way it then
 * fills the holder from the section at that position. Tapping the image adds the section to the
 * current user as pending if they don't already have it, then opens it. destroyItem() hands the
 * page back to the bin so a later instantiateItem() can reuse it.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.RecycleBin;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import java.util.List;

public class CarouselCardPagerAdapter extends PagerAdapter {
    Context context;
    private List<ConfigSection> sections;
    private LayoutInflater inflater;
    private RecycleBin<Class> viewRecycler;

    public CarouselCardPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        viewRecycler = new RecycleBin<>(1, sections.size());
    }

    @Override
    public final int getCount() {
        return sections.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        // Each page object is the page view itself, as returned by instantiateItem().
        return view == obj;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view = this.viewRecycler.obtain(ViewHolder.class, View.class);
        final ViewHolder viewHolder;
        // Only a freshly inflated view gets the one-time text sizes, margins, typeface and
        // full-size image. A recycled view keeps that setup and gets its ViewHolder back from the
        // tag.
        if (view == null) {
            view = this.inflater.inflate(2130903159, container, false);
            viewHolder = new ViewHolder(view);
            // These sizes follow the user's font scale.
            viewHolder.subheadView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

            int margin = context.getResources().getDimensionPixelSize(2131689486);
            int marginTop = AndroidUtil.dpToPx(8.0f, this.context);
            // The title gets the dimension resource as its left and right margin and 8dp,
            // converted to pixels, on top.
            ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
            lp.setMargins(margin, marginTop, margin, 0);
            viewHolder.titleView.setLayoutParams(lp);
            viewHolder.titleView.setTypeface(FlipboardManager.sharedInstance.boldSerifTypeface);

            viewHolder.imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewHolder.imageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final ConfigSection configSection = this.sections.get(position);
        viewHolder.subheadView.setText(configSection.subhead);
        viewHolder.titleView.setText(configSection.getTitle());
        // The gradient is shown if the brick shows the author or the title. For example,
        // showAuthor false and showTitle true gives VISIBLE, while both false gives GONE.
        AndroidUtil.setVisibility(viewHolder.gradientView, (configSection.brick.showAuthor || configSection.brick.showTitle) ? View.VISIBLE : View.GONE);

        Load.newLoader(this.context).centerCrop().placeholder(2130837902).load(configSection.brick.getImageURL()).intoMediaView(viewHolder.imageView);
        // A new listener replaces the old one on every bind, so a reused view opens the section of
        // its current position, not its previous one.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Section section = Section.fromContentDrawerItem(configSection);
                String sectionId = section.sectionData.remoteid;
                // The pending add is skipped when findSection() already finds the remote id.
                if (FlipboardManager.sharedInstance.currentUser.findSection(sectionId) == null) {
                    FlipboardManager.sharedInstance.currentUser.addPendingSection(section);
                }
                Intent intent = ActivityUtil.createSectionIntentAtSecondPage(CarouselCardPagerAdapter.this.context, sectionId, "spotlight");
                CarouselCardPagerAdapter.this.context.startActivity(intent);
            }
        });
        viewHolder.imageView.setTag(configSection);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The view goes back to the bin under the ViewHolder class key, the same key
        // instantiateItem() obtains with.
        this.viewRecycler.recycle(ViewHolder.class, object);
        container.removeView((View) object);
    }

    static class ViewHolder {
        FLMediaView imageView;
        FLStaticTextView titleView;
        FLStaticTextView subheadView;
        View gradientView;

        public ViewHolder(View root) {
            ButterKnife.bind(this, root);
        }
    }
}
