/*
 * Fetches URLs over a shared OkHttp client whose disk cache is created on a background thread and
 * attached whenever that work finishes. initHttpClient builds the client with two application
 * interceptors and starts the cache task. Both sides take cacheLock, so whichever finishes second
 * attaches the cache, and awaitCache waits on the same lock. The fetch methods wrap blocking calls
 * in Observables subscribed on the IO scheduler, and on failure print the stack trace and emit or
 * return null. getCachedFile stores downloads as files named by the URL's MD5 and reuses a file
 * once it exists.
 */
package flipboard.util;

import android.content.Context;
import android.util.Pair;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.ObserverAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;
import okio.Okio;
import okio.Sink;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Download {
    /**
     * Shared client read by fetchBytes, fetchCached and countBytes; it is replaced by a rebuilt
     * copy once the cache exists.
     */
    static OkHttpClient httpClient;
    /**
     * Stays null until the background task in initHttpClient creates it.
     */
    static Cache cache;
    /**
     * Guards httpClient and cache during initialization and is the monitor awaitCache waits on.
     */
    static final Object cacheLock = new Object();

    /**
     * Builds the client now but creates the disk cache on a background thread. awaitCache blocks
     * until the cache exists and then empties it.
     */
    public static void initHttpClient(final Context context) {
        // Starting from NetworkManager's client keeps its settings while the interceptors and
        // cache are added below.
        final OkHttpClient.Builder builder = NetworkManager.instance.client.newBuilder();

        // Initialize the OkHttp cache on a background thread.
        FlipboardManager.sharedInstance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                String cacheLocation = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).getString("cache_location", "external");
                File cacheDir;
                try {
                    // Returns null when the external directory is missing or unreadable, or when
                    // the setting names neither location.
                    cacheDir = resolveCacheDir(context, cacheLocation);
                } catch (NullPointerException np) {
                    // A NullPointerException is reported at INFO level and handled like a missing
                    // directory, so the internal fallback is used.
                    FlipboardUtil.reportError(np, FlipboardUtil.ErrorSeverity.INFO, null);
                    cacheDir = null;
                }
                if (cacheDir != null) {
                    // Only one location keeps the cache, so the directory of the other location is
                    // removed: with internal chosen the external one is deleted, and the reverse.
                    JavaUtil.deleteRecursively(resolveCacheDir(context, cacheLocation.equals("internal") ? "external" : "internal"));
                } else {
                    // Fallback to internal cache if necessary.
                    cacheDir = resolveCacheDir(context, "internal");
                    JavaUtil.deleteRecursively(resolveCacheDir(context, "external"));
                }
                synchronized (cacheLock) {
                    // The size limit is 32 * 1024 * 1024 = 33,554,432 bytes.
                    cache = new Cache(cacheDir, 32 * 1024 * 1024);
                    // If initHttpClient has already built the client, it is rebuilt with the
                    // cache; otherwise the build at the end of initHttpClient picks the cache up.
                    if (httpClient != null) {
                        httpClient = httpClient.newBuilder().cache(cache).build();
                    }
                    cacheLock.notifyAll();
                }

                // Delete the old cache directories.
                try {
                    JavaUtil.deleteRecursively(AndroidUtil.getDiskCacheDir(context, "external"));
                    JavaUtil.deleteRecursively(AndroidUtil.getDiskCacheDir(context, "internal"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Application interceptors run in the order added, so UseCacheInterceptor sees each
        // request before the CDN URL rewrite below.
        builder.interceptors().add(new UseCacheInterceptor());
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                String url = FlipboardUtil.rewriteCdnUrl(request.url().toString(), false);
                return chain.proceed(request.newBuilder().url(url).build());
            }
        });
        // Pairs with the background task: if the cache was created first it goes on the builder,
        // otherwise the task rebuilds httpClient after this assignment.
        synchronized (cacheLock) {
            if (cache != null) {
                builder.cache(cache);
            }
            httpClient = builder.build();
        }
    }

    /**
     * Maps the setting to a directory: external gives the download-cache folder in external app
     * files only when it exists and is readable, internal gives the app-private download-cache
     * directory, anything else gives null.
     */
    static File resolveCacheDir(Context context, String cacheLocation) {
        if (cacheLocation.equals("external")) {
            File file = context.getExternalFilesDir("download-cache");
            if (file != null && file.canRead()) {
                return file;
            }
        } else if (cacheLocation.equals("internal")) {
            return context.getDir("download-cache", 0);
        }

        return null;
    }

    public static Observable<Pair<byte[], String>> fetchBytes(String url) {
        // Reads httpClient at call time, so an Observable created before the cache was attached
        // keeps the client without it.
        return fetchBytesWith(url, httpClient);
    }

    static Observable<Pair<byte[], String>> fetchBytesWith(String url, final OkHttpClient client) {
        // Nothing is fetched until subscription; the blocking call then runs on the IO scheduler,
        // and each subscription fetches again.
        return Observable.just(url)
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, Pair<byte[], String>>() {
                    @Override
                    public Pair<byte[], String> call(String s) {
                        return fetchSync(s, client);
                    }
                });
    }

    /**
     * Returns the body bytes and content type as text for a successful response, and null for any
     * other status or an IOException.
     */
    static Pair<byte[], String> fetchSync(String url, OkHttpClient client) {
        byte[] bytes = null;
        String contentType = null;
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                bytes = body.bytes();
                contentType = body.contentType().toString();
                body.close();
                return new Pair<byte[], String>(bytes, contentType);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Pair<byte[], MediaType> fetchCached(String url) {
        return fetchCachedSync(url, httpClient);
    }

    static Pair<byte[], MediaType> fetchCachedSync(String url, OkHttpClient client) {
        try {
            Request.Builder builder = new Request.Builder();
            // FORCE_CACHE asks OkHttp to answer only from the cache, stale entries included; on a
            // miss OkHttp returns an unsatisfiable 504 instead of using the network.
            String cacheControl = CacheControl.FORCE_CACHE.toString();
            Request request = (cacheControl.isEmpty() ? builder.removeHeader("Cache-Control") : builder.header("Cache-Control", cacheControl))
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            byte[] bytes = body.bytes();
            body.close();
            // An empty body, as from that unsatisfiable response, yields null, so callers see null
            // on a cache miss.
            if (bytes != null && bytes.length > 0) {
                return new Pair<byte[], MediaType>(bytes, body.contentType());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * On success adds one to count and the byte length to total, e.g. a 2,048-byte response adds 1
     * and 2048; the counters change after this method returns.
     */
    public static void countBytes(String url, final AtomicInteger count, final AtomicLong total) {
        OkHttpClient client = httpClient;
        fetchBytesWith(url, client).subscribe(new ObserverAdapter<Pair<byte[], String>>() {
            @Override
            public void onNext(Pair<byte[], String> bytesContentTypePair) {
                count.incrementAndGet();
                total.addAndGet(bytesContentTypePair.first.length);
            }
        });
    }

    /**
     * The subscriber owns the emitted body and must close it. null is emitted when the call throws
     * an IOException or the response is unsuccessful.
     */
    public static Observable<ResponseBody> fetchResponseBody(String url, final OkHttpClient client) {
        return Observable.just(url)
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, ResponseBody>() {
                    @Override
                    public ResponseBody call(String url) {
                        ResponseBody body = null;
                        try {
                            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                            if (!response.isSuccessful()) {
                                // The failed response's body is closed before throwing so its
                                // connection is released; the catch below turns the failure into a
                                // null emission.
                                response.body().close();
                                throw new IOException("Unexpected response code " + response.code());
                            }
                            body = response.body();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                });
    }

    /**
     * Emits a file with the URL's response body, reusing the existing temp file without a request;
     * failures reach the subscriber as errors.
     */
    public static Observable<File> getCachedFile(String url, final OkHttpClient client) {
        return Observable.just(url)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<File>>() {
                    @Override
                    public Observable<File> call(final String cacheKey) {
                        File file = getTempFile(cacheKey);
                        if (file.exists()) {
                            return Observable.just(file);
                        }
                        return fetchResponseBody(cacheKey, client)
                                .map(new Func1<ResponseBody, File>() {
                                    @Override
                                    public File call(ResponseBody body) {
                                        if (body == null) {
                                            throw new RuntimeException("No response body for " + cacheKey);
                                        }
                                        Sink sink = null;
                                        File file = getTempFile(cacheKey);
                                        IOException exception = null;
                                        try {
                                            sink = Okio.sink(file);
                                            try {
                                                body.source().readAll(sink);
                                            } catch (IOException ex) {
                                                exception = ex;
                                                ex.printStackTrace();
                                            } finally {
                                                JavaUtil.closeQuietly(body);
                                            }
                                        } catch (FileNotFoundException fnf) {
                                            exception = fnf;
                                            fnf.printStackTrace();
                                        } finally {
                                            JavaUtil.closeQuietly(sink);
                                        }

                                        // The partial file is deleted before failing, since the
                                        // exists check above would otherwise return it as complete
                                        // on the next call.
                                        if (exception != null) {
                                            file.delete();
                                            throw new RuntimeException(exception);
                                        }

                                        return file;
                                    }
                                });
                    }
                });
    }

    /**
     * The same URL always maps to the same file: its 32-hex-character MD5 name under
     * cacheDir/temp-cache.
     */
    public static File getTempFile(String url) {
        File cacheDir = FlipboardApplication.instance.getCacheDir();
        cacheDir = new File(cacheDir, "temp-cache");

        // A plain file in place of the temp-cache directory would block creating it, so remove it.
        if (cacheDir.isFile()) {
            cacheDir.delete();
        }
        cacheDir.mkdirs();

        String file = ByteString.encodeUtf8(url).md5().hex();
        return new File(cacheDir, file);
    }

    /**
     * Blocks the caller until initHttpClient's background task has created the cache, then empties
     * it. It never returns if initHttpClient was not called. The loop guards against spurious
     * wakeups.
     */
    public static void awaitCache() {
        try {
            synchronized (cacheLock) {
                while (cache == null) {
                    cacheLock.wait();
                }
                // evictAll deletes every cached entry; an IOException from it is only printed.
                cache.evictAll();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // When interrupted while waiting, the method returns without evicting.
            e.printStackTrace();
        }
    }
}
