package flipboard.service.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * The platform's media player, keeping track of the state it is in and telling its listener
 * each time that state changes.
 */
public class FLMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR
    }

    public interface StateListener {
        void onStateChanged(FLMediaPlayer player, PlayerState state);
    }

    private final StateListener listener;
    PlayerState state = PlayerState.IDLE;

    FLMediaPlayer(StateListener listener) {
        this.listener = listener;
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    /** Prepares url in the background and starts playing once it is ready. */
    final void play(String url) throws java.io.IOException {
        reset();
        setDataSource(url);
        setState(PlayerState.PREPARING);
        prepareAsync();
    }

    @Override
    public void start() {
        super.start();
        setState(PlayerState.STARTED);
    }

    @Override
    public void pause() {
        super.pause();
        setState(PlayerState.PAUSED);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlayerState.PREPARED);
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(PlayerState.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(PlayerState.ERROR);
        return true;
    }

    void setState(PlayerState state) {
        this.state = state;
        listener.onStateChanged(this, state);
    }
}
