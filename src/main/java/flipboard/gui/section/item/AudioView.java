package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.audio.FLAudioManager;

/**
 * An audio item: its art, title and a button that plays or stops it. The page tells it the state
 * of the player (see AudioViewPlayerStateRunnable).
 */
public class AudioView extends PostItemTablet {
    public final FlipboardManager flipboardManager = FlipboardManager.instance;
    View playButton;

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        playButton = findViewById(R.id.item_button);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playing the current item again pauses or resumes it
                FLAudioManager.getInstance().play(item);
            }
        });
    }

    /** The flipping layout shows the art over the whole item. */
    public void setFlippingUI(boolean flippingUI) {
        setIsFullBleed(flippingUI);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        super.bind(section, item);
        FLAudioManager audioManager = FLAudioManager.instance;
        playButton.setSelected(audioManager != null && audioManager.isPlaying() && item.equals(audioManager.getCurrentItem()));
    }
}
