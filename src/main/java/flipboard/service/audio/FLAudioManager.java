package flipboard.service.audio;

import flipboard.model.FeedItem;
import flipboard.toolbox.Observable;
import flipboard.util.Log;

import java.io.IOException;

/**
 * Plays the audio of one item at a time (podcasts and other audio items) and tells its observers
 * what the player does. There is one manager, made when audio is first played or asked for.
 */
public class FLAudioManager extends Observable<FLAudioManager, FLAudioManager.AudioMessage, Object> implements FLMediaPlayer.StateListener {
    public static final Log log = Log.forName("audio");
    public static FLAudioManager instance;

    public enum AudioMessage {
        PLAYERSTATE_CHANGED, SONG_CHANGED, PLAYER_ERROR, MEDIAPLAYERSERVICE_UNREACHABLE, AUDIO_BECAME_ACTIVE, AUDIO_BECAME_INACTIVE
    }

    public enum AudioState {
        NOT_PLAYING, BUFFERING, PLAYING
    }

    private FLMediaPlayer player;
    private FeedItem currentItem;

    public static synchronized FLAudioManager getInstance() {
        if (instance == null) {
            instance = new FLAudioManager();
        }
        return instance;
    }

    /** Starts item's audio, or pauses, resumes or replays it when it is the item already playing; a failed item starts anew. */
    public final void play(FeedItem item) {
        if (item == currentItem && player != null && player.state != FLMediaPlayer.PlayerState.ERROR) {
            if (isPlaying()) {
                player.pause();
            } else if (player.state == FLMediaPlayer.PlayerState.PAUSED || player.state == FLMediaPlayer.PlayerState.COMPLETED) {
                player.start();
            }
            return;
        }
        if (player == null) {
            player = new FLMediaPlayer(this);
        }
        currentItem = item;
        notifyObservers(AudioMessage.SONG_CHANGED, item);
        try {
            player.play(item.audioURL);
        } catch (IOException | RuntimeException e) {
            log.warn("%-E", e);
            player.setState(FLMediaPlayer.PlayerState.ERROR);
        }
    }

    /** Stops playing and lets go of the player. */
    public final void stop() {
        if (player != null) {
            player.release();
            player = null;
            currentItem = null;
            notifyObservers(AudioMessage.PLAYERSTATE_CHANGED, FLMediaPlayer.PlayerState.IDLE);
            notifyObservers(AudioMessage.AUDIO_BECAME_INACTIVE, null);
        }
    }

    @Override
    public void onStateChanged(FLMediaPlayer mediaPlayer, FLMediaPlayer.PlayerState state) {
        if (state == FLMediaPlayer.PlayerState.ERROR) {
            notifyObservers(AudioMessage.PLAYER_ERROR, null);
        } else {
            // Sent each time the player starts, so observers see isPlaying() true
            if (state == FLMediaPlayer.PlayerState.STARTED) {
                notifyObservers(AudioMessage.AUDIO_BECAME_ACTIVE, null);
            }
            notifyObservers(AudioMessage.PLAYERSTATE_CHANGED, state);
        }
    }

    public final boolean isActive() {
        return player != null && currentItem != null;
    }

    public final boolean isPlaying() {
        return player != null && player.state == FLMediaPlayer.PlayerState.STARTED;
    }

    public final boolean isBuffering() {
        return player != null && (player.state == FLMediaPlayer.PlayerState.PREPARING || player.state == FLMediaPlayer.PlayerState.PREPARED);
    }

    public final FeedItem getCurrentItem() {
        return currentItem;
    }
}
