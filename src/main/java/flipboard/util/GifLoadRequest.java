/*
 * A Glide Request object that only carries a cancel flag, so code expecting a Request can later
 * ask whether clear or pause was called. The constructor is package-private, so only classes in
 * flipboard.util can create one.
 */
package flipboard.util;

import com.bumptech.glide.request.Request;

/**
 * Only cancellation is supported: clear() and pause() both set the flag that isCancelled() reports. Every other
 * method throws.
 */
public class GifLoadRequest implements Request {
    /**
     * Starts false, and no method sets it back, so a request stays cancelled once cleared or
     * paused.
     */
    private boolean cancelled;

    GifLoadRequest() {
    }

    @Override
    public final void clear() {
        this.cancelled = true;
    }

    @Override
    public final void pause() {
        this.cancelled = true;
    }

    @Override
    public final boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public final void begin() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final void recycle() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final boolean isPaused() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final boolean isRunning() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final boolean isComplete() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final boolean isResourceSet() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final boolean isFailed() {
        throw new RuntimeException("Not implemented");
    }
}
