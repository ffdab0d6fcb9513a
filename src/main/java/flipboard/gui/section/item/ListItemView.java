/*
 * Builds a vertical list of rows, one for each item that refers to the bound feed item. Each row
 * shows an avatar, an author, a meta line with the time and social commentary, and an excerpt.
 * bind inflates a ListItemRow for every referring item and adds it only when that item has text.
 * The outer onMeasure measures all rows, and if their stacked height is too tall it trims excerpt
 * lines from the tallest rows first. Leftover space becomes an even gap that onLayout puts above
 * each row. Rows observe their item's primary item for commentary changes and stop observing when
 * detached from the window.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.SocialFormatter;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListItemView extends ViewGroup implements SectionViewHolder {
    /**
     * Extra vertical space placed above each row; onMeasure sets it and onLayout reads it. It
     * keeps its earlier value when a measure pass leaves no more than one spacing unit free.
     */
    int gap;
    /**
     * Kept so that rows inflated later in bind get the same listener that setOnClickListener
     * already gave the existing children.
     */
    private View.OnClickListener clickListener;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        for (FeedItem referred : item.referredByItems) {
            // Each row is inflated with no parent and given the stored click listener before its
            // content is known.
            ListItemRow row = (ListItemRow) inflate(getContext(), R.layout.list_item_row, null);
            if (clickListener != null) {
                row.setOnClickListener(clickListener);
            }
            // The row shows the original item that the referring item points to, not the referring
            // wrapper itself.
            FeedItem referredItem = referred.getOriginal();

            // A row is kept only if its item has non-empty plain text or a non-empty stripped
            // excerpt. Otherwise a warning names the item id and the section's remote id, and the
            // inflated row is dropped without being added.
            if ((referredItem.getPlainText() != null && referredItem.getPlainText().length() > 0)
                    || (referredItem.getStrippedExcerptText() != null && referredItem.getStrippedExcerptText().length() > 0)) {
                row.setItem(referredItem);
            } else {
                Log.mainLog.warn("Got invalid status item from server: %s in feed %s", referred.id, section.sectionData.remoteid);
                continue;
            }
            addView(row);
        }
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int index) {
        return null;
    }

    @Override
    public final void setOnActionClickListener(int index, View.OnClickListener listener) {
    }

    @Override
    public final boolean isActionDisabled(int index) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // Only the sizes of the specs are used; the modes are ignored, and the view finally claims
        // exactly these sizes.
        int reportedWidth = MeasureSpec.getSize(widthSpec);
        int reportedHeight = MeasureSpec.getSize(heightSpec);

        final int spacing = getResources().getDimensionPixelSize(R.dimen.view_margin);
        final int maxWidth = reportedWidth - getPaddingLeft() - getPaddingRight();
        int maxHeight = reportedHeight - getPaddingTop() - getPaddingBottom();
        // Each row may take up to twice the full height divided by the row count, and Math.max
        // keeps the division valid with no rows. For 400 px and 4 rows, each row is capped at 200
        // px.
        final int singleMaxHeight = reportedHeight * 2 / Math.max(1, getChildCount());

        List<ListItemRow> rows = new ArrayList<>();
        int totalHeight = 0;
        // First pass: measure every row against its cap and sum their heights, adding one spacing
        // between each pair.
        for (int i = 0; i < getChildCount(); ++i) {
            ListItemRow row = (ListItemRow) getChildAt(i);
            row.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(singleMaxHeight, MeasureSpec.AT_MOST));
            totalHeight += row.getMeasuredHeight();
            if (i > 0) {
                totalHeight += spacing;
            }
            rows.add(row);
        }
        if (totalHeight > maxHeight) {
            // Sorting by compareTo puts the rows with the most excerpt lines first, so trimming
            // always starts on the tallest text.
            Collections.sort(rows);
            // Lines to remove are the overflow divided by one excerpt line height, rounded up: 100
            // px over with 30 px lines gives 4.
            int numLinesToFree = (int) Math.ceil((totalHeight - maxHeight) / (float) rows.get(0).excerptView.getLineHeight());

            // Each outer pass lowers every leading row that shares the current top line count by
            // one, until the budget runs out. Rows stay sorted because the trimmed ones drop to
            // the next count. With counts 5,5,3 and 4 lines to free, pass one gives 4,4,3 (2 left)
            // and pass two gives 3,3,3 (0 left).
            while (numLinesToFree > 0) {
                int numLinesToCut = rows.get(0).getLineCount();
                // Stops once the largest row has one line or fewer, so no excerpt is cut to zero
                // lines even if overflow remains.
                if (numLinesToCut <= 1) {
                    break;
                }
                for (int i = 0; i < rows.size(); ++i) {
                    if (numLinesToFree <= 0) {
                        break;
                    }
                    if (rows.get(i).getLineCount() == numLinesToCut) {
                        rows.get(i).setLineCount(numLinesToCut - 1);
                        --numLinesToFree;
                    } else {
                        // Because the list is sorted, the first row with a smaller count ends this
                        // pass.
                        break;
                    }
                }
            }

            // Second pass re-measures in child order. Each row's cap also shrinks with the height
            // still free, so after the loop maxHeight holds the leftover space, never negative.
            for (int i = 0; i < getChildCount(); ++i) {
                ListItemRow row = (ListItemRow) getChildAt(i);
                row.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Math.min(singleMaxHeight, maxHeight), MeasureSpec.AT_MOST));
                maxHeight = Math.max(0, maxHeight - row.getMeasuredHeight() - spacing);
            }
        } else {
            // Everything fits, so the leftover space is the content height minus the rows and
            // their spacing.
            maxHeight -= totalHeight;
        }
        // Leftover space is split evenly into count+1 gaps, capped at three spacings. For 400 px
        // left, 3 rows and 16 px spacing, 400/4=100 becomes 48.
        if (maxHeight > spacing) {
            gap = maxHeight / (getChildCount() + 1);
            gap = Math.min(gap, spacing * 3);
        }

        setMeasuredDimension(reportedWidth, reportedHeight);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int spacing = getResources().getDimensionPixelSize(R.dimen.view_margin);
        // Rows stack downward from one gap below the top padding, and each row is followed by the
        // fixed spacing plus the gap.
        int y = getPaddingTop() + gap;
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);

            v.layout(getPaddingLeft(), y, getPaddingLeft() + v.getMeasuredWidth(), y + v.getMeasuredHeight());

            y += v.getMeasuredHeight() + spacing + gap;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Stored for rows that bind adds later, and copied now to every existing row.
        this.clickListener = l;
        for (int i = 0, l1 = getChildCount(); i < l1; i++) {
            getChildAt(i).setOnClickListener(l);
        }
    }

    /**
     * One row of the list; compareTo orders rows by their current excerpt line count, largest
     * first.
     */
    public static class ListItemRow extends ViewGroup implements FeedItem.CommentaryChangedObserver, Comparable {
        private FLStaticTextView metaView;
        private FLStaticTextView authorView;
        /**
         * Package-visible so ListItemView can read its line height when it turns overflow pixels
         * into lines.
         */
        FLStaticTextView excerptView;
        private ImageView avatarView;
        /**
         * Set by setItem; used for the meta text and to unregister the observer on detach.
         */
        private FeedItem item;


        @Override
        public int compareTo(Object another) { // reverse sort
            // Subtracting this row's count from the other's gives descending order: counts 5,3,5
            // sort to 5,5,3.
            return ((ListItemRow) another).getLineCount() - getLineCount();
        }

        public ListItemRow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            ((Activity) getContext()).registerForContextMenu(this);
            avatarView = (ImageView) findViewById(R.id.list_avatar);
            authorView = (FLStaticTextView) findViewById(R.id.list_author);
            metaView = (FLStaticTextView) findViewById(R.id.list_meta);
            excerptView = (FLStaticTextView) findViewById(R.id.list_excerpt);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);

            int reportedWidth = MeasureSpec.getSize(widthSpec);
            int reportedHeight = MeasureSpec.getSize(heightSpec);

            final int spacing = getResources().getDimensionPixelSize(R.dimen.view_margin);
            final int maxWidth = reportedWidth - getPaddingLeft() - getPaddingRight();
            final int maxHeight = reportedHeight - getPaddingTop() - getPaddingBottom();

            // The avatar is measured at the exact size from its layout params. The text column
            // gets what remains after the avatar and one spacing, never below zero.
            avatarView.measure(MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().height, MeasureSpec.EXACTLY));
            final int textWidth = Math.max(0, maxWidth - avatarView.getMeasuredWidth() - spacing);
            authorView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            metaView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));

            // Author and meta share one line with a spacing between them. If they don't fit and
            // one is under half the width, it keeps its size and the other gets the rest;
            // otherwise each gets half. With 300 px text width and 10 px spacing, half is 145, so
            // an author of 100 and a meta of 250 leave the meta re-measured at 190.
            if (authorView.getMeasuredWidth() + metaView.getMeasuredWidth() > textWidth - spacing) {
                int maxHalfWidth = (textWidth - spacing) / 2;
                if (authorView.getMeasuredWidth() < maxHalfWidth) {
                    int remainingWidth = textWidth - authorView.getMeasuredWidth() - spacing;
                    metaView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
                } else if (metaView.getMeasuredWidth() < maxHalfWidth) {
                    int remainingWidth = textWidth - metaView.getMeasuredWidth() - spacing;
                    authorView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
                } else {
                    authorView.measure(MeasureSpec.makeMeasureSpec(maxHalfWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
                    metaView.measure(MeasureSpec.makeMeasureSpec(maxHalfWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
                }
            }

            // The excerpt gets the height below the author line; the meta view's height is not
            // subtracted.
            int remainingHeight = Math.max(0, maxHeight - authorView.getMeasuredHeight());
            excerptView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));

            // The row shrinks by the excerpt space it leaves unused. With 200 px offered and a 40
            // px author line, 160 px remain; a 90 px excerpt makes the row 130 px tall.
            setMeasuredDimension(reportedWidth, reportedHeight - Math.max(0, remainingHeight - excerptView.getMeasuredHeight()));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;

            int spacing = getResources().getDimensionPixelSize(R.dimen.view_margin);

            int y = getPaddingTop();
            int x = getPaddingLeft();

            // The avatar sits at the top-left padding corner, the author to its right, and the
            // meta line right-aligned against the right padding on the same top line. The excerpt
            // starts under the author at the author's x.
            avatarView.layout(x, y, x + avatarView.getMeasuredWidth(), y + avatarView.getMeasuredHeight());

            x += avatarView.getMeasuredWidth() + spacing;
            authorView.layout(x, y, x + authorView.getMeasuredWidth(), y + authorView.getMeasuredHeight());
            metaView.layout(width - getPaddingRight() - metaView.getMeasuredWidth(), y, width - getPaddingRight(), y + metaView.getMeasuredHeight());

            y += authorView.getMeasuredHeight();
            excerptView.layout(x, y, x + excerptView.getMeasuredWidth(), y + excerptView.getMeasuredHeight());
        }

        public void setItem(FeedItem item) {
            this.item = item;
            // Observes the primary item so commentary changes refresh the meta line;
            // onDetachedFromWindow removes this observer.
            item.getPrimaryItem().addObserver(this);
            setTag(item);
            // Plain text is preferred; the stripped excerpt is used only when plain text is null.
            String excerpt = item.getPlainText();
            if (excerpt == null) {
                excerpt = item.getStrippedExcerptText();
            }
            excerptView.setText(excerpt);

            // The avatar loads from the author image with a placeholder shown meanwhile. With no
            // valid URL, only the placeholder is shown.
            if (item.authorImage != null && item.authorImage.hasValidUrl()) {
                Load.newLoader(getContext()).placeholder(R.drawable.badge_placeholder).load(item.authorImage).into(avatarView);
            } else {
                avatarView.setImageResource(R.drawable.badge_placeholder);
            }

            authorView.setText(item.getAuthorDisplayName());

            updateMetaText();
        }

        final void updateMetaText() {
            // dateCreated is in seconds and is scaled to milliseconds for the formatter. The
            // primary item's commentary summary is appended after a middle dot only when it is
            // non-empty.
            String date = TimeUtil.formatTimestamp(getContext(), item.dateCreated * 1000L).toString();
            String socialHint = SocialFormatter.formatCommentary(getContext(), item.getPrimaryItem());
            if (socialHint != null && socialHint.length() > 0) {
                date += " · " + socialHint;
            }

            metaView.setText(date);
        }

        @Override
        public void onCommentaryChanged(FeedItem item, int indexInSection) {
            // The refresh is posted through the shared manager instead of running inside the
            // observer callback.
            FlipboardManager.sharedInstance.post(new Runnable() {
                @Override
                public void run() {
                    updateMetaText();
                }
            });
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // item is null if setItem was never called, and then there is nothing to unregister.
            if (item != null) {
                item.getPrimaryItem().removeObserver(this);
            }
        }

        void setLineCount(int lines) {
            excerptView.setMaxLines(lines);
        }

        int getLineCount() {
            // Taking the minimum with the max-lines cap lets a row report a cap lowered by
            // setLineCount at once. The trimming loop in ListItemView reads this to see each cut.
            return Math.min(excerptView.getMaxLines(), excerptView.getLineCount());
        }
    }
}
