/*
 * Tunes Glide's image memory and wires its network loading into the app's HTTP stack. Glide calls
 * applyOptions while building its instance, which shrinks its default bitmap pool and memory cache
 * by a screen-sized allowance. It then calls registerComponents, which makes URL loads go through
 * an OkHttpUrlLoader factory built on the client from Load.getHttpClient(). The same call reserves
 * a view tag id for Glide.
 */
package flipboard.io;

import android.content.Context;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;

import flipboard.util.Load;

import java.io.InputStream;

public class FlipboardGlideModule implements GlideModule {
    @Override // com.bumptech.glide.module.GlideModule
    public final void applyOptions(Context context, GlideBuilder glideBuilder) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Bytes of two screen-sized 4-byte-per-pixel bitmaps, taken half from the pool and half from the cache
        int screenBytes = ((displayMetrics.heightPixels * width) * 4) * 2;
        MemorySizeCalculator memorySizeCalculator = new MemorySizeCalculator(context);
        // Worked example for a 1080x1920 screen: 1920*1080*4*2 = 16,588,800, so 8,294,400 bytes
        // come off the pool size and the same amount comes off the cache size.
        int bitmapPoolSize = memorySizeCalculator.getBitmapPoolSize() - (screenBytes / 2);
        int memoryCacheSize = memorySizeCalculator.getMemoryCacheSize() - (screenBytes / 2);
        // Math.max clamps at zero when the calculator's default is smaller than the allowance, so
        // neither LRU gets a negative size.
        glideBuilder.setBitmapPool(new LruBitmapPool(Math.max(0, bitmapPoolSize)));
        glideBuilder.setMemoryCache(new LruResourceCache(Math.max(0, memoryCacheSize)));
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Every GlideUrl-to-InputStream load now uses this factory, so image requests share that
        // client's settings.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(Load.getHttpClient()));
        // Glide keeps its request on a view under this dedicated id rather than the default view
        // tag, so the app's own setTag calls on image views don't clash with it.
        ViewTarget.setTagId(flipboard.app.R.id.glide_tag);
    }
}
