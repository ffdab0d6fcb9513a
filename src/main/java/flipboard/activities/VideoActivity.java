/*
 * Plays one video item full screen. Each time the activity starts, it picks a player from the
 * intent extras: an HTML embed in a WebView, a native video view with a media controller, a
 * YouTube handoff, or an external viewer. The MediaPlayer callbacks store video size, duration and
 * position in shared fields. Completion, error, back press and pause all call submitUsage, which
 * sends at most one playback usage event per prepared playback. The finish override returns active
 * time to the caller, including time reported back by a child player activity.
 */
package flipboard.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import flipboard.app.R;
import flipboard.gui.FLVideoView;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.dialog.FLProgressDialog;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;
import flipboard.util.YouTubeHelper;

import java.util.List;

public class VideoActivity extends FeedActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {

    public static final Log videoLog = Log.forName("video");
    public static final Log usageLog = Log.forName("usage");

    /**
     * Static, so every instance shares it; onStart refills it from the default display before
     * reading its width for the embed height.
     */
    static DisplayMetrics displayMetrics = new DisplayMetrics();
    WebView webView;
    /**
     * Set in onCreate and cleared in onDestroy; onStart adds the WebView to the container only
     * while it is set.
     */
    boolean active;
    /**
     * Set only once a WebView or native video view has been built. It stays false after the video
     * is handed to another app, and onResume then finishes the activity on a later resume.
     */
    private boolean loaded;

    /**
     * Lets the first resume, which comes right after onStart has launched any external viewer,
     * skip the loaded check so the activity is not finished at once.
     */
    private boolean firstResume = true;
    /**
     * A listener that does nothing, kept so the same instance requested in onStart can be passed
     * to abandonAudioFocus in onPause and onCompletion.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    MediaController mediaController;
    Uri videoUri;
    int videoWidth;
    int videoHeight;
    /**
     * Milliseconds, as MediaPlayer.getDuration returns them in onPrepared; it stays zero until
     * then, and submitUsage turns a zero duration into a 0 success rate.
     */
    int duration;
    /**
     * Playback position used to compute the success rate of the usage event.
     */
    int position;
    RelativeLayout container;
    FLVideoView videoView;
    private boolean fromSection;
    private String sectionId;
    private String articleUrl;
    private String navFrom;
    /**
     * Lets several exit paths share one report; onPrepared clears it so a new prepared playback
     * can report again.
     */
    private boolean usageSubmitted = false;
    /**
     * Time playback started.
     */
    long startTime;

    /**
     * Playing time, computed when the usage event is submitted.
     */
    long timeSpent;

    /**
     * Time the activity was created.
     */
    long createTime;

    @Override public void onCreate(Bundle savedInstanceState) {
        createTime = System.currentTimeMillis();
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        active = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromSection = extras.getBoolean("fromSection");
            if (fromSection) {
                String from = extras.getString("flipboard_nav_from");
                // Passes the feed item, section and nav_from extra to
                // DetailActivity.logItemEntered only when the caller set fromSection; onDestroy
                // calls logItemViewed under the same flag.
                DetailActivity.logItemEntered(feedItem, section, from);
            }
            navFrom = extras.getString("flipboard_nav_from");
            sectionId = extras.getString("sid");
            articleUrl = extras.getString("article_url");
        }
    }

    public final void onInitialized() {
    }

    @Override public void onClick(View view) {
        // Shows the controller for 5000 ms, unless flipboardManager.isMoving() is true or the
        // activity is not resumed or is finishing.
        if (!flipboardManager.isMoving() && mediaController != null && resumed && !isFinishing()) {
            mediaController.show(5000);
        }
    }

    @Override public void onCompletion(MediaPlayer mp) {
        // Releases the audio focus requested in onStart, then sets position to duration so the
        // reported success rate is 100.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        position = duration;
        finishPlayback();
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        videoLog.error("Error playing video: %d, %d", what, extra);
        // Zeroes position so a playback error reports a 0 success rate.
        position = 0;
        finishPlayback();
        return false;
    }

    @Override public void onPrepared(MediaPlayer mp) {
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        duration = mp.getDuration();

        // The progress dialog with id 10 is removed only when both dimensions are positive;
        // otherwise onVideoSizeChanged removes it once a real size arrives.
        if (videoHeight > 0 && videoWidth > 0) {
            removeDialog(10);
        }

        mp.setOnVideoSizeChangedListener(this);
        mediaController.setEnabled(true);
        mp.setScreenOnWhilePlaying(true);

        // Looping is opt-in through the should_loop extra.
        if (getIntent().getExtras().getBoolean("should_loop")) {
            mp.setLooping(true);
        }
        if (videoView != null) {
            videoView.setVideoDimensions(videoWidth, videoHeight, getDisplayMode());
            // Each prepared playback restarts the usage clock and re-arms submitUsage, so
            // timeSpent is measured from this start.
            usageSubmitted = false;
            startTime = System.currentTimeMillis();
            videoView.start();
        }
    }

    @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoHeight = height;
        videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0) {
            removeDialog(10);
        }
        videoView.setVideoDimensions(width, height, getDisplayMode());
    }

    /**
     * Shared exit for completion and error: report usage first, then finish, which returns the
     * active time.
     */
    private void finishPlayback() {
        usageLog.debug("VideoActivity dismiss");
        submitUsage();
        finish();
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        // The local copy leaves the inherited field untouched. Example: a field of 10000 ms, a
        // resume 4000 ms ago and 6000 ms from a child player give 20000 ms in the result.
        long activeTime = this.activeTime;
        if (resumeTime > 0) {
            activeTime += (System.currentTimeMillis() - resumeTime);
        }
        activeTime += activeTimeBefore;
        result.putExtra("extra_result_active_time", activeTime);
        // Result code 3 carries the time under extra_result_active_time, the same key
        // onActivityResult reads from child activities.
        setResult(3, result);
        super.finish();
    }

    @Override public void onStart() {
        super.onStart();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            Uri uri = (Uri) extras.get("uri");
            String embedHtml = extras.getString("videoEmbedHTML");
            if (uri != null) {
                // The actual video address is the decoded url query parameter of the incoming uri;
                // the outer uri's own host selects the h264 branch below.
                Uri newUri = Uri.parse(Uri.decode(uri.getQueryParameter("url")));
                String host = uri.getHost();
                // onStart runs again whenever the activity becomes visible; comparing with the
                // stored uri keeps the player from being rebuilt for the same video.
                if (!newUri.equals(videoUri)) {
                    this.videoUri = newUri;
                    Uri videoPageuri = this.videoUri;
                    // Embed HTML is used unless the video host contains the excluded domain; such
                    // videos fall through to the branches below.
                    if (embedHtml != null && !videoPageuri.getHost().contains("youku.com")) {
                        try {
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            showDialog(10);
                            webView = new FLWebView(this);
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                            webView.setWebViewClient(new WClient());
                            webView.setWebChromeClient(new WChromeClient());
                            setContentView(R.layout.video_view);
                            container = (RelativeLayout) findViewById(R.id.container);
                            // Converts the pixel width to density-independent units (pixels / dpi
                            // * 160), then takes three quarters of that as the embed height.
                            // Example: 1080 px at 480 dpi gives 360, and 360 * 480 / 640 gives
                            // 270.
                            int y = (int) ((float) displayMetrics.widthPixels / displayMetrics.densityDpi * 160f);
                            y = (y * 480) / 640;
                            // Adds the WebView only while the activity is alive and the view has
                            // no parent, because adding a view that already has a parent throws.
                            if (active && webView.getParent() == null) {
                                container.addView(webView);
                            }
                            // The {width}px and {height}px placeholders in the embed markup become
                            // 100% and the computed height. The video uri serves as the base URL,
                            // so relative references in the markup resolve against it.
                            webView.loadDataWithBaseURL(videoPageuri.toString(), embedHtml.replace("{width}px", "100%").replace("{height}px", Integer.toString(y) + "px"), "text/html", "utf-8", null);
                            loaded = true;
                        } catch (Exception e) {
                            videoLog.error("%-E", e);
                        }
                    } else if ("h264".equals(host)) {
                        showDialog(10);
                        if (videoPageuri != null) {
                            String data = videoPageuri.toString();
                            // Playlists ending in .m3u8 go to whichever external app handles the
                            // intent, and this activity finishes without building a player.
                            if (data.endsWith(".m3u8")) {
                                // launch default player
                                Intent vid = new Intent(Intent.ACTION_VIEW);
                                vid.setDataAndType(videoPageuri, "video/mp4");
                                startActivity(vid);
                                finish();
                                return;
                            }
                        }
                        try {
                            setContentView(R.layout.video_view);
                            container = (RelativeLayout) findViewById(R.id.container);
                            // this is the color of the video surface when it is loading/buffering
                            container.setBackgroundColor(getResources().getColor(R.color.gray_background));
                            // The view starts at 48 by 80, centered vertically; setVideoDimensions
                            // resizes it once the real size and display mode are known.
                            RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(48, 80);
                            rLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            // Tapping the surface toggles the controller, but only while the
                            // activity is resumed and not finishing.
                            videoView = new FLVideoView(this, new FLVideoView.TouchEventCallback() {

                                @Override public void onTap() {
                                    if (resumed && !isFinishing()) {
                                        if (mediaController.isShowing()) {
                                            mediaController.hide();
                                        } else {
                                            mediaController.show(5000);
                                        }
                                    }
                                }
                            });
                            container.addView(videoView, rLayoutParams);
                            videoView.setZOrderOnTop(true);
                            videoView.setOnCompletionListener(this);
                            videoView.setOnErrorListener(this);
                            videoView.setOnPreparedListener(this);
                            videoView.setOnClickListener(this);
                            // Both show overloads check the same resumed state, and any throwable
                            // from the framework's show is logged as a warning instead of
                            // propagating.
                            mediaController = new MediaController(this) {
                                @Override public void show(int timeout) {
                                    if (resumed && !isFinishing()) {
                                        try {
                                            super.show(timeout);
                                        } catch (Throwable t) {
                                            Log.mainLog.warn("%-e", t);
                                        }
                                    }
                                }

                                @Override public void show() {
                                    if (resumed && !isFinishing()) {
                                        try {
                                            super.show();
                                        } catch (Throwable t) {
                                            Log.mainLog.warn("%-e", t);
                                        }
                                    }
                                }

                            };
                            mediaController.setAnchorView(videoView);
                            mediaController.setMediaPlayer(videoView);
                            videoView.setMediaController(mediaController);
                            // Setting the uri starts asynchronous preparation; playback only
                            // begins in onPrepared.
                            videoView.setVideoURI(videoPageuri);
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager != null) {
                                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                                    @Override
                                    public void onAudioFocusChange(int focusChange) {
                                    }
                                };
                                // Requests permanent focus on the music stream; the listener does
                                // nothing when focus changes.
                                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            }

                            loaded = true;
                        } catch (Exception e) {
                            videoLog.error("%-E", e);
                        }
                    } else if (videoPageuri.getHost().contains("youtube.com")) {
                        String videoID = null;
                        // The video id is the first v query parameter; a link without one ends the
                        // activity.
                        List<String> videoIDs = videoPageuri.getQueryParameters("v");
                        if (videoIDs != null && !videoIDs.isEmpty()) {
                            videoID = videoIDs.get(0);
                        }
                        if (videoID == null) {
                            finish();
                        } else {
                            try {
                                // Player type 1 opens the id through the vnd.youtube scheme and
                                // returns. If no app handles that scheme, the exception is printed
                                // and control breaks out to the generic viewer below. Type 2
                                // starts the in-app player for a result with request code 101, so
                                // its active time comes back through onActivityResult. Any other
                                // type goes straight to the generic viewer.
                                switch (YouTubeHelper.getPlayerType()) {
                                case 1:
                                    try {
                                        Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoID));
                                        startActivity(youtubeIntent);
                                        return;
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 2:
                                    Intent i = new Intent(this, YouTubePlayerActivity.class);
                                    i.putExtra("youtube_video_id", videoID);
                                    YouTubeHelper.log.debug("starting youtube player activity");
                                    startActivityForResult(i, 101);
                                    return;
                                }
                                // anything not handled by the above cases, launch an external viewer
                                Intent intent = new Intent(Intent.ACTION_VIEW, videoPageuri);
                                startActivity(intent);
                            } catch (Exception e) {
                                videoLog.error("%-E", e);
                            }
                        }
                    } else {
                        // Any other host goes to an external viewer; loaded stays false, so the
                        // next resume finishes this activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW, videoPageuri);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /** {@inheritDoc}. */
    @Override protected void onResume() {
        usageLog.debug("VideoActivity onResume");
        super.onResume();
        // After the first resume, an activity that built no player finishes; this closes it on
        // return from an external viewer or from the in-app YouTube player.
        if (!firstResume) {
            if (!loaded) {
                finish();
            }
        }
        // WebView pause and resume are forwarded only when FlipboardManager.webViewPauseSupported
        // is set.
        if (FlipboardManager.webViewPauseSupported) {
            if (webView != null) {
                webView.onResume();
            }
        }
        firstResume = false;
        // Replaces the force-not-fullscreen flag with fullscreen on every resume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Display mode for the video view: 3 for a square display, 1 for portrait, 2 for landscape.
     */
    private int getDisplayMode() {
        Display mDisplay = getWindowManager().getDefaultDisplay();
        int displayMode;
        // Reads the default display's current size, so the result follows rotation.
        if (mDisplay.getWidth() == mDisplay.getHeight()) {
            displayMode = 3;
        } else if (mDisplay.getWidth() < mDisplay.getHeight()) {
            displayMode = 1;
        } else {
            displayMode = 2;
        }
        return displayMode;
    }

    @Override protected Dialog onCreateDialog(int i, Bundle bundle) {
        Dialog dialog = null;
        switch (i) {
        // Builds the loading dialog. Cancelling it removes it, so the next showDialog(10) builds a
        // new one instead of reusing this one.
        case 10:
            FLProgressDialog loadingDialog = new FLProgressDialog(this, R.style.progressDialog);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10);
                }
            });
            dialog = loadingDialog;
            break;
        }
        return dialog;
    }

    /** {@inheritDoc}. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When this callback runs in place of a recreate, forces a new layout and redraw of the
        // root view and the WebView. It then reapplies the stored video size with the new display
        // mode.
        View view = getContentRootView();
        if (view != null) {
            view.requestLayout();
            view.invalidate();
        }
        if (webView != null) {
            webView.requestLayout();
            webView.invalidate();
        }

        if (videoView != null) {
            videoView.setVideoDimensions(videoWidth, videoHeight, getDisplayMode());
        }

    }

    /** {@inheritDoc}. */
    protected void onPause() {
        usageLog.debug("VideoActivity onPause");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        // Pausing, reading the position and submitting usage run on a background thread, so this
        // method does not wait for them. The task acts only if the video is still playing when it
        // runs.
        FlipboardManager.executeInBackground(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    position = videoView.getCurrentPosition();
                    submitUsage();
                }
            }
        });
        
        if (FlipboardManager.webViewPauseSupported) {
            if (webView != null) {
                webView.onPause();
            }
        }
        super.onPause();
    }

    @Override public void onBackPressed() {
        usageLog.debug("VideoActivity onPause");
        // Reports usage before the default back handling finishes the activity; the usageSubmitted
        // flag keeps a later onPause from reporting again.
        submitUsage();
        super.onBackPressed();
    }

    /** {@inheritDoc}. */
    public void onDestroy() {
        // Hides a visible controller before teardown.
        if (mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            }
        }
        if (webView != null) {
            webView.loadData("", "text/html", "utf-8");
        }

        // Compute duration spent in activity.
        long now = System.currentTimeMillis();
        // Seconds since onCreate, including paused time; the value is only logged.
        float vidviewdur = ((float) (now-createTime))/((float) 1000);
        usageLog.info("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", vidviewdur);
        usageLog.info("VideoActivity activeTime: %s seconds", activeTime/1000.0);
        double nowminusLastActivityTime = (double) (now-resumeTime)/1000.0;
        usageLog.info("VideoActivity: now-lastActivityTime (sec): %s ", nowminusLastActivityTime);

        // Passes the full time since creation, in milliseconds, to DetailActivity.logItemViewed,
        // under the same fromSection flag as onCreate.
        if (fromSection) DetailActivity.logItemViewed(feedItem, section, false, 1, 1, now-createTime, null);
        active = false;
        super.onDestroy();
    }
    
    /**
     * Sum of the extra_result_active_time values returned by child activities; finish adds it to
     * this activity's own active time.
     */
    private long activeTimeBefore;

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // Accumulates, so several child results add up; a result without the key adds 0.
                activeTimeBefore += extras.getLong("extra_result_active_time", 0);
            }
        }
    }

    class WClient extends WebViewClient {

        /**
         * Every navigation is loaded in this same WebView rather than handed to another app.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // consume all key events while the video is displayed
            return true;
        }

        @Override public void onLoadResource(WebView view, String url) {
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override public void onPageFinished(WebView view, String url) {
            // The loading dialog closes when the embed page finishes loading.
            removeDialog(10);
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Static, so it holds no reference to the activity. Its MediaPlayer callbacks do nothing, and
     * onError returns true to mark errors as handled.
     */
    static class WChromeClient extends FLWebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        @Override public void onCompletion(MediaPlayer mp) {
        }

        @Override public boolean onError(MediaPlayer mp, int what, int extra) {
            return true;
        }

        @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }

    }

    @Override public final String getCurrentScreenName() {
        return "item_video";
    }

    final void submitUsage() {
        // Time spent is the milliseconds since startTime, or 0 if playback never started; success
        // is the percentage of the duration reached.
        if (!usageSubmitted) {

            usageSubmitted = true;

            // Compute time actually spent.
            timeSpent = startTime > 0 ? System.currentTimeMillis() - startTime : 0;

            UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            eventLog.set(UsageEvent.CommonEventData.section_id, sectionId);
            eventLog.set(UsageEvent.CommonEventData.url, articleUrl);
            eventLog.set(UsageEvent.CommonEventData.nav_from, navFrom);
            // Integer percentage, truncated: a position of 30000 in a duration of 120000 gives 25.
            // A zero duration gives 0 instead of a division by zero.
            int successRate = (duration == 0) ? 0 : position * 100 / duration;
            eventLog.set(UsageEvent.CommonEventData.success, successRate);
            eventLog.set(UsageEvent.CommonEventData.time_spent, timeSpent);

            eventLog.submit();
        }
    }

}
