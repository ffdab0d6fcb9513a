package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.util.VideoUtil;

import java.util.List;

/**
 * The button over a full-page ad. A tap is tracked as the ad's click, then opens the button's
 * link, or plays the ad's video when the button has no link.
 */
public class AdButtonGroup extends LinearLayout implements View.OnClickListener {
    Button button;
    private Section section;
    private Ad.ButtonInfo buttonInfo;
    private List<String> clickTrackingUrls;
    private Ad ad;

    public AdButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        button = (Button) findViewById(R.id.ad_button);
        button.setOnClickListener(this);
    }

    public void bind(Section section, Ad.ButtonInfo buttonInfo, List<String> clickTrackingUrls) {
        this.section = section;
        this.buttonInfo = buttonInfo;
        this.clickTrackingUrls = clickTrackingUrls;
        button.setText(buttonInfo.text);
    }

    public void setVideoInfo(Ad ad) {
        this.ad = ad;
    }

    @Override
    public void onClick(View v) {
        FLAdManager.logAdClick(buttonInfo.click_value, clickTrackingUrls);
        if (buttonInfo.click_url != null) {
            FLAdManager.openAdLink(getContext(), section, ad, buttonInfo.click_url);
        } else if (ad != null && ad.video_info != null && ad.video_info.url != null) {
            VideoUtil.playVideoAd(getContext(), ad.video_info);
        }
    }
}
