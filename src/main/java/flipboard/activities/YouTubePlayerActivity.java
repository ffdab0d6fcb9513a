package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;

/**
 * The in-app YouTube player: plays the video "youtube_video_id" full screen in the YouTube embed
 * player and returns its active time (result 3, "extra_result_active_time") like the other
 * detail screens.
 */
public class YouTubePlayerActivity extends FlipboardActivity {
    FLWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String videoId = getIntent().getStringExtra("youtube_video_id");
        if (videoId == null) {
            finish();
            return;
        }
        webView = new FLWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new FLWebChromeClient());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);
        webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
    }

    @Override
    public void finish() {
        long time = activeTime;
        if (resumed) {
            time += System.currentTimeMillis() - resumeTime;
        }
        Intent result = new Intent();
        result.putExtra("extra_result_active_time", time);
        setResult(3, result);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    @Override
    public String getCurrentScreenName() {
        return "youtube_player";
    }
}
