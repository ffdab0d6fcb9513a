/*
 * Seek bar control for moving through a section's pages, with optional left and right labels, a
 * busy spinner, a right control and audio controls. The seek bar runs from 0 to 10000. setPosition
 * maps a page index onto that range, and user drags map progress back to a page index that reaches
 * the ScrubberListener only when it changes. Releasing the thumb reports that scrubbing has
 * stopped. Measuring gives the seek bar one thumb width per page, capped by the space left over.
 * Layout puts the audio controls at the left, the right control at the right edge, and centres the
 * labels and seek bar between them. All children are found in onFinishInflate, so the inflated
 * layout must contain them.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.service.audio.FLAudioManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FlipboardUtil;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    View audioControls;
    /**
     * The tallest relevant child height from the last measure pass, exposed through
     * getMeasuredChildHeight.
     */
    private int childHeight;
    SeekBar seekBar;
    private ScrubberListener scrubberListener;
    /**
     * Every constructor starts this at 5 pages.
     */
    int numberOfPages;
    /**
     * The last page index, either set through setPosition or reported to the listener.
     */
    int position;
    View rightControl;

    FLStaticTextView leftLabel;
    FLStaticTextView rightLabel;
    private FLBusyView busyView;

    public SectionScrubber(Context context) {
        super(context);
        this.numberOfPages = 5;
    }

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.numberOfPages = 5;
    }

    public SectionScrubber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.numberOfPages = 5;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.leftLabel = (FLStaticTextView) findViewById(R.id.scrubber_left_label);
        this.rightLabel = (FLStaticTextView) findViewById(R.id.scrubber_right_label);
        this.seekBar = (SeekBar) findViewById(R.id.scrubber_seek_bar);
        this.seekBar.setOnSeekBarChangeListener(this);
        // onProgressChanged divides by the literal 10000 instead of calling getMax, so this value
        // and that divisor must change together.
        this.seekBar.setMax(10000);
        this.busyView = (FLBusyView) findViewById(R.id.scrubber_busy_view);
        this.rightControl = findViewById(R.id.scrubber_right_control);
        this.audioControls = findViewById(R.id.audio_controls);
    }

    public final void hideLabels() {
        // Only the left label's visibility is checked, because both labels are always hidden
        // together here.
        if (this.leftLabel.getVisibility() != GONE) {
            this.leftLabel.setVisibility(GONE);
            this.rightLabel.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        this.childHeight = 0;
        int unspec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Hidden labels are not remeasured, so their last measured sizes still feed the width and
        // centring maths.
        if (this.leftLabel.getVisibility() != GONE) {
            this.leftLabel.measure(unspec, unspec);
            this.rightLabel.measure(unspec, unspec);
        }
        if (this.rightControl.getVisibility() != GONE) {
            this.rightControl.measure(unspec, unspec);
        }
        // The busy view is made square at the right control's height.
        int spec = MeasureSpec.makeMeasureSpec(this.rightControl.getMeasuredHeight(), MeasureSpec.EXACTLY);
        this.busyView.measure(spec, spec);
        // The right side's width is the right control plus the busy view.
        int rightWidth = this.rightControl.getMeasuredWidth() + this.busyView.getMeasuredWidth();
        this.audioControls.measure(unspec, unspec);
        this.childHeight = Math.max(this.busyView.getMeasuredHeight(), this.rightControl.getMeasuredHeight());
        this.childHeight = Math.max(this.childHeight, this.audioControls.getMeasuredHeight());
        this.childHeight = Math.max(this.childHeight, this.rightLabel.getMeasuredHeight());
        // Each side reserves twice the gap dimension plus the right-side width.
        int sideWidth = getResources().getDimensionPixelSize(2131689556) * 2 + rightWidth;
        // Example: width 1080, labels 80 each, right width 100 and a gap of 16 give a side width
        // of 132, leaving 1080 - 160 - 264 = 656 minus the second gap dimension.
        int seekBarMaxWidth = widthSize - this.leftLabel.getMeasuredWidth() - this.rightLabel.getMeasuredWidth() - sideWidth * 2
                - getResources().getDimensionPixelSize(2131689558);
        // spec is reused to hold the seek bar's layout height, which becomes its exact height.
        spec = this.seekBar.getLayoutParams().height;
        this.childHeight = Math.max(this.childHeight, spec);
        // Example: a thumb drawable 40 wide and 5 pages ask for 200, and the smaller of that and
        // the available width wins.
        int thumbsWidth = ResourcesCompat.getDrawable(getResources(), 2130838015, null).getMinimumWidth() * this.numberOfPages;
        this.seekBar.measure(MeasureSpec.makeMeasureSpec(Math.min(thumbsWidth, seekBarMaxWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(spec, MeasureSpec.EXACTLY));
        // The scrubber's own height comes from the parent's spec, not from childHeight.
        setMeasuredDimension(widthSize, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int xLeft;
        int[] yValues;
        int i;
        int w = r - l;
        int h = b - t;
        int childMaxHeight = 0;
        // Every child counts here, including hidden ones, so a GONE label's last measured height
        // can still set the band.
        for (i = getChildCount() - 1; i >= 0; i--) {
            childMaxHeight = Math.max(getChildAt(i).getMeasuredHeight(), childMaxHeight);
        }
        // The left margin is the same width as the right side, which keeps the centred group
        // symmetric.
        int leftWidth = this.rightControl.getMeasuredWidth() + this.busyView.getMeasuredWidth();
        xLeft = l + leftWidth;
        yValues = getVerticalBounds(this.audioControls, childMaxHeight, h);
        this.audioControls.layout(l, yValues[0], l + this.audioControls.getMeasuredWidth(), yValues[1]);
        // The space between the two equal sides, minus the labels, the seek bar and two gaps, is
        // halved to centre the group.
        xLeft += ((w - (leftWidth * 2)) - (((this.leftLabel.getMeasuredWidth() + this.seekBar.getMeasuredWidth()) + this.rightLabel.getMeasuredWidth()) + (getResources().getDimensionPixelSize(2131689556) * 2))) / 2;
        if (this.leftLabel.getVisibility() != GONE) {
            yValues = getVerticalBounds(this.leftLabel, childMaxHeight, h);
            this.leftLabel.layout(xLeft, yValues[0], this.leftLabel.getMeasuredWidth() + xLeft, yValues[1]);
        }
        // The cursor moves past the left label's width even when it is hidden, so the seek bar
        // keeps its place.
        xLeft += this.leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(2131689556);
        yValues = getVerticalBounds(this.seekBar, childMaxHeight, h);
        this.seekBar.layout(xLeft, yValues[0], this.seekBar.getMeasuredWidth() + xLeft, yValues[1]);
        xLeft += this.seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(2131689556);
        if (this.rightLabel.getVisibility() != GONE) {
            yValues = getVerticalBounds(this.rightLabel, childMaxHeight, h);
            this.rightLabel.layout(xLeft, yValues[0], this.rightLabel.getMeasuredWidth() + xLeft, yValues[1]);
        }
        xLeft += this.rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(2131689558);
        yValues = getVerticalBounds(this.busyView, childMaxHeight, h);
        this.busyView.layout(xLeft, yValues[0], this.busyView.getMeasuredWidth() + xLeft, yValues[1]);
        if (this.rightControl.getVisibility() != GONE) {
            yValues = getVerticalBounds(this.rightControl, childMaxHeight, h);
            View view = this.rightControl;
            // The right control ends at r, the right edge.
            int measuredWidth = r - this.rightControl.getMeasuredWidth();
            view.layout(measuredWidth, yValues[0], r, yValues[1]);
        }
    }

    // Returns {top, bottom} for a view centered within maxHeight at the bottom of the layout.
    private static int[] getVerticalBounds(View view, int maxHeight, int layoutHeight) {
        // Example: layout height 100, band 60 and view 40 give top 90 and {50, 90}.
        int top = layoutHeight - ((maxHeight - view.getMeasuredHeight()) / 2);
        return new int[]{top - view.getMeasuredHeight(), top};
    }

    @Override
    public boolean isOpaque() {
        // Returning false makes the views behind the scrubber still draw.
        return false;
    }

    public void setNumberOfPages(int numberOfPages) {
        FlipboardUtil.checkUiThread("SectionScrubber:setNumberOfPages");
        if (numberOfPages != this.numberOfPages) {
            this.numberOfPages = numberOfPages;
            // The seek bar's width depends on the page count, so it has to be measured again.
            this.seekBar.requestLayout();
            // Reapplying the stored position rescales its progress to the new page count.
            setPosition(this.position);
        }
    }

    public void setPosition(int position) {
        FlipboardUtil.checkUiThread("SectionScrubber:setPosition");
        // Example: position 2 of 5 pages gives 2 / 4 * 10000 = 5000.
        this.seekBar.setProgress(Math.round((((float) position) * 1.0f) / ((float) (this.numberOfPages - 1)) * ((float) this.seekBar.getMax())));
        // The field is stored after setProgress; the progress callback that follows is not from
        // the user and is ignored.
        this.position = position;
    }

    public void setLoading(boolean isLoading) {
        FlipboardUtil.checkUiThread("SectionScrubber:setLoading");
        if (isLoading) {
            // The busy view is measured and laid out in either state.
            this.busyView.setVisibility(VISIBLE);
        } else {
            this.busyView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int newPosition;
        if (fromUser) {
            // Example: progress 6300 with 5 pages gives 4 * 0.63 = 2.52, which rounds to page 3.
            newPosition = (int) ((double) Math.round((((double) (this.numberOfPages - 1)) * 1.0d) / 10000.0d * ((double) progress)));
            // Without a listener, position is not updated either.
            if (this.scrubberListener != null && newPosition != this.position) {
                this.position = newPosition;
                this.scrubberListener.onPositionChanged(this.position);
            }
        }
    }

    public int getMeasuredChildHeight() {
        return this.childHeight;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.scrubberListener != null) {
            this.scrubberListener.onScrubbingStopped();
        }
    }

    public void setScrubberListener(ScrubberListener scrubberListener) {
        this.scrubberListener = scrubberListener;
    }

    public final void updateAudioControl() {
        if (FLAudioManager.instance != null) {
            FLAudioManager.log.debug("updateAudioControl in Scrubber %s - %s", FLAudioManager.instance, Boolean.valueOf(FLAudioManager.instance.isPlaying()));
        }
        // The audio controls are visible only while an FLAudioManager instance exists and is
        // playing; INVISIBLE keeps their space in the layout.
        if (FLAudioManager.instance == null || !FLAudioManager.instance.isPlaying()) {
            AndroidUtil.setVisibility(this.audioControls, INVISIBLE);
        } else {
            AndroidUtil.setVisibility(this.audioControls, VISIBLE);
        }
    }

    public interface ScrubberListener {
        void onScrubbingStopped();

        void onPositionChanged(int position);
    }
}
