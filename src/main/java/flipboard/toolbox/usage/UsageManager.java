package flipboard.toolbox.usage;

import android.content.Context;
import android.util.Pair;

import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * Base for usage reporting: events pushed through the event bus are batched, form-encoded,
 * DEFLATE-compressed and POSTed. Any batch that cannot be sent is appended to a local cache file,
 * which is sent again from networkBecameAvailable().
 */
public abstract class UsageManager {
    /**
     * Time in milliseconds used to group usage events before they are uploaded together.
     */
    public static final int GROUPING_TIME = 1000;

    /**
     * Updated from HTTP callbacks, which can run on other threads, hence the atomic counter.
     */
    public final AtomicLong bytesTransferred = new AtomicLong();
    private final File usageCacheFile;
    private final int utcOffsetMinutes;
    private final Context context;
    private final OkHttpClient httpClient;
    private final SerializedSubject<UsageEvent, UsageEvent> eventBus;
    /**
     * Only the base isChina() reads this field. Subclasses that override isChina() ignore it.
     */
    private boolean china;

    public UsageManager(Context context, OkHttpClient httpClient) {
        this.context = context;
        this.httpClient = httpClient;
        china = false;
        // Grab and hold on to UTC offset
        Calendar cal = Calendar.getInstance();
        // Read once at construction. Later time zone or DST changes are not picked up.
        long timeZoneOffset = cal.get(Calendar.ZONE_OFFSET);
        long dstOffset = cal.get(Calendar.DST_OFFSET);
        // Both offsets are in milliseconds. For example, 3600000 + 3600000 = 7200000 ms gives 120
        // minutes.
        utcOffsetMinutes = (int) ((timeZoneOffset + dstOffset) / 60 / 1000);

        // Hold on to usage cache file for reads and writes
        usageCacheFile = new File(context.getFilesDir(), "usage-events.json");

        // The serialized wrapper lets submit() be called from several threads at once without
        // overlapping onNext calls.
        eventBus = new SerializedSubject<>(PublishSubject.<UsageEvent>create());
        // Collect events for an interval and upload them together
        eventBus
                // Group events and upload them together
                .buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
                // DEFLATE text into bytes
                .map(new Func1<List<UsageEvent>, Pair<List<UsageEvent>, byte[]>>() {
                    @Override
                    public Pair<List<UsageEvent>, byte[]> call(List<UsageEvent> events) {
                        return deflate(events);
                    }
                })
                // Send to server or store locally
                .subscribe(new Action1<Pair<List<UsageEvent>, byte[]>>() {
                    @Override
                    public void call(Pair<List<UsageEvent>, byte[]> usageEventBytePair) {
                        upload(usageEventBytePair.first, usageEventBytePair.second);
                    }
                });
    }

    public SerializedSubject<UsageEvent, UsageEvent> getEventBus() {
        return eventBus;
    }

    /**
     * DEFLATE the serialized events.
     */
    Pair<List<UsageEvent>, byte[]> deflate(List<UsageEvent> events) {
        // Builds the body as an urlencoded form field "data=<serialized events>", then compresses
        // it. This must match the Content-Encoding and content type set in upload().
        String eventCache = serialize(events);
        String postEntity = "data=" + HttpUtil.urlEncode(eventCache);
        // getBytes() uses the platform default charset, which is UTF-8 on Android and agrees with
        // the declared charset.
        byte[] postBytes = HttpUtil.deflate(postEntity.getBytes());
        return new Pair<>(events, postBytes);
    }

    public void submit(UsageEvent event) {
        // The event is not sent right away. It joins the batch collected over GROUPING_TIME.
        eventBus.onNext(event);
    }

    /**
     * POST the usage events to the usage servers. If it fails or no network is available, store them on disk in the cache file, and they will be tried again later.
     */
    void upload(final List<UsageEvent> usageEvents, byte[] postBytes) {
        // Empty batches send nothing and write nothing to the cache.
        if (usageEvents.isEmpty()) {
            return;
        }
        if (isNetworkAvailable()) {
            Request request = new Request.Builder()
                    .url(getUsageUrl())
                    .header("Content-Encoding", "deflate")
                    .method("POST", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), postBytes))
                    .build();
            // The call is asynchronous, so addToCache can run on an HTTP thread at the same time
            // as other cache access. That is why the cache methods are synchronized.
            httpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Failed batches go back to the cache and wait for the next
                            // networkBecameAvailable().
                            addToCache(usageEvents);
                            // Recycle only after the events have been written to the cache. They
                            // must not be touched afterwards.
                            UsageEvent.recycle(usageEvents);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-success status is treated like a failure for caching, but the
                            // bytes are still counted below.
                            if (!response.isSuccessful()) {
                                addToCache(usageEvents);
                            }
                            // contentLength() can report -1 for an unknown length. Clamping at 0
                            // keeps the counter from decreasing.
                            long sentSize = Math.max(0, response.request().body().contentLength());
                            long resivedSize = Math.max(0, response.body().contentLength());
                            bytesTransferred.addAndGet(sentSize + resivedSize);
                            UsageEvent.recycle(usageEvents);
                            // Closing the body releases the underlying connection.
                            response.body().close();
                        }
                    });
            // No internet; store usage events in cache
        } else {
            addToCache(usageEvents);
            UsageEvent.recycle(usageEvents);
        }
    }

    /**
     * Used for the upload body of a whole batch.
     */
    public abstract String serialize(Object obj);

    /**
     * Writes one value to the stream. Cached values are concatenated this way.
     */
    public abstract void serialize(Object obj, OutputStream outputStream);

    /**
     * Must read back everything addToCache wrote: values back to back, with a newline after each
     * batch.
     */
    public abstract List<UsageEvent> readValues(InputStream inputStream);

    /**
     * Store the given usage events to the usage cache file.
     */
    public synchronized void addToCache(List<UsageEvent> events) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(usageCacheFile, true);
            for (Object event : events) {
                serialize(event, output);
            }
            output.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            JavaUtil.closeQuietly(output);
        }
    }

    /**
     * Get the contents of the usage cache, and delete the underlying file.
     */
    synchronized List<UsageEvent> getAndEmptyCache() {
        List<UsageEvent> events = Collections.emptyList();
        // Check to see if there are old usage events that failed to send
        if (usageCacheFile.exists()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(usageCacheFile);
                events = readValues(input);
                // The file is deleted only after readValues returns. If reading throws, the file
                // is kept.
                usageCacheFile.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                JavaUtil.closeQuietly(input);
            }
        }
        return events;
    }

    /**
     * The default of true means upload() always tries the network and never caches up front.
     */
    protected boolean isNetworkAvailable() {
        // To be overridden
        return true;
    }

    /**
     * Needs to be called by the platform when the network becomes available. Submits any usage events cached on disk and tries to send them.
     */
    public void networkBecameAvailable() {
        // Reading the cache, compressing and uploading happen off the calling thread. The cache
        // file is deleted before upload runs, so a batch that fails again is written back to a
        // fresh file.
        if (isNetworkAvailable()) {
            Observable.just((Object) null)
                    .subscribeOn(Schedulers.io())
                    // Read any usage events cached on disk
                    .map(new Func1<Object, List<UsageEvent>>() {
                        @Override
                        public List<UsageEvent> call(Object o) {
                            return getAndEmptyCache();
                        }
                    })
                    // DEFLATE text into bytes
                    .map(new Func1<List<UsageEvent>, Pair<List<UsageEvent>, byte[]>>() {
                        @Override
                        public Pair<List<UsageEvent>, byte[]> call(List<UsageEvent> events) {
                            return deflate(events);
                        }
                    })
                    // Send cached events to server
                    // Offline events are uploaded using the same method as transient events
                    // If they end up being stored again, they get back into the cache file.
                    .subscribe(new Action1<Pair<List<UsageEvent>, byte[]>>() {
                        @Override
                        public void call(Pair<List<UsageEvent>, byte[]> usageEventBytePair) {
                            upload(usageEventBytePair.first, usageEventBytePair.second);
                        }
                    });
        }
    }

    /**
     * Format app version and build number to a string for the usage server. e.g. "1.2.3-45"
     */
    public static String constructAppVersionString(String versionName, int versionCode, boolean isDebugBuild) {
        // The debug flag appends a 'd'. For example, "3.4.13", 2947, true gives "3.4.13-2947d".
        StringBuilder sb = new StringBuilder();
        sb.append(versionName);
        sb.append('-');
        sb.append(versionCode);
        if (isDebugBuild) {
            sb.append('d');
        }
        return sb.toString();
    }

    public abstract UsageEvent.ProductType getProductType();

    /**
     * Version number that's included in usage events.
     */
    public abstract String getVersion();

    public String getUDID() {
        return null;
    }

    /**
     * User session identifier generated for the current app launch.
     *
     * The format is YY-###-ll where YY is the year modulo 100, ### is the day of year, and ll is the launch count modulo 100.
     */
    public String getSessionId() {
        return null;
    }

    public int getUserId() {
        return 0;
    }

    /**
     * Current UTC offset in minutes, including daylight savings time.
     */
    public int getUtcOffsetMinutes() {
        return utcOffsetMinutes;
    }

    /**
     * App mode, e.g. "magazine","dailyedition".
     */
    public String getAppMode() {
        return null;
    }

    /**
     * The version that is used if it differs from the actual version.
     */
    public String getActivatedVersion() {
        return null;
    }

    /**
     * Experiments active on the current device.
     */
    public String getRunningExperiments() {
        return null;
    }

    public boolean isChina() {
        return china;
    }

    public void setChina(boolean china) {
        this.china = china;
    }

    /**
     * Content guide locale.
     */
    public String getContentGuideEdition() {
        return null;
    }

    /**
     * For the platform to override.
     */
    public String getUsageUrl() {
        return null;
    }

    /**
     * Network operator name, e.g. "T-Mobile"
     */
    public String getNetworkOperatorName() {
        return null;
    }

    /**
     * Vague info about the network type.
     */
    public String getNetwork() {
        return null;
    }
}
