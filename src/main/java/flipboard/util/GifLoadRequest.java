package flipboard.util;

import com.bumptech.glide.request.Request;

/**
 * Only cancellation is supported: c() and a() both set the flag that h() reports. Every other
 * method throws.
 */
public class GifLoadRequest implements Request {
    private boolean cancelled;

    /**
     * The constructor is package-private, so only code in flipboard.util creates these.
     */
    GifLoadRequest() {
    }

    @Override
    public final void c() {
        this.cancelled = true;
    }

    @Override
    public final void a() {
        this.cancelled = true;
    }

    @Override
    public final boolean h() {
        return this.cancelled;
    }

    @Override
    public final void b() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final void d() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final boolean e() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final boolean f() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final boolean g() {
        throw new RuntimeException("Not implemented");
    }
}
