/*
 * Plays a local video file through a TextureView inside a black frame, scales the picture to fit
 * or crop, and pauses and snapshots it around page flips. A MediaPlayer is built in prepareVideo
 * only once both a Surface and an existing file are present, so setVideoFile and the surface
 * listener each try it and whichever comes last succeeds. Player callbacks move the integer
 * playbackState and post a matching Message on stateBus, and play() only acts from a prepared,
 * playing, paused or finished state. Flip notifications and onVisibilityChanged decide when
 * playback starts, loops or pauses, and onDraw paints a still frame while a flip is in progress.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import flipboard.app.R;
import flipboard.app.flipping.FLViewIntf;
import flipboard.app.flipping.FlipUtil;
import flipboard.app.flipping.FlippingBitmap;
import flipboard.app.flipping.FlippingContainer;
import flipboard.app.flipping.ViewScreenshotCreator;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.RxBus;
import flipboard.util.Callback;
import flipboard.util.FlipboardUtil;

import io.sweers.barber.Barber;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.internal.operators.OperatorOnBackpressureBuffer;

/**
 * FLFlippableVideoView is a FrameLayout that shows a video rendered in a TextureView,
 * with resizing logic to fit the video to the incoming bounds.
 */
public class FLFlippableVideoView extends FrameLayout implements FLViewIntf, Observer {

    /**
     * Set by onNotify from a flipStarted message until the next other message; onDraw paints the
     * frame snapshot only while it is true.
     */
    private boolean flipStarted;

    /**
     * Event types posted on stateBus; they mirror the private STATE_ constants but are a separate,
     * public vocabulary for subscribers.
     */
    public enum Message {
        Preparing,
        Prepared,
        Playing,
        Paused,
        Stopped,
        Completed,
        Error
    }

    /**
     * Carries one Message, and getType exposes that message as the event's type for RxBus.
     */
    public static class VideoStateEvent implements RxBus.Event<Message> {
        public Message message;

        @Override public final Message getType() { return message; }

        public VideoStateEvent(Message message) {
            this.message = message;
        }
    }

    /**
     * Each state change below is posted here; outside code reads it through
     * getVideoStateObservable.
     */
    RxBus<VideoStateEvent, Message> stateBus = new RxBus<>();

    boolean cropToFit = false;
    boolean playWhenReady = false;
    boolean looping = false;
    boolean muted = false;

    Surface surface = null;
    private Matrix transformMatrix = new Matrix();
    MediaPlayer mediaPlayer = null;
    /**
     * Zero means no session yet; the first player's session id is kept and given to each later
     * player, so successive players share one audio session.
     */
    private int audioSessionId = 0;
    /**
     * Counts the restarts done by completionListener while looping; nothing in this class resets
     * it.
     */
    public int loopCount = 0;
    private Rect visibleRect = new Rect();
    private Paint paint = new Paint();

    /**
     * flipActive and flipPosition are copied from onVisibilityChanged; active with position 0 is
     * treated as the page being shown.
     */
    boolean flipActive;
    int flipPosition;
    /**
     * Holds one of the PLAYER_ERROR or STATE_ constants declared further down.
     */
    int playbackState;
    /**
     * Video width divided by height; 0 until the player reports a size.
     */
    private float videoAspectRatio;

    private File videoFile;

    private TextureView textureView;

    public FLFlippableVideoView(Context context) {
        this(context, null, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Barber.style applies the FLFlippableVideoView styleable attributes to this view before
        // the rest of setup.
        Barber.style(this, attrs, R.styleable.FLFlippableVideoView, defStyle);

        this.setBackgroundColor(0xFF000000);

        // start in the idle state
        playbackState = STATE_IDLE;
        videoAspectRatio = 0.0f;
        // The TextureView fills the frame; its listener is what creates the Surface the player
        // draws into.
        textureView = new TextureView(getContext());
        textureView.setOpaque(false);
        textureView.setSurfaceTextureListener(surfaceListener);
        this.addView(textureView);
    }

    public Observable<VideoStateEvent> getVideoStateObservable() {
        // The backpressure buffer queues events for subscribers that consume more slowly than
        // events are posted.
        return stateBus.subject.lift(OperatorOnBackpressureBuffer.instance());
    }

    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Wraps the new SurfaceTexture so MediaPlayer can render into it, then tries to
            // prepare in case a file was set earlier.
            FLFlippableVideoView.this.surface = new Surface(surface);
            prepareVideo();
        }

        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The player goes with the surface because it has nowhere left to draw; returning true
            // lets the TextureView release the SurfaceTexture itself.
            FLFlippableVideoView.this.surface = null;
            releasePlayer();
            return true;
        }

        @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    final void prepareVideo() {
        // Does nothing until a surface exists and the file is on disk; otherwise a fresh player is
        // built, prepared asynchronously, and preparedListener carries on from there.
        if (surface == null || videoFile == null || !videoFile.exists()) {
            return;
        }

        // Free up whatever we were playing before
        releasePlayer();

        try {
            mediaPlayer = new MediaPlayer();
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }

            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            // Surface and data source must be set before prepareAsync; the state becomes PREPARING
            // only after prepareAsync has been issued.
            mediaPlayer.setSurface(surface);
            mediaPlayer.setDataSource(videoFile.getPath());
            mediaPlayer.prepareAsync();
            playbackState = STATE_PREPARING;

            stateBus.post(new VideoStateEvent(Message.Preparing));
        } catch (IOException e) {
            // An IOException from setDataSource marks the error state, so isPlayable rejects this
            // player.
            playbackState = PLAYER_ERROR;
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Reads the video size and applies the transform, then starts playback only on the
            // shown page with playWhenReady set; otherwise a later onVisibilityChanged call starts
            // it.
            playbackState = STATE_PREPARED;
            setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            updateTransform();
            stateBus.post(new VideoStateEvent(Message.Prepared));
            if (flipPosition == 0 && playWhenReady) {
                play();
            }
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            setVideoSize(width, height);
            updateTransform();
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mp) {
            // Loops only while this page is active at position 0 and looping is set; calling start
            // after completion replays from the beginning. Otherwise the state becomes FINISHED,
            // which isPlayable still accepts, so play() can restart it.
            if (flipActive && flipPosition == 0 && looping) {
                loopCount++;
                mediaPlayer.start();
            } else {
                playbackState = STATE_FINISHED;
                stateBus.post(new VideoStateEvent(Message.Completed));
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer mp, int what, int extra) {
            playbackState = PLAYER_ERROR;
            stateBus.post(new VideoStateEvent(Message.Error));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    /**
     * isPlayable accepts only PREPARED, PLAYING, PAUSED and FINISHED among these.
     */
    private static final int PLAYER_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_FINISHED = 6;

    private boolean isPlayable() {
        return mediaPlayer != null &&
                playbackState != PLAYER_ERROR &&
                playbackState != STATE_IDLE && playbackState != STATE_PREPARING && playbackState != STATE_STOPPED;
    }

    public void setVideoFile(File file) {
        // prepareVideo releases any current player before building one for the new file; if the
        // surface isn't ready yet, nothing starts until it is.
        videoFile = file;
        prepareVideo();
    }

    public void setCropToFit(boolean crop) {
        // Takes effect at the next updateTransform or onDraw; the transform is not reapplied here.
        cropToFit = crop;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * TextureView stretches the video to fill the view, so the matrix rescales about the center to
     * restore the aspect ratio. For a 1920x1080 video in a 1000x1000 view the ratio is 1.78:
     * fitting scales x by min(1.78, 1) = 1 and y by min(0.56, 1) = 0.56, giving a 1000x562
     * letterbox, while cropping scales x by 1.78 and y by 1, so the sides run past the view.
     */
    final synchronized void updateTransform() {
        transformMatrix.reset();
        float videoHeightRelativeToView = (videoAspectRatio * getHeight() / getWidth());
        if (cropToFit) {
            transformMatrix.setScale(Math.max(videoHeightRelativeToView, 1f), Math.max(1f / videoHeightRelativeToView, 1f), textureView.getWidth() / 2, textureView.getHeight() / 2);
        } else {
            transformMatrix.setScale(Math.min(videoHeightRelativeToView, 1f), Math.min(1f / videoHeightRelativeToView, 1f), textureView.getWidth() / 2, textureView.getHeight() / 2);
        }
        textureView.setTransform(transformMatrix);
    }

    final synchronized void setVideoSize(int width, int height) {
        // Stored as a float ratio; synchronized together with updateTransform, which reads it.
        videoAspectRatio = (float) width / height;
    }

    final void releasePlayer() {
        if (mediaPlayer != null) {
            // reset before release; the state returns to IDLE so isPlayable stays false until a
            // new player is prepared.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playbackState = STATE_IDLE;
        }
    }

    public final void play() {
        if (isPlayable()) {
            // Mute is applied by setting both channel volumes to zero before each start.
            if (muted) { mediaPlayer.setVolume(0, 0); }
            // Reapplied because the view size may have changed since the video was prepared.
            updateTransform();
            mediaPlayer.start();
            playbackState = STATE_PLAYING;
            stateBus.post(new VideoStateEvent(Message.Playing));
        }
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for flip notifications delivered to onNotify and marks the nearest
        // FlippingContainer ancestor as holding a video view.
        FlipUtil.addObserver(this);
        FlipboardUtil.findAncestorOfType(this, FlippingContainer.class, new Callback<FlippingContainer>() {
            @Override public void call(FlippingContainer arg) {
                arg.hasVideoView = true;
            }
        });
    }

    @Override public void setForeground(Drawable drawable) {
        super.setForeground(drawable);
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops flip notifications once detached.
        FlipUtil.removeObserver(this);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs only during a flip, with a playable player and a free pooled bitmap from
        // ViewScreenshotCreator; otherwise nothing extra is drawn over the children.
        if (isPlayable() && flipStarted && ViewScreenshotCreator.create(getContext(), 0).hasFreeBitmap()) {
            // Get a view screenshot of the TextureView (using getBitmap()) instead of the whole View.
            FlippingBitmap bitmap = ViewScreenshotCreator.create(getContext(), 0).obtainBitmap();

            // First clear out any previous frame
            Bitmap b = bitmap.bitmap;
            b.eraseColor(0xFF000000);
            // getBitmap copies the TextureView's current frame into the pooled bitmap.
            textureView.getBitmap(b);

            // Destination rectangle, in the TextureView's own coordinates.
            textureView.getLocalVisibleRect(visibleRect);
            // Scale the canvas to match the TextureView's scaling logic
            int saveCount = canvas.save();
            // Same scale math as updateTransform, so the still frame lines up with the live
            // picture.
            float videoHeightRelativeToView = (videoAspectRatio * getHeight() / getWidth());
            if (cropToFit) {
                canvas.scale(Math.max(videoHeightRelativeToView, 1f), Math.max(1f / videoHeightRelativeToView, 1f), textureView.getWidth() / 2, textureView.getHeight() / 2);
            } else {
                canvas.scale(Math.min(videoHeightRelativeToView, 1f), Math.min(1f / videoHeightRelativeToView, 1f), textureView.getWidth() / 2, textureView.getHeight() / 2);
            }
            canvas.drawBitmap(b, null, visibleRect, paint);
            // Restores the canvas and returns the bitmap to ViewScreenshotCreator once it has been
            // drawn.
            canvas.restoreToCount(saveCount);
            ViewScreenshotCreator.releaseBitmap(bitmap);
        }
    }

    @Override public boolean isOpaque() { return false; }

    @Override public final void onVisibilityChanged(boolean active, int position) {
        // Position and activity are recorded first; reaching position 0 with playWhenReady calls
        // play, which does nothing until the player is prepared.
        flipPosition = position;
        flipActive = active;

        if (flipPosition == 0 && playWhenReady) {
            play();
        }
    }

    @Override
    public final void onNotify(Object sender, Object msg, Object args) {
        // msg must be a FlipUtil.FlippingMessages; any other type throws ClassCastException from
        // the cast.
        if ((FlipUtil.FlippingMessages) msg == FlipUtil.FlippingMessages.flipStarted) {
            // Pause playback when a flip starts on the active page
            if (flipActive && flipPosition == 0 && isPlayable() && mediaPlayer.isPlaying()) {
                // Playback paused here stays paused until play() is called again, for example from
                // onVisibilityChanged.
                mediaPlayer.pause();
                playbackState = STATE_PAUSED;
                stateBus.post(new VideoStateEvent(Message.Paused));
            }
            flipStarted = true;
        } else {
            // Any other flip message ends the snapshot drawing in onDraw.
            flipStarted = false;
        }
    }
}
