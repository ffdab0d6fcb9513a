/*
 * Turns audio manager messages into one audio state and passes it, with the current audio item, to
 * every section page in the fragment's flip views. For player state changes, PREPARED maps to
 * buffering, STARTED to playing and every other state to not playing. A song change means
 * buffering. A player error shows a toast, with a network-specific text when the network is
 * unusable. Becoming active or inactive also switches the stream the volume keys control and posts
 * a scrubber refresh to the main thread.
 */
package flipboard.gui.section;

import android.content.Context;
import android.media.AudioManager;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.FLToast;
import flipboard.io.NetworkManager;
import flipboard.service.audio.FLAudioManager;
import flipboard.service.audio.FLMediaPlayer;
import flipboard.toolbox.Observer;

import java.util.Iterator;

public class SectionFragmentAudioObserver implements Observer {
    final SectionFragment fragment;

    public SectionFragmentAudioObserver(SectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onNotify(Object observable, Object m, Object optional) {
        Context context = fragment.getActivity();
        FLAudioManager.AudioMessage message = (FLAudioManager.AudioMessage) m;
        // The state starts as not playing, so messages that set no state, such as
        // AUDIO_BECAME_INACTIVE, report not playing to the pages.
        FLAudioManager.AudioState audioState = FLAudioManager.AudioState.NOT_PLAYING;
        switch (message) {
            case PLAYERSTATE_CHANGED:
                FLMediaPlayer.PlayerState playerState = (FLMediaPlayer.PlayerState) optional;
                switch (playerState) {
                    case PREPARED:
                        audioState = FLAudioManager.AudioState.BUFFERING;
                        break;
                    case STARTED:
                        audioState = FLAudioManager.AudioState.PLAYING;
                        break;
                    default:
                        audioState = FLAudioManager.AudioState.NOT_PLAYING;
                        break;
                }
                break;
            case SONG_CHANGED:
                audioState = FLAudioManager.AudioState.BUFFERING;
                break;
            case PLAYER_ERROR:
                // The toast appears only when the context is a resumed FlipboardActivity; the
                // state becomes not playing in either case.
                if (context instanceof FlipboardActivity) {
                    FlipboardActivity activity = (FlipboardActivity) context;
                    if (activity.resumed) {
                        // With no usable network the message points to the connection; otherwise a
                        // generic playback error is shown.
                        if (!NetworkManager.instance.isNetworkUsable()) {
                            FLToast.showError(activity, context.getString(R.string.read_later_play_error_network));
                        } else {
                            FLToast.showError(activity, context.getString(R.string.read_later_play_error));
                        }
                    }
                }
                audioState = FLAudioManager.AudioState.NOT_PLAYING;
                break;
            case MEDIAPLAYERSERVICE_UNREACHABLE:
                audioState = FLAudioManager.AudioState.NOT_PLAYING;
                break;
            // The volume keys control playback. This assumes the context is a FlipboardActivity.
            case AUDIO_BECAME_ACTIVE:
                ((FlipboardActivity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // Buffering is reported only when the manager is both active and buffering;
                // otherwise the state stays not playing.
                if (fragment.audioManager.isActive() && fragment.audioManager.isBuffering()) {
                    audioState = FLAudioManager.AudioState.BUFFERING;
                }
                fragment.flipboardManager.runOnMainThread(new SectionFragmentAudioActiveRunnable(this));
                break;
            // The volume keys go back to the default stream.
            case AUDIO_BECAME_INACTIVE:
                ((FlipboardActivity) context).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                fragment.flipboardManager.runOnMainThread(new SectionFragmentAudioInactiveRunnable(this));
                break;
        }
        // Pages are updated only when flip views exist. Containers without a child are skipped,
        // and the method returns once the iterator is exhausted.
        if (fragment.flipViews != null) {
            Iterator<FlippingContainer> it = fragment.flipViews.getFlippableViews().iterator();
            while (true) {
                if (it.hasNext()) {
                    SectionPage page = (SectionPage) ((FlippingContainer) it.next()).getChild();
                    if (page != null) {
                        page.onAudioStateChanged(audioState, fragment.audioManager.getCurrentItem());
                    }
                } else {
                    return;
                }
            }
        }
    }
}
