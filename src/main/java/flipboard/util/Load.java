/*
 * Loads remote images into Android image views through Glide and wraps each load in an RxJava
 * Observable that emits the target view when it finishes. A Loader gathers display options through
 * fluent setters, and load() copies them into a CompleteLoader bound to one Image or URL; that
 * object's into, observeInto, getBitmap, getBytes and getFile methods start the actual work.
 * Animated GIFs take a separate path: they are downloaded with a shared OkHttp client, decoded
 * into Movie objects held weakly in movieCache, and a download already in flight is shared per URL
 * through observableCache. The client's disk cache is created by a background task, and callers
 * that need it wait on lock until that task finishes.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import flipboard.activities.FLPreferenceFragment;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.FLMediaView;
import flipboard.gui.MovieDrawable;
import flipboard.io.NetworkManager;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.LifecycleActivity;
import flipboard.toolbox.rx.ObserverAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class Load {
    /**
     * Decoded GIF movies keyed by the largest available URL. The weak references let a Movie be
     * collected once no drawable holds it, so every hit must check ref.get() for null. All access
     * synchronizes on this map itself.
     */
    static final ArrayMap<String, WeakReference<Movie>> movieCache = new ArrayMap<>(16);
    /**
     * Shared GIF download observables keyed by the largest URL, for downloads that are still
     * running. Accessed only while holding movieCache's monitor; an entry is removed when its
     * shared upstream is unsubscribed.
     */
    static final Map<String, Observable<? extends Drawable>> observableCache = new ArrayMap<>();
    /**
     * Monitor for cache and httpClient. evictCache and getCacheSizes wait on it until the
     * background setup in getHttpClient assigns cache and calls notifyAll.
     */
    static final Object lock = new Object();

    /**
     * Null until the background task started by the first getHttpClient call creates it.
     */
    static Cache cache;
    static File cacheDir;
    static OkHttpClient httpClient;
    /**
     * Read from settings by the same background task, so it stays false until that task has run;
     * until then GIFs take the static Glide path.
     */
    static boolean animateGifs;
    static Log gifLog = Log.forName("gif_loading");

    public static Loader newLoader(Context context) {
        return new Loader(context);
    }

    /**
     * Clears only Glide's in-memory cache; the OkHttp disk cache is left alone.
     */
    public static void clearGlideCache() {
        Glide.get(FlipboardApplication.instance).clearMemory();
    }

    /**
     * Blocks the caller until the disk cache exists, so getHttpClient must already have started
     * its setup task or this wait never returns. IO and interrupt failures are only printed.
     */
    public static void evictCache() {
        try {
            synchronized (lock) {
                // Looping rather than waiting once re-checks the condition after spurious wakeups.
                while (cache == null) {
                    lock.wait();
                }
                cache.evictAll();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns formatted (used, total) strings, where total is the cache directory's size plus the
     * free bytes on its volume. For example, 40 MiB used with 2 GiB free reports 40 MiB and about
     * 2.04 GiB. Returns null when interrupted or when no cache directory was chosen, and it blocks
     * like evictCache until the cache exists.
     */
    public static Pair<String, String> getCacheSizes() {
        try {
            synchronized (lock) {
                while (cache == null) {
                    lock.wait();
                }
                if (cacheDir != null) {
                    long usedSize = JavaUtil.getDirectorySize(cacheDir);
                    String used = JavaUtil.formatByteSize(usedSize);

                    // If the free-space query fails, freeSize stays 0 and total equals used.
                    long freeSize = 0;
                    try {
                        freeSize = AndroidUtil.getAvailableBytes(cacheDir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String total = JavaUtil.formatByteSize(usedSize + freeSize);
                    return new Pair<>(used, total);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lazily builds the image client from NetworkManager's client. The disk cache is attached by a
     * background task, so the client returned by the first call may have no cache yet. Both the
     * task and the build below hold lock, so the order between them does not matter: if the task
     * runs first, clientBuilder already carries the cache when it is built; if the build happens
     * first, the task rebuilds httpClient with the cache.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            final OkHttpClient.Builder clientBuilder = NetworkManager.instance.client.newBuilder();
            // Preference reads and storage checks run off the calling thread; this task must end
            // with notifyAll or the waiters above never wake.
            FlipboardManager.executeInBackground(new Runnable() {
                public final void run() {
                    final Context context = FlipboardApplication.instance;

                    // First we determine which is preferred, external or internal
                    SharedPreferences sharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
                    // Defaults to external storage when the user never chose.
                    final String cacheLocationPreference = sharedPreferences.getString("cache_location", "external");
                    try {
                        // A NullPointerException here is only reported at INFO level; cacheDir
                        // then stays null and the fallback below applies.
                        cacheDir = getCacheDir(context, cacheLocationPreference);
                    } catch (NullPointerException e) {
                        FlipboardUtil.reportError(e, FlipboardUtil.ErrorSeverity.INFO, null);
                    }
                    // A null result means external storage is not mounted or not readable, or the
                    // preference holds an unknown value. The code then falls back to internal
                    // storage and deletes the external directory.
                    if (cacheDir == null) {
                        cacheDir = getCacheDir(context, "internal"); // That didn't work out, so using the other one
                        JavaUtil.deleteRecursively(getCacheDir(context, "external"));
                    } else {
                        // Deletes the location that was not chosen, so image data is kept in only
                        // one of the two directories.
                        JavaUtil.deleteRecursively(getCacheDir(context, "internal".equals(cacheLocationPreference) ? "external" : "internal"));
                    }

                    // And here's the rest of the configuration
                    String cacheSizeString = FlipboardManager.sharedInstance.settingsPrefs.getString("cache_size", "128MB");
                    // Drops the last two characters (the unit) and parses the rest; "128MB"
                    // becomes 128. A value without a numeric prefix throws NumberFormatException
                    // inside this task.
                    long cacheInMiB = Long.valueOf(cacheSizeString.substring(0, cacheSizeString.length() - 2));
                    // Enforces a 32 MiB minimum: "16MB" gives 32 × 1024 KiB, and "128MB" gives
                    // 131072 KiB, which is 134217728 bytes on the next line.
                    long cacheInKiB = Math.max(32, cacheInMiB) * 1024;
                    long cacheInBytes = cacheInKiB * 1024;
                    // When the user never set the option, the default comes from the
                    // low-memory-device flag.
                    animateGifs = FlipboardManager.sharedInstance.settingsPrefs.getBoolean("animate_gifs", FLPreferenceFragment.lowMemoryDevice);

                    synchronized (lock) {
                        cache = new Cache(cacheDir, cacheInBytes);
                        clientBuilder.cache(cache);
                        if (httpClient != null) {
                            // Only reached if the outer method already built the client without a
                            // cache; the client is rebuilt so later callers get the cached one.
                            httpClient = httpClient.newBuilder().cache(cache).build();
                        }
                        lock.notifyAll();
                    }
                }
            });
            // interceptors().add and addInterceptor append to the same application-interceptor
            // list, so UseCacheInterceptor runs before the CDN rewrite below.
            clientBuilder.interceptors().add(new UseCacheInterceptor());
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public final Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // Application interceptors run before OkHttp's cache, so the rewritten URL is
                    // the one used for network requests and cache keys.
                    String newUrl = FlipboardUtil.rewriteCdnUrl(request.url().toString(), true);
                    request = request.newBuilder()
                            .url(newUrl)
                            .build();
                    return chain.proceed(request);
                }
            });
            synchronized (lock) {
                httpClient = clientBuilder.build();
            }
        }
        return httpClient;
    }

    /**
     * Returns the external app files directory only if it exists and is readable, and the
     * app-private internal directory for "internal". It returns null for unreadable external
     * storage and for any other location name.
     */
    static File getCacheDir(Context context, String location) {
        if (location.equals("external")) {
            File externalFileDir = context.getExternalFilesDir("image-download-cache");
            if (externalFileDir != null && externalFileDir.canRead()) {
                return externalFileDir;
            }
        } else if (location.equals("internal")) {
            return context.getDir("image-download-cache", 0);
        }
        return null;
    }

    public static void clearView(View view) {
        Glide.clear(view);
    }

    /**
     * Forwards the Android trim level to Glide's memory caches; any exception is printed and
     * ignored.
     */
    public static void trimMemory(int level) {
        try {
            Glide.get(FlipboardApplication.instance).trimMemory(level);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runnable posted to the main thread by the GIF download's read loop. It carries the latest
     * progress fraction; loadGif nulls its references once the request has been superseded, so
     * later posts do nothing.
     */
    static class ProgressUpdater implements Runnable {

        public ProgressUpdater(FLMediaView mediaView, ImageView imageView, com.bumptech.glide.request.Request request) {
            this.mediaView = mediaView;
            this.imageView = imageView;
            this.request = request;
        }

        float progress;
        FLMediaView mediaView;
        ImageView imageView;
        com.bumptech.glide.request.Request request;

        @Override
        public void run() {
            // After the references are dropped, run has nothing to update.
            if (mediaView != null) {
                mediaView.setDownloadProgress(progress);
            }
        }
    }

    /**
     * Used by into() for fire-and-forget loads: results are ignored and errors are only printed.
     */
    static class LoggingSubscriber extends ObserverAdapter<View> {
        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutable option holder. load() snapshots the options into a CompleteLoader, so changing this
     * Loader afterwards does not affect loaders already created. mediaView is not part of that
     * snapshot.
     */
    public static class Loader {
        final Context context;

        public Loader(Context context) {
            this.context = context;
        }

        /**
         * The CompleteLoader copies the current options at this moment.
         */
        public final CompleteLoader load(Image image) {
            return new CompleteLoader(this, image);
        }

        public final CompleteLoader load(String url) {
            return new CompleteLoader(this, url);
        }

        /**
         * Zero means no resource placeholder; callers check placeholderRes > 0, and
         * placeholderDrawable wins when both are set.
         */
        int placeholderRes;
        Drawable placeholderDrawable;
        boolean useCrossFade = true;
        /**
         * Only getBitmap reads this flag; view loads use useCrossFade instead.
         */
        boolean skipAnimation;
        ScaleType scaleType;
        boolean circleCrop;
        boolean skipGifAnimation;
        /**
         * Disables on-demand network handling in buildObservable, so a load that is not cached
         * locally can still proceed.
         */
        boolean networkDisabled;
        boolean decodeArgb;
        /**
         * Set by intoMediaView or observeInto; it drives size metadata, priority, progress and
         * on-demand handling.
         */
        FLMediaView mediaView;

        public Loader disableCrossFade() {
            useCrossFade = false;
            return this;
        }

        public Loader placeholder(int placeholderRes) {
            this.placeholderRes = placeholderRes;
            return this;
        }

        public Loader placeholder(Drawable placeholderDrawable) {
            this.placeholderDrawable = placeholderDrawable;
            return this;
        }

        public Loader dontAnimate() {
            skipAnimation = true;
            return this;
        }

        public Loader centerCrop() {
            scaleType = ScaleType.CENTER_CROP;
            return this;
        }

        public Loader fitCenter() {
            scaleType = ScaleType.FIT_CENTER;
            return this;
        }

        public Loader roundCorners() {
            circleCrop = true;
            return this;
        }

        public Loader noGifAnimation() {
            skipGifAnimation = true;
            return this;
        }

        public Loader localOnly() {
            networkDisabled = true;
            return this;
        }

        /**
         * Only getBitmap honors this flag, by requesting ARGB_8888 decoding.
         */
        public Loader highQuality() {
            decodeArgb = true;
            return this;
        }
    }

    public static class CompleteLoader extends Loader {
        Image image;
        String url;

        CompleteLoader(Loader detailLoader, Image image) {
            super(detailLoader.context);
            this.image = image;
            copyFrom(detailLoader);
        }

        CompleteLoader(Loader detailLoader, String url) {
            super(detailLoader.context);
            this.url = url;
            copyFrom(detailLoader);
        }

        /**
         * Copies every option except mediaView and sizeUnknown, which are set per target view.
         */
        private void copyFrom(Loader detailLoader) {
            useCrossFade = detailLoader.useCrossFade;
            placeholderDrawable = detailLoader.placeholderDrawable;
            placeholderRes = detailLoader.placeholderRes;
            skipAnimation = detailLoader.skipAnimation;
            scaleType = detailLoader.scaleType;
            circleCrop = detailLoader.circleCrop;
            skipGifAnimation = detailLoader.skipGifAnimation;
            networkDisabled = detailLoader.networkDisabled;
            decodeArgb = detailLoader.decodeArgb;
        }

        /**
         * For an Image, picks the URL that best fits the screen size; otherwise returns the raw
         * url, which may be null.
         */
        final String getUrl() {
            return image != null ? image.getBestFitUrl(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight()) : url;
        }

        /**
         * The GIF path and isGif use the largest variant rather than the screen-fitted one.
         */
        private String getLargestUrl() {
            return image != null ? image.getLargestAvailableUrl() : url;
        }

        @Override
        public final Loader disableCrossFade() {
            super.disableCrossFade();
            return this;
        }

        public final CompleteLoader withoutCrossFade() {
            super.disableCrossFade();
            return this;
        }

        @Override
        public final Loader placeholder(int placeholderRes) {
            super.placeholder(placeholderRes);
            return this;
        }

        public final CompleteLoader setPlaceholderRes(int placeholderRes) {
            super.placeholder(placeholderRes);
            return this;
        }

        @Override
        public final Loader placeholder(Drawable placeholderDrawable) {
            super.placeholder(placeholderDrawable);
            return this;
        }

        public final CompleteLoader setPlaceholder(Drawable placeholderDrawable) {
            super.placeholder(placeholderDrawable);
            return this;
        }

        @Override
        public final Loader dontAnimate() {
            super.dontAnimate();
            return this;
        }

        public final CompleteLoader withoutAnimation() {
            super.dontAnimate();
            return this;
        }


        @Override
        public final Loader centerCrop() {
            super.centerCrop();
            return this;
        }

        public final CompleteLoader withCenterCrop() {
            super.centerCrop();
            return this;
        }

        @Override
        public final Loader fitCenter() {
            super.fitCenter();
            return this;
        }

        public final CompleteLoader withFitCenter() {
            super.fitCenter();
            return this;
        }

        @Override
        public final Loader roundCorners() {
            super.roundCorners();
            return this;
        }

        public final CompleteLoader withRoundedCorners() {
            super.roundCorners();
            return this;
        }

        @Override
        public final Loader noGifAnimation() {
            super.noGifAnimation();
            return this;
        }

        @Override
        public final Loader localOnly() {
            super.localOnly();
            return this;
        }

        @Override
        public final Loader highQuality() {
            super.highQuality();
            return this;
        }

        /**
         * mediaView must be set before the observable is built, because buildObservable reads it
         * immediately.
         */
        public final void intoMediaView(FLMediaView mediaView) {
            this.mediaView = mediaView;
            into(mediaView.getRegularImageView());
        }

        /**
         * Loading starts only when the caller subscribes, except for the empty-URL case, which
         * clears the view and shows the placeholder while building.
         */
        public final Observable<View> observeInto(FLMediaView mediaView) {
            this.mediaView = mediaView;
            return buildObservable(mediaView.getRegularImageView());
        }

        /**
         * True when the Image reports a non-positive original width or height; loadImageUrl then
         * caps decoding at 1024×1024.
         */
        boolean sizeUnknown;

        public final CompleteLoader withLocalOnly() {
            super.localOnly();
            return this;
        }

        public final void into(final ImageView view) {
            buildObservable(view).subscribe(new LoggingSubscriber());
        }

        /**
         * Chooses one of three paths: with no URL, show the placeholder and emit the view; in
         * on-demand network mode with a media view, load only if the image is already cached
         * locally; otherwise go straight to observeImage.
         */
        private Observable<View> buildObservable(final ImageView view) {
            // Set width and height metadata if available
            if (image != null && mediaView != null) {
                mediaView.setMediaSize(image.getOriginal_width(), image.getOriginal_height());
                if (image.getOriginal_width() <= 0 || image.getOriginal_height() <= 0) {
                    sizeUnknown = true;
                }
            }

            // Runs at build time, not on subscription, so the view changes even if nobody
            // subscribes.
            if (TextUtils.isEmpty(getUrl())) {
                Glide.clear(view);
                showPlaceholder(view);
                return Observable.just(view);
            } else if (mediaView != null && !networkDisabled && NetworkManager.instance.isOnDemand()) {
                return Observable.just(getUrl())
                        .subscribeOn(Schedulers.io())
                        .map(new Func1<String, Pair<byte[], MediaType>>() {
                            @Override
                            public Pair<byte[], MediaType> call(String url) {
                                // Runs on the io scheduler and reads the static httpClient field
                                // directly rather than calling getHttpClient.
                                return Download.fetchCachedSync(url, httpClient);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Func1<Pair<byte[], MediaType>, Observable<View>>() {
                            @Override
                            public Observable<View> call(Pair<byte[], MediaType> pair) {
                                if (pair == null) {
                                    // Couldn't find it locally
                                    showPlaceholder(view);
                                    mediaView.setOnDemandImageUrl(CompleteLoader.this);
                                    return Observable.empty();
                                } else {
                                    return observeImage(view);
                                }
                            }
                        });
            } else {
                return observeImage(view);
            }
        }

        /**
         * Checks isGif on the computation scheduler, then switches to the main thread to start
         * either the GIF path or Glide. Any GIF error falls back to the static Glide load.
         * loadImageUrl(view) is evaluated as soon as the GIF branch is chosen, so its setup, which
         * completes the previous subscriber stored on the view, runs even when the GIF succeeds.
         */
        final Observable<View> observeImage(final ImageView view) {
            return Observable.just(view)
                    .subscribeOn(Schedulers.computation())
                    .map(new Func1<Object, Boolean>() {
                        @Override
                        public Boolean call(Object o) {
                            // All three must hold: the global setting, this loader's flag and a
                            // .gif URL.
                            return animateGifs && !skipGifAnimation && isGif();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<Boolean, Observable<View>>() {
                        @Override
                        public Observable<View> call(Boolean gif) {
                            if (gif) {
                                return loadGif(view)
                                        .compose(BindTransformer.bindView(view))
                                        .onErrorResumeNext(loadImageUrl(view));
                            } else {
                                return loadImageUrl(view);
                            }
                        }
                    });
        }

        /**
         * Order of preference: drawable first, then a positive resource id, and otherwise the
         * image is cleared.
         */
        final void showPlaceholder(ImageView view) {
            if (placeholderDrawable != null) {
                view.setImageDrawable(placeholderDrawable);
            } else if (placeholderRes > 0) {
                view.setImageResource(placeholderRes);
            } else {
                view.setImageDrawable(null);
            }
        }

        /**
         * Builds a Glide load as an Observable whose subscriber is stored on the view. This lets a
         * newer load on the same view end the older one, and an unsubscribe clear the tag only if
         * it still belongs to this load. It returns an error observable when neither a valid Image
         * nor a url is present.
         */
        final Observable<View> loadImageUrl(final ImageView view) {
            if ((image != null && image.hasValidUrl()) || url != null) {
                final String imageUrl = getUrl();

                // Check if this view was previously used and had a load attempt in progress.
                // If so, immediately complete the previous load.
                Subscriber previous = (Subscriber) view.getTag(R.id.tag_load_previous_subscriber);
                // Completing the earlier subscriber ends that stream normally before this view is
                // reused for a new load.
                if (previous != null) {
                    previous.onCompleted();
                }

                // A one-element array lets OnSubscribe record the subscriber so the unsubscribe
                // action below can compare it against the view tag.
                final Subscriber[] subscribers = new Subscriber[1];
                final ImageView finalView = view;

                // Each subscription starts a new Glide request, so subscribing twice loads twice.
                Observable<View> observable = Observable.create(new Observable.OnSubscribe<View>() {
                    public void call(final Subscriber<? super View> subscriber) {

                        // Drop the Glide target previously associated with this view.
                        Glide.clear(view);

                        // Remember the subscriber so we can check if our cancellation comes from this subscriber
                        subscribers[0] = subscriber;

                        DrawableRequestBuilder loadRequestBuilder = Glide
                                .with(context)
                                .load(imageUrl)
                                .listener(new RequestListener() {
                                    @Override
                                    public final boolean onException(Exception exception, Object o, Target target, boolean isFirstResource) {
                                        // Glide passes the load model here, which is the URL
                                        // string given to load().
                                        String failedUrl = (String) o;
                                        if (exception != null) {
                                            exception.printStackTrace();
                                        } else {
                                            exception = new IllegalArgumentException("Error loading url");
                                        }

                                        Log.mainLog.info("Failed to load url: %s", failedUrl);
                                        boolean retried = false;
                                        if (image != null) {
                                            String fallbackUrl = null;
                                            // Retry order: if the failed URL is not the largest,
                                            // try the largest; otherwise, if it is not the
                                            // smallest, try the smallest. For example, a failed
                                            // best-fit URL is retried with the largest, and a
                                            // failed largest is retried with the smallest. When
                                            // all variants are the same URL, there is no retry.
                                            // The fallback request has no listener, so its result
                                            // reaches the view but not this subscriber; the
                                            // timeout below bounds the wait.
                                            if (!failedUrl.equals(image.getLargestAvailableUrl())) {
                                                // Try to load larger image
                                                fallbackUrl = image.getLargestAvailableUrl();
                                            } else if (!failedUrl.equals(image.getSmallestAvailableUrl())) {
                                                // Try to load smaller image
                                                fallbackUrl = image.getSmallestAvailableUrl();
                                            }
                                            if (fallbackUrl != null) {
                                                Glide.with(context).load(fallbackUrl).into(target);
                                                retried = true;
                                            }
                                        } else {
                                            subscriber.onError(exception);
                                        }

                                        // Returning true tells Glide the failure was handled, so
                                        // it does not notify the target itself.
                                        return retried;
                                    }

                                    @Override
                                    public final boolean onResourceReady(Object o, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        GlideDrawable glideDrawable = (GlideDrawable) o;
                                        boolean hasFinishedLoading = false;
                                        // For an inactive media view, the drawable is set directly
                                        // and true is returned so Glide skips its own target
                                        // update and animation. Otherwise false lets Glide set it,
                                        // with a cross-fade if one was configured.
                                        if (mediaView != null && !mediaView.isActive()) {
                                            // Set the drawable directly when the media view is not active
                                            hasFinishedLoading = true;
                                        }
                                        if (hasFinishedLoading) {
                                            finalView.setImageDrawable(glideDrawable);
                                        }
                                        // The view is emitted and the stream completed whichever
                                        // of the two cases applied.
                                        subscriber.onNext(finalView);
                                        subscriber.onCompleted();
                                        return hasFinishedLoading;
                                    }
                                });

                        if (placeholderDrawable != null) {
                            loadRequestBuilder = loadRequestBuilder.placeholder(placeholderDrawable);
                        } else if (placeholderRes > 0) {
                            loadRequestBuilder = loadRequestBuilder.placeholder(placeholderRes);
                        }

                        // Cross-fade is used only on API level 18 and above; older devices, or a
                        // disabled fade, get dontAnimate.
                        if (useCrossFade && Build.VERSION.SDK_INT > 17) {
                            loadRequestBuilder = loadRequestBuilder.crossFade();
                        } else {
                            loadRequestBuilder = loadRequestBuilder.dontAnimate();
                        }

                        if (sizeUnknown) {
                            // Without known dimensions, the decode size is capped at 1024×1024
                            // pixels.
                            loadRequestBuilder = loadRequestBuilder.override(1024, 1024);
                        }

                        if (scaleType != null) {
                            // Scale types other than these two are ignored here.
                            if (scaleType == ScaleType.CENTER_CROP) {
                                loadRequestBuilder = loadRequestBuilder.centerCrop();
                            } else if (scaleType == ScaleType.FIT_CENTER) {
                                loadRequestBuilder = loadRequestBuilder.fitCenter();
                            }
                        }
                        if (circleCrop) {
                            loadRequestBuilder = loadRequestBuilder.transform(new ClipRoundTransformation(context));
                        }

                        loadRequestBuilder
                                .priority(getPriority())
                                .into(view);
                        // Stored after into() so the next loadImageUrl on this view can complete
                        // this subscriber.
                        view.setTag(R.id.tag_load_previous_subscriber, subscriber);
                    }
                });

                // On cancellation (from unsubscription), check if we're still registered as the current load request.
                // If so, clear it out to indicate that there are no more loads in progress.
                observable = observable.doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (subscribers[0] == view.getTag(R.id.tag_load_previous_subscriber)) {
                            view.setTag(R.id.tag_load_previous_subscriber, null);
                        }
                    }
                });

                // Add long timeout
                observable = observable
                        .timeout(60, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread());

                // Set cleanup binding and return
                observable = observable.compose(BindTransformer.bindView(view));
                if (view.getContext() instanceof LifecycleActivity) {
                    observable = observable.compose(BindTransformer.bindActivity((LifecycleActivity) view.getContext()));
                }
                return observable;
            }

            // No valid image source provided
            return Observable.error(new RuntimeException("No valid image to load"));
        }

        /**
         * Without a media view the priority is NORMAL. With one, it is HIGH when isActive() is
         * true, NORMAL when only the active field is set, and LOW otherwise.
         */
        final Priority getPriority() {
            if (mediaView != null) {
                if (mediaView.isActive()) {
                    return Priority.HIGH;
                } else if (mediaView.active) {
                    return Priority.NORMAL;
                } else {
                    return Priority.LOW;
                }
            }
            return Priority.NORMAL;
        }

        public final boolean isGif() {
            String url = getLargestUrl();
            HttpUrl httpUrl = null;
            if (image == null || !image.isStill()) {
                httpUrl = HttpUrl.parse(url);
            }
            return httpUrl != null && httpUrl.pathSegments().get(httpUrl.pathSize() - 1).endsWith(".gif");
        }

        /**
         * Loads a GIF through OkHttp and Movie instead of Glide. It reuses a weakly cached Movie
         * or a download already in flight for the same URL, and applies the result only while this
         * call's request is not cancelled.
         */
        final Observable<View> loadGif(final ImageView view) {
            // Check if this view has any load request in progress. If so immediately cancel it.
            Object previousLoadRequest = view.getTag(R.id.tag_load_previous_request);
            // The tag slot is reserved for load requests; any other object there is treated as
            // caller misuse and throws.
            if (previousLoadRequest != null) {
                if (previousLoadRequest instanceof com.bumptech.glide.request.Request) {
                    ((com.bumptech.glide.request.Request) previousLoadRequest).clear();
                } else {
                    throw new IllegalArgumentException("You must not call setTag() on a view Glide is targeting");
                }
            }

            // Unlike showPlaceholder, this leaves the current image in place when no placeholder
            // is configured.
            if (placeholderDrawable != null) {
                view.setImageDrawable(placeholderDrawable);
            } else if (placeholderRes > 0) {
                view.setImageResource(placeholderRes);
            }

            // This marker request is stored on the view; later isCancelled() checks and tag
            // comparisons decide whether this load may still touch the view.
            final com.bumptech.glide.request.Request request = new GifLoadRequest();
            view.setTag(R.id.tag_load_previous_request, request);

            final String largestUrl = getLargestUrl();

            if (mediaView != null) {
                mediaView.setDownloadProgress(0);
            }

            final ProgressUpdater progressUpdater = mediaView != null ? new ProgressUpdater(mediaView, view, request) : null;
            Observable<? extends Drawable> observable = null;

            // First check if we already have the data
            Movie movie = null;
            // On a hit, a new MovieDrawable wraps the shared Movie, so each view gets its own
            // drawable.
            synchronized (movieCache) {
                WeakReference<Movie> ref = movieCache.get(largestUrl);
                if (ref != null && (movie = ref.get()) != null) {
                    observable = Observable.just(new MovieDrawable(movie));
                }
            }

            if (observable != null && movie != null) {
                // From weak cache
                gifLog.debug("Already had drawable for url: %s", largestUrl);
            } else {
                // Not found in weak cache
                // Check if we already have an observable for this url
                synchronized (movieCache) {
                    // Both maps are checked under movieCache's monitor, so concurrent callers for
                    // one URL either create the shared download or join it.
                    observable = observableCache.get(largestUrl);
                    if (observable == null) {
                        // We don't have one, download and create one
                        gifLog.debug("Need to download for url: %s", largestUrl);
                        // Uses getHttpClient, which also starts the cache setup if it has not run
                        // yet.
                        Observable<Drawable> result = Download.fetchResponseBody(largestUrl, getHttpClient())
                                .observeOn(Schedulers.computation())
                                .map(new Func1<ResponseBody, Drawable>() {
                                    @Override
                                    public Drawable call(final ResponseBody responseBody) {
                                        // Wraps the body so every read updates byte-count progress
                                        // before Movie decodes the stream.
                                        InputStream inputStream = Okio.buffer(new ForwardingSource(responseBody.source()) {
                                            long bytesRead;

                                            @Override
                                            public long read(Buffer buffer, long byteCount) throws IOException {
                                                long temp = super.read(buffer, byteCount);
                                                // The -1 returned at end of stream is not added to
                                                // the count.
                                                bytesRead += temp != -1 ? temp : 0;
                                                // The read loop and the shared observable capture
                                                // the first caller's updater and view, so callers
                                                // that join an existing download get no progress
                                                // from it.
                                                ProgressUpdater currentUpdater = progressUpdater;
                                                if (currentUpdater != null) {
                                                    // For example, 50,000 bytes read of a 200,000-byte
                                                    // body gives 0.25.
                                                    float progress = bytesRead / (float) responseBody.contentLength();
                                                    // Progress updates run on the main thread
                                                    if (currentUpdater.mediaView != null) {
                                                        // Progress is posted only while this request is
                                                        // still the one stored on the view and request.isCancelled()
                                                        // is false. Otherwise the updater's references are
                                                        // dropped, so later reads post nothing and hold no
                                                        // view.
                                                        if (view.getTag(R.id.tag_load_previous_request) == currentUpdater.request && !currentUpdater.request.isCancelled()) {
                                                            currentUpdater.progress = progress;
                                                            // The same updater object is reposted with its
                                                            // progress overwritten, so the main thread shows the
                                                            // latest value.
                                                            FlipboardManager.sharedInstance.runOnMainThread(currentUpdater);
                                                        } else {
                                                            // This request has been cancelled and someone else is loading onto the mediaView.
                                                            currentUpdater.mediaView = null;
                                                            currentUpdater.imageView = null;
                                                            currentUpdater.request = null;
                                                        }
                                                    }
                                                }
                                                return temp;
                                            }
                                        }).inputStream();

                                        // Decoding consumes the whole stream on the computation
                                        // scheduler; the body is closed afterwards.
                                        Movie movie = Movie.decodeStream(inputStream);
                                        JavaUtil.closeQuietly(responseBody);
                                        // Movies that fail to decode or have zero duration throw,
                                        // which makes observeImage fall back to the static Glide
                                        // load.
                                        if (movie != null && movie.duration() > 0) {
                                            synchronized (movieCache) {
                                                gifLog.debug("Saving Movie to weak cache for url: %s", largestUrl);
                                                movieCache.put(largestUrl, new WeakReference<Movie>(movie));
                                            }
                                            return new MovieDrawable(movie);
                                        } else {
                                            throw new RuntimeException("Invalid movie");
                                        }
                                    }
                                })
                                .doOnUnsubscribe(new Action0() {
                                    @Override
                                    public void call() {
                                        synchronized (movieCache) {
                                            observableCache.remove(largestUrl);
                                            gifLog.debug("Unsubscribed, removing observable, for url: %s, %d left", largestUrl, observableCache.size());
                                        }
                                    }
                                })
                                // Deliver results on the main thread
                                .observeOn(AndroidSchedulers.mainThread());
                        // Share one download among all subscribers for this url
                        ConnectableObservable<Drawable> published = result.publish();
                        observable = published.refCount();
                        gifLog.debug("Caching observable for url: %s, %d cached", largestUrl, observableCache.size());
                        observableCache.put(largestUrl, observable);
                    } else {
                        gifLog.debug("Already had observable, sharing for url: %s", largestUrl);
                    }
                }
            }

            // These steps run once per caller on the main thread, using that caller's view and
            // request.
            return observable
                    .doOnNext(new Action1<Drawable>() {
                        @Override
                        public void call(Drawable drawable) {
                            gifLog.debug("Got result for url: %s", largestUrl);
                            // The drawable is applied only while request.isCancelled() is false, so a load
                            // that has been superseded leaves the view alone.
                            if (!request.isCancelled()) {
                                view.setImageDrawable(drawable);
                                if (drawable instanceof Animatable) {
                                    // Start the animation only if the media view allows it
                                    boolean animate = true;
                                    if (mediaView != null) {
                                        // Animation starts only when the media view's active field
                                        // is set and its state is 0; progress is then marked
                                        // complete.
                                        animate = mediaView.active && mediaView.state == 0;
                                        FlippingContainer fc = AndroidUtil.findParent(mediaView, FlippingContainer.class);
                                        if (fc != null) {
                                            fc.containsAnimation = true; // mark that the container holds an animation
                                        }
                                        mediaView.setDownloadProgress(1);
                                    }

                                    // The animation also requires the view to be visible.
                                    if (animate && AndroidUtil.isVisible(view)) {
                                        ((Animatable) drawable).start();
                                    }
                                }
                            }
                        }
                    })
                    .map(new Func1<Object, View>() {
                        @Override
                        public View call(Object o) {
                            return view;
                        }
                    });
        }

        /**
         * Rejects non-positive sizes by throwing before any observable exists. It builds a Glide
         * bitmap request that honors skipAnimation, the scale type, round corners and decodeArgb,
         * but not placeholders or cross-fade, and emits one Bitmap.
         */
        public final Observable<Bitmap> getBitmap(final int width, final int height) {
            if (width <= 0 || height <= 0) {
                Log.mainLog.error("Width and height are %sx%s", width, height);
                throw new IllegalArgumentException("Width and height must be > 0");
            }
            if ((image != null && image.hasValidUrl()) || url != null) {
                final String imageUrl = getUrl();
                return Observable.create(new Observable.OnSubscribe<Bitmap>() {
                    public void call(final Subscriber<? super Bitmap> subscriber) {
                        DrawableTypeRequest drawableRequest = Glide
                                .with(context)
                                .load(imageUrl);

                        BitmapRequestBuilder loadRequestBuilder = drawableRequest
                                .asBitmap()
                                .priority(getPriority());
                        // Here skipAnimation controls Glide's animation, while view loads use
                        // useCrossFade.
                        if (skipAnimation) {
                            loadRequestBuilder = loadRequestBuilder.dontAnimate();
                        }
                        if (scaleType != null) {
                            if (scaleType == ScaleType.CENTER_CROP) {
                                loadRequestBuilder = loadRequestBuilder.centerCrop();
                            } else if (scaleType == ScaleType.FIT_CENTER) {
                                loadRequestBuilder = loadRequestBuilder.fitCenter();
                            }
                        }

                        if (circleCrop) {
                            loadRequestBuilder = loadRequestBuilder.transform(new ClipRoundTransformation(context));
                        }
                        if (decodeArgb) {
                            loadRequestBuilder = loadRequestBuilder.format(DecodeFormat.PREFER_ARGB_8888);
                        }

                        // The target asks Glide to size the bitmap to the requested width and
                        // height.
                        loadRequestBuilder.into(new SimpleTarget(width, height) {
                            @Override
                            public final void onResourceReady(Object o, GlideAnimation glideAnimation) {
                                Bitmap resource = (Bitmap) o;
                                subscriber.onNext(resource);
                                subscriber.onCompleted();
                            }

                            @Override
                            public final void onLoadFailed(Exception exception, Drawable drawable) {
                                // A null exception from Glide is replaced so subscribers always
                                // receive a Throwable, which names the URL and image.
                                if (exception == null) {
                                    exception = new IllegalStateException("Error loading url: " + imageUrl + " or " + image);
                                }
                                exception.printStackTrace();
                                subscriber.onError(exception);
                            }
                        });
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            } else {
                // No valid image source provided
                RuntimeException exception = new RuntimeException("No valid image to load");
                exception.printStackTrace();
                FlipboardUtil.reportError(exception, FlipboardUtil.ErrorSeverity.WARNING, null);
                return Observable.error(exception);
            }
        }

        /**
         * Passes Integer.MAX_VALUE for both dimensions, so the requested size puts no practical
         * limit on the image.
         */
        public final Observable<Bitmap> getFullBitmap() {
            return getBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        /**
         * Delegates to Download.fetchBytesWith with the shared client. With no valid Image or url
         * it returns null rather than an Observable, so callers must check for null.
         */
        public final Observable<Pair<byte[], String>> getBytes() {
            if ((image != null && image.hasValidUrl()) || url != null) {
                return Download.fetchBytesWith(getUrl(), getHttpClient());
            } else {
                new RuntimeException("No valid image to load");
                return null;
            }
        }

        /**
         * No validity check is made here; the URL from getUrl is passed to Download.getCachedFile
         * as is.
         */
        public final Observable<File> getFile() {
            return Download.getCachedFile(getUrl(), getHttpClient());
        }
    }
}
