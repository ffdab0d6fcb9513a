package flipboard.service;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Sink;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/** A file that comes either from the static files of flap or from a remote url, cached locally.
 *
 * A remote watched file notifies its observers about updated contents once they are loaded.
 *
 * It also manages the refresh cycle, ie, when to check for the online version.
 */
public class RemoteWatchedFile {
    /**
     * Shared logger, so messages from this class appear under the manager's log.
     */
    static final Log log = FlipboardManager.log;
    /**
     * Maps a source name to an asset path in the APK. It is used as the fallback copy when no
     * downloaded cache file exists yet.
     */
    static final Map<String, String> bundledAssets = new ArrayMap<>();

    final String source;
    boolean isStatic;
    TimerTask refreshTask;
    File cacheFile;
    public boolean ready;
    final List<Observer> observers = new CopyOnWriteArrayList<>();
    public boolean suppressFetch;
    /**
     * Serialized so that emissions from network callbacks and the retry timer thread are delivered
     * one at a time.
     */
    public Subject<Pair<String, byte[]>, Pair<String, byte[]>> updates = PublishSubject.<Pair<String, byte[]>>create().toSerialized();

    static {
        bundledAssets.put("config.json", "config/config.json");
        bundledAssets.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledAssets.put("services.json", "config/services.json");
    }

    /**
     * Resolves the cache file first because refresh() reads cacheFile. No observers exist yet, so
     * a skipped fetch does not notify.
     */
    RemoteWatchedFile(String source) {
        this.source = source;
        resolveFile();
        refresh(false);
    }

    /**
     * Static files get a cache name keyed by language, locale and the static-file suffix. A change
     * of locale or suffix therefore points at a different cache file instead of reusing stale
     * content.
     */
    private void resolveFile() {
        // Work out the cache file, and mark ready if a local or bundled copy exists
        FlipboardManager t = FlipboardManager.sharedInstance;
        String name = source;
        isStatic = FlipboardManager.isFlapStaticFile(source);
        if (isStatic) {
            if (!Flap.isConfigFile(source)) {
                throw new IllegalArgumentException("flap static files must be one of Flap." + Flap.configFileNames);
            }
            SharedPreferences prefs = t.settingsPrefs;
            Locale defaultLocale = Locale.getDefault();
            String language = defaultLocale.getLanguage();
            String locale = defaultLocale.toString();
            language = Flap.normalizeLocale(language, locale);
            // The content guide may use a user-chosen language and locale stored in preferences,
            // which override the device defaults.
            if (source.equals("contentGuide.json")) {
                language = prefs.getString("content_guide_language", language);
                locale = prefs.getString("content_guide_locale", locale);
            }
            // The resulting name has the shape "<source>-<language>-<locale>-<suffix>".
            name += "-" + language + "-" + locale + "-" + t.getStaticFileSuffix();
        } else {
            if (!source.startsWith("http")) {
                throw new IllegalArgumentException("Remote watched files must be either static flap files or valid urls. This is neither: " + source);
            }
        }
        // derive the cache file name from a hash of the key, stored in the shared directory
        if (t.storageDir == null) {
            t.storageDir = new File(t.filesDir, "shared");
            if (!t.storageDir.exists()) {
                t.storageDir.mkdirs();
            }
        }
        // Only a hash of the key is used as the file name, so locale strings never reach the
        // filesystem path.
        cacheFile = new File(t.storageDir, JavaUtil.hash(name) + "_1");
        // A bundled asset counts as ready even before any download, because readContents() can
        // fall back to it.
        setReady(cacheFile.exists() || bundledAssets.containsKey(source));
    }

    public final void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Re-resolves first because the locale or the content-guide preferences may have changed the
     * cache file. It passes true so observers hear back even when no fetch happens.
     */
    public final void reload() {
        resolveFile();
        refresh(true);
    }

    /** waits up to 20 seconds for this file to become ready */
    public final synchronized void awaitReady() throws InterruptedException {
        long started = System.currentTimeMillis();
        long elapsed = 0;
        while (elapsed < 20000 && !ready) {
            wait(20000L - elapsed);
            elapsed = System.currentTimeMillis() - started;
        }
    }

    /** is this file ready to be read? */
    final synchronized void setReady(boolean value) {
        // Wakes awaitReady() waiters only on an actual state change.
        if (ready != value) {
            ready = value;
            notifyAll();
        }
    }

    /**
     * Fetches when allowed and the file is missing or stale. Otherwise it may replay the local
     * copy to observers.
     */
    public final void refresh(final boolean notifyWhenSkipped) {
        final FlipboardManager t = FlipboardManager.sharedInstance;
        boolean online = NetworkManager.instance.isNetworkUsable();
        boolean restricted = NetworkManager.instance.isOffline() || suppressFetch;

        // Fetch when the network allows it and the file is either not ready yet or old enough.
        // Otherwise, notify the observers about the local copy if asked to.

        long minRefresh = t.configSettings != null ? t.configSettings.RefetchSectionsAndConfigJSONBackgroundDuration : 0;
        // Config gives the interval in seconds, e.g. 900 becomes 900000 ms. A missing or
        // non-positive value falls back to one hour.
        if (minRefresh <= 0) {
            minRefresh = 60 * 60 * 1000; // a reasonable default
        } else {
            minRefresh = minRefresh * 1000L;
        }

        // If we're on-demand, fetch this file at most once per day
        if (NetworkManager.instance.isOnDemand()) {
            minRefresh = Math.max(minRefresh, 24 * 60 * 60 * 1000L);
        }
        // File.lastModified() is 0 for a missing file, so a file that was never downloaded always
        // counts as needing a refresh.
        boolean needsRefresh = (System.currentTimeMillis() - cacheFile.lastModified()) >= minRefresh;
        if (online && !restricted && (!ready || needsRefresh)) {
            if (isStatic) {
                if (!Flap.configFileNames.contains(source)) {
                    log.error("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON");
                    throw new IllegalArgumentException("Illegal static file: "+source);
                }
            } else {
                if (!source.startsWith("http")) {
                    log.error("Remote watched files must be either static flap files or valid urls. This is neither: "+source);
                    throw new IllegalArgumentException("Illegal static file: "+source);
                }
            }
            // get etag/last modified from preferences.
            final String etagKey = etagKey();
            final String lastModifiedKey = lastModifiedKey();

            // If a file was previously cached (though not necessarily fully downloaded)
            // get the relevant caching preferences so they can be passed back to the server
            String storedEtag = null;
            String storedLastModified = null;
            // Validators are stored per source, not per cache file. They are only sent when a
            // cache file exists, so a 304 always leaves something to read.
            if (cacheFile.exists()) {
                storedEtag = FlipboardManager.sharedInstance.settingsPrefs.getString(etagKey, null);
                storedLastModified = FlipboardManager.sharedInstance.settingsPrefs.getString(lastModifiedKey, null);
            }
            final String etag = storedEtag;
            final String lastModified = storedLastModified;
            if (isStatic) {
                Observable<Boolean> observable = FlapClient.fetchStaticFile(source, etag, lastModified).map(new Func1<Response<ResponseBody>, Boolean>() {
                    @Override
                    public Boolean call(Response<ResponseBody> response) {
                        // handleResponse signals failures by throwing, which routes them to
                        // onError below.
                        return handleResponse(response.code(), response.body(), response.headers(), RemoteWatchedFile.this);
                    }
                });
                observable.subscribe(new SubscriberAdapter<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        log.debug("%s: ready", source);
                        notifyObservers(true);
                        notifySuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        long delay;
                        // Maintenance goes to every observer, and the next try comes after one
                        // minute.
                        if (e.getCause() instanceof Flap.ServiceDownForMaintenanceException) {
                            for (Observer observer : observers) {
                                observer.onMaintenance(e.getMessage());
                            }
                            delay = 60 * 1000L;
                        } else {
                            log.info("failed to load %s: %s", source, e.getMessage());
                            // 60 s when a copy is already usable, 5 s when nothing has loaded yet.
                            delay = ready ? 60 * 1000L : 5 * 1000L; // if ready, it's a periodic refresh. if not ready, retry sooner
                        }
                        scheduleRetry(delay);
                    }
                });
            } else {
                Observable<Boolean> observable = FlapClient.fetchConditional(source, etag, lastModified).map(new Func1<okhttp3.Response, Boolean>() {
                    @Override
                    public Boolean call(okhttp3.Response response) {
                        return handleResponse(response.code(), response.body(), response.headers(), RemoteWatchedFile.this);
                    }
                });
                observable.subscribe(new SubscriberAdapter<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        log.debug("%s: ready", source);
                        notifyObservers(true);
                        notifySuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.info("failed to load %s: %s", source, e.getMessage());
                        scheduleRetry(ready ? 60 * 1000L : 5 * 1000L); // if ready, it's a periodic refresh. if not ready, retry sooner
                    }
                });
            }
        } else if (notifyWhenSkipped) {
            log.info("not fetching %s: ready=%s", source, ready, notifyWhenSkipped);
            notifyObservers(false);
            notifySuccess();
        }

        // suppressFetch affects only a single refresh call and is cleared afterwards.
        suppressFetch = false;
    }

    /**
     * Prefers the downloaded copy over the bundled asset. Returns null when neither exists or
     * reading fails.
     */
    public final byte[] readContents() {
        try {
            byte result[] = null;
            InputStream stream = null;
            if (cacheFile.exists()) {
                log.debug("Reading from downloaded version for " + source);
                stream = new FileInputStream(cacheFile);
            } else if (bundledAssets.containsKey(source)) {
                log.debug("Reading bundled version for " + source);
                stream = FlipboardApplication.instance.getAssets().open(bundledAssets.get(source));
            }
            if (stream != null) {
                // The buffer is sized from available(), and readFully then fills exactly that many
                // bytes.
                result = new byte[stream.available()];
                try {
                    new DataInputStream(stream).readFully(result);
                } finally {
                    stream.close();
                }
            } else {
                log.warn("failed to load %s", source);
            }
            return result;
        } catch (IOException ex) {
            log.warn("failed to load %s", source);
        }
        return null;
    }

    final void notifySuccess() {
        // Marks ready and publishes only when contents could be read. A null read leaves the state
        // unchanged.
        byte[] contents = readContents();
        if (contents != null) {
            setReady(true);
            updates.onNext(new Pair<>(source, contents));
        }
    }

    /** notify all listeners about this file content being updated */
    final void notifyObservers(boolean updated) {
        String error = null;
        byte[] contents = readContents();
        if (contents == null) {
            error = "failed to load file: " + source;
        }
        try {
            setReady(true); // as soon as a file is read, we mark it as ready
            // observers are notified from the last one to the first one
            for (int i = observers.size() - 1; i >= 0; i--) {
                Observer observer = observers.get(i);
                if (error != null) {
                    observer.onError(error);
                } else {
                    observer.onLoad(source, contents, updated);
                }
            }
        } catch (IOException ex) {
            deleteLocalCopy(ex);
        }
    }

    /**
     * Start a timer that will retry the fetch. This could be the initial load,
     * otherwise this is a load retry or a refresh background load.
     */
    final synchronized void scheduleRetry(long delay) {
        // The refreshTask check keeps at most one retry pending. Calls made while one is scheduled
        // are dropped.
        if (!NetworkManager.instance.isOffline() && refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // Cleared under the same lock that scheduleRetry uses to test refreshTask.
                    synchronized (RemoteWatchedFile.this) {
                        refreshTask = null;
                    }
                    refresh(false);
                }
            };
            FlipboardManager.sharedInstance.sharedTimer.schedule(refreshTask, delay);
        }
    }

    /** This file may be corrupted. Purge the local copy and schedule a retry. */
    final void deleteLocalCopy(IOException ex) {
        Log.mainLog.warn("Removing local copy of remote %s: exception=%E", source, ex);
        // Cleared before deleting, so awaitReady() callers block until the next successful load.
        setReady(false);
        cacheFile.delete();
        scheduleRetry(2 * 1000L);
    }

    private String etagKey() {
        return "ETag-" + source;
    }

    private String lastModifiedKey() {
        return "LastModified-" + source;
    }

    /**
     * onLoad may throw IOException to report unusable contents, which purges the cache file.
     */
    public interface Observer {
        void onLoad(String key, byte[] contents, boolean updated) throws IOException;
        void onMaintenance(String maintenanceMessage);
        void onError(String message);
    }

    public static boolean handleResponse(int responseCode, ResponseBody responseBody, Headers headers, RemoteWatchedFile remoteWatchedFile) {
        boolean updated = false;
        final File cacheFile = remoteWatchedFile.cacheFile;
        final File tempFile = new File(cacheFile.toString() + ".new");

        try {
            // process response
            if (responseCode == 304) {
                // the cached version is up to date, update the file timestamp
                cacheFile.setLastModified(System.currentTimeMillis());
            } else if (responseCode == 418) {
                // code 418 from flap is a maintenance response
                String reason = headers.get("X-Flipboard-Reason");
                throw new RuntimeException(reason != null ? reason : "service down for maintenance", new Flap.ServiceDownForMaintenanceException());
            } else if (responseCode == 200 && responseBody != null) {
                // fresh file downloaded from server, copy to local storage
                Sink output = Okio.sink(tempFile);
                try {
                    responseBody.source().readAll(output);
                } finally {
                    output.close();
                }
                // The old file is deleted first because File.renameTo may fail when the target
                // exists.
                if (cacheFile.exists()) cacheFile.delete();
                if (tempFile.renameTo(cacheFile)) {
                    // preserve ETag and Last-Modified headers for conditional fetch next time
                    SharedPreferences.Editor editor = FlipboardManager.sharedInstance.settingsPrefs.edit();
                    String lastModified = headers.get("Last-Modified");
                    if (lastModified != null) {
                        editor.putString(remoteWatchedFile.lastModifiedKey(), lastModified);
                    } else {
                        editor.remove(remoteWatchedFile.lastModifiedKey());
                    }
                    String etag = headers.get("Etag");
                    if (etag != null) {
                        editor.putString(remoteWatchedFile.etagKey(), etag);
                    } else {
                        editor.remove(remoteWatchedFile.etagKey());
                    }
                    editor.apply();
                    updated = true;
                } else {
                    throw new Error("couldn't rename " + tempFile + " to " + cacheFile);
                }
            } else {
                String errorMessage = responseBody != null ? "unexpected http response: " + responseBody.toString() : "unexpected http response";
                throw new Error(errorMessage);
            }
        } catch (IOException ex) {
            // An I/O failure is rethrown unchecked, so the caller's onError runs.
            throw new RuntimeException(ex);
        } finally {
            // Always closed, whatever the outcome, to release the HTTP connection.
            if (responseBody != null) responseBody.close();
        }

        // True only when new content was stored. A 304 returns false.
        return updated;
    }
}
