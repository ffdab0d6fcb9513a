package flipboard.gui.section.item;

import flipboard.model.FeedItem;
import flipboard.service.audio.FLAudioManager;

/**
 * Shows the player's state on an audio view: playing or buffering only when the item the player
 * has is the view's item.
 */
public class AudioViewPlayerStateRunnable implements Runnable {
    final AudioView audioView;
    final FeedItem item;
    final FLAudioManager.AudioState audioState;

    public AudioViewPlayerStateRunnable(AudioView audioView, FeedItem item, FLAudioManager.AudioState audioState) {
        this.audioView = audioView;
        this.item = item;
        this.audioState = audioState;
    }

    @Override
    public void run() {
        boolean current = item != null && item.equals(audioView.item);
        audioView.playButton.setSelected(current && audioState != FLAudioManager.AudioState.NOT_PLAYING);
        audioView.playButton.setActivated(current && audioState == FLAudioManager.AudioState.BUFFERING);
    }
}
