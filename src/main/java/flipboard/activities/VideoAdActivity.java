package flipboard.activities;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import flipboard.model.AdNativeImpressionValues;
import flipboard.service.FLAdManager;

/**
 * Plays a video ad full screen on the platform's player ("url"), upright when "extra_is_portrait"
 * is set, and reports how long it was watched with the ad's "viewed" metric.
 */
public class VideoAdActivity extends FlipboardActivity implements MediaPlayer.OnCompletionListener {
    VideoView videoView;
    private AdNativeImpressionValues impressionValues;
    private long playStart;
    private long watched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        impressionValues = (AdNativeImpressionValues) getIntent().getSerializableExtra("impressionValues");
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            finish();
            return;
        }
        FrameLayout container = new FrameLayout(this);
        videoView = new VideoView(this);
        container.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(container);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(this);
        videoView.setVideoURI(Uri.parse(url));
    }

    @Override
    protected void applyOrientationLock() {
        setRequestedOrientation(getIntent().getBooleanExtra("extra_is_portrait", false)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.start();
            playStart = SystemClock.elapsedRealtime();
        }
    }

    @Override
    protected void onPause() {
        if (videoView != null && playStart > 0) {
            videoView.pause();
            watched += SystemClock.elapsedRealtime() - playStart;
            playStart = 0;
        }
        super.onPause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (impressionValues != null && impressionValues.viewed != null && watched > 0) {
            FLAdManager.logAdMetric(impressionValues.viewed, watched);
        }
        super.onDestroy();
    }

    @Override
    public String getCurrentScreenName() {
        return "video_ad";
    }
}
