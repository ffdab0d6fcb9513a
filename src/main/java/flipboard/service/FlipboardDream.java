package flipboard.service;

import android.os.Handler;
import android.service.dreams.DreamService;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.activities.FlipboardDreamSettings;
import flipboard.app.R;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

/**
 * The daydream: shows the cover stories with an image one after another, and fetches new ones
 * when FlipboardDreamSettings allows it (over Wi-Fi only, on any network, or never). The first
 * fetch comes DaydreamFeedFetchInterval seconds in; each later wait is twice the one before, up to
 * DaydreamFeedFetchIntervalMax.
 */
public class FlipboardDream extends DreamService {
    private static final long PAGE_MILLIS = 10000;
    private final Handler handler = new Handler();
    private Section section;
    private int index;
    private long fetchInterval;

    private final Runnable showNext = new Runnable() {
        @Override
        public void run() {
            List<FeedItem> items = new ArrayList<>();
            for (FeedItem item : section.ensureItemsLoaded()) {
                if (item.getImageUrl() != null) {
                    items.add(item);
                }
            }
            if (!items.isEmpty()) {
                FeedItem item = items.get(index++ % items.size());
                ((TextView) findViewById(R.id.dream_title)).setText(ItemDisplayUtil.getTitleText(item));
                Load.newLoader(FlipboardDream.this).load(item.getImageUrl()).into((ImageView) findViewById(R.id.dream_image));
            }
            handler.postDelayed(this, PAGE_MILLIS);
        }
    };

    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            FlipboardDreamSettings.UpdateType updateType = FlipboardDreamSettings.loadUpdateType();
            if (updateType == FlipboardDreamSettings.UpdateType.ALWAYS && NetworkManager.instance.isNetworkUsable()
                    || updateType == FlipboardDreamSettings.UpdateType.WIFI_ONLY && NetworkManager.instance.isWifiConnected()) {
                section.updateNow(false);
            }
            fetchInterval = Math.min(fetchInterval * 2, FlipboardManager.sharedInstance.getConfigSettings().DaydreamFeedFetchIntervalMax * 1000L);
            handler.postDelayed(this, fetchInterval);
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullscreen(true);
        setContentView(R.layout.flipboard_dream);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        section = FlipboardManager.sharedInstance.currentUser.coverStoriesSection;
        ConfigSetting config = FlipboardManager.sharedInstance.getConfigSettings();
        fetchInterval = config.DaydreamFeedFetchInterval * 1000L;
        handler.post(showNext);
        handler.postDelayed(fetch, fetchInterval);
    }

    @Override
    public void onDreamingStopped() {
        handler.removeCallbacksAndMessages(null);
        super.onDreamingStopped();
    }
}
