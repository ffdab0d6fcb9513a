/*
 * Shows a vertical list of topics and reports which one the user taps. setVerticals copies the
 * given topics into the view's own list, and the inner adapter reads that list to create and bind
 * rows. Each row's view carries its TopicInfo as a tag, which the one shared click listener reads
 * and passes to the registered OnVerticalClickListener.
 */
package flipboard.gui.board;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.model.TopicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A recycler view that shows a list of verticals
 */
public class VerticalsRecyclerView extends RecyclerView {
    /**
     * The adapter has no data of its own; it reads the enclosing view's verticals list, so any
     * change to that list must be followed by a notify call.
     */
    private final VerticalsListAdapter adapter = new VerticalsListAdapter();
    final List<TopicInfo> verticals = new ArrayList<>();
    /**
     * One listener instance serves every row; it finds the topic from the tag set in
     * onBindViewHolder rather than from the adapter position.
     */
    final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (verticalClickListener != null) {
                verticalClickListener.onVerticalClick((TopicInfo) v.getTag());
            }
        }
    };

    /**
     * Null until setOnVerticalClickListener is called; taps before then are ignored.
     */
    OnVerticalClickListener verticalClickListener;

    public VerticalsRecyclerView(Context context) {
        super(context);
        configureRecyclerView(context);
    }

    public VerticalsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureRecyclerView(context);
    }

    public VerticalsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureRecyclerView(context);
    }

    /**
     * Configures and initializes the recycler view
     */
    private void configureRecyclerView(Context context) {
        // Tells the RecyclerView that adapter changes never alter its own size, so data updates
        // skip a full layout of the parent.
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setOverScrollMode(OVER_SCROLL_NEVER);
        setAdapter(adapter);
    }

    /**
     * Sets the verticals to display
     */
    public void setVerticals(List<TopicInfo> verticals) {
        // The topics are copied into the owned list rather than kept by reference, so later
        // changes to the caller's list are not shown until setVerticals is called again.
        if (!this.verticals.isEmpty()) {
            this.verticals.clear();
        }

        this.verticals.addAll(verticals);
        // A full refresh, because the whole list may have changed.
        adapter.notifyDataSetChanged();
    }

    public void setOnVerticalClickListener(OnVerticalClickListener listener) {
        verticalClickListener = listener;
    }

    final class VerticalsListAdapter extends Adapter {
        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Layout of a single vertical item
            final View view = LayoutInflater.from(parent.getContext()).inflate(2130903476, parent, false);
            return new VerticalViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(ViewHolder holder, int position) {
            VerticalViewHolder verticalHolder = (VerticalViewHolder) holder;
            TopicInfo topicInfo = verticals.get(position);
            verticalHolder.titleView.setText(topicInfo.title);
            // The row's click is resolved through this tag, so a recycled row reports its newly
            // bound topic.
            verticalHolder.itemView.setTag(topicInfo); // Tag the item view with its topic for click handling
        }

        @Override
        public final int getItemCount() {
            return verticals.size();
        }
    }

    class VerticalViewHolder extends ViewHolder {
        TextView titleView;

        VerticalViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(itemClickListener);
            // The inflated row root must itself be a TextView, or this cast throws
            // ClassCastException.
            titleView = (TextView) itemView;
        }
    }

    public interface OnVerticalClickListener {
        void onVerticalClick(TopicInfo topicInfo);
    }
}
