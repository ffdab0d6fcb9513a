package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.audio.FLAudioManager;
import flipboard.toolbox.Observer;

/**
 * Controls for the audio that is playing, opened from the audio control button of a section:
 * the item's title, play/pause and stop. Closes when nothing is playing.
 */
public class AudioPlayerActivity extends FlipboardActivity implements Observer<FLAudioManager, FLAudioManager.AudioMessage, Object>, View.OnClickListener {
    FLAudioManager audioManager;
    TextView titleView;
    ImageView playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = FLAudioManager.getInstance();
        if (!audioManager.isActive()) {
            finish();
            return;
        }
        setContentView(R.layout.audio_player_activity);
        titleView = (TextView) findViewById(R.id.title);
        playButton = (ImageView) findViewById(R.id.audio_play_button);
        playButton.setOnClickListener(this);
        findViewById(R.id.audio_stop_button).setOnClickListener(this);
        audioManager.addObserver(this);
        update();
    }

    final void update() {
        FeedItem item = audioManager.getCurrentItem();
        if (item == null) {
            finish();
            return;
        }
        titleView.setText(item.getTitle());
        playButton.setImageResource(audioManager.isPlaying() || audioManager.isBuffering() ? R.drawable.audio_pause : R.drawable.audio_play);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.audio_stop_button) {
            audioManager.stop();
        } else if (audioManager.getCurrentItem() != null) {
            audioManager.play(audioManager.getCurrentItem());
        }
    }

    @Override
    public void onNotify(FLAudioManager sender, FLAudioManager.AudioMessage message, Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    update();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (audioManager != null) {
            audioManager.removeObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public String getCurrentScreenName() {
        return "audio_player";
    }
}
