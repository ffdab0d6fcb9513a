package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.util.Load;
import flipboard.util.MeteringHelper;

/**
 * The page shown in place of a metered article once the free reads of the period are used up:
 * the partner's background and logo, how many free articles the period allows, and the partner's
 * sign-in and subscribe prompts. The article itself is not shown.
 */
public class RoadBlock extends FrameLayout {
    ImageView background;
    ImageView partnerLogo;
    TextView messageView;
    ServicePromptView servicePrompt;
    String service;

    public RoadBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        background = (ImageView) findViewById(R.id.background);
        partnerLogo = (ImageView) findViewById(R.id.partner_logo);
        messageView = (TextView) findViewById(R.id.message);
        servicePrompt = (ServicePromptView) findViewById(R.id.service_prompt);
    }

    public void setService(String service) {
        this.service = service;
        ConfigService configService = FlipboardManager.sharedInstance.getConfigService(service);
        Load.newLoader(getContext()).load(configService.meteringRoadblockBackgroundUrl).into(background);
        if (configService.meteringPartnerLogo != null) {
            Load.newLoader(getContext()).load(configService.meteringPartnerLogo).into(partnerLogo);
        }
        messageView.setText(Format.format(getResources().getString(R.string.metering_roadblock_text),
                configService.meteringMaxArticleCountPerSession, configService.displayName(), MeteringHelper.getPeriodLabel(configService)));
        servicePrompt.updatePrompt(service, false);
    }
}
