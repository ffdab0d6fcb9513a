package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.MeteringHelper;

/**
 * The page put before a metered article that is read on the meter: the article's title, section
 * and byline over the partner's background, and how many of the period's free articles are used.
 * The detail screen fills it in, and removes it once the article behind it has been read.
 */
public class Interstitial extends FrameLayout {
    public TextView title;
    public TextView sectionTitle;
    public TextView byline;
    public TextView meteringText;
    public TextView remainingText;
    public ImageView background;
    public ImageView partnerLogo;
    public String contentService;
    /** The service's read count when this page was made. */
    public int readCount;

    public Interstitial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.title);
        sectionTitle = (TextView) findViewById(R.id.section_title);
        byline = (TextView) findViewById(R.id.byline);
        meteringText = (TextView) findViewById(R.id.metering_text);
        remainingText = (TextView) findViewById(R.id.remaining_text);
        background = (ImageView) findViewById(R.id.background);
        partnerLogo = (ImageView) findViewById(R.id.partner_logo);
    }

    /** Reports how the reader left this page. */
    public void setExitPath(MeteringHelper.ExitPath exitPath) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.partner)
                .set(UsageEvent.CommonEventData.type, MeteringHelper.MeteringViewUsageType.interstitialPage)
                .set(UsageEvent.CommonEventData.partner_id, contentService)
                .set(UsageEvent.CommonEventData.method, exitPath)
                .submit();
    }
}
