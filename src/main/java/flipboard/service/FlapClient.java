/*
 * Builds and caches the Retrofit services for the API and wraps their calls in Observables that
 * subscribe on io threads. Each service sits on a copy of the app's OkHttp client, with
 * interceptors added in this order: common device and locale parameters, then user ids and {uid}
 * path filling for the user service only, then URL tracking for crash info. The cached services
 * are rebuilt whenever the network manager or the server base URL changes. The public methods
 * shape results for callers: search parsing, image upload, URL shortening, commentary attachment,
 * and static or conditional file fetches.
 */
package flipboard.service;

import android.graphics.BitmapFactory;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.io.NetworkManager;
import flipboard.json.JsonConverter;
import flipboard.json.JsonIterator;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.SearchResultItem;
import flipboard.model.TopicInfo;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.SectionSearchResponse;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.rx.OneByOne;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.ImageToUpload;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * Encapsulate details of accessing Flip API
 *
 */
public class FlapClient {

    /**
     * Both are created lazily by their getters and set back to null by dropIfStale, so callers
     * should go through getNetwork or getAnonymousNetwork rather than these fields.
     */
    static private FlapNetwork network;
    static private FlapAnonymousNetwork anonymousNetwork;

    // Interceptor for all common params
    static private final Interceptor commonParamsInterceptor = new Interceptor() {
        @Override
        public final Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            HttpUrl originalHttpUrl = originalRequest.url();
            // The builder starts from the original URL, so the existing path and query stay and
            // the parameters below are appended.
            HttpUrl.Builder urlBuilder = originalHttpUrl.newBuilder();

            urlBuilder.addQueryParameter("ver", FlipboardManager.sharedInstance.getVersionKey());

            // Add parameters about the device
            urlBuilder.addQueryParameter("device", FlipboardManager.sharedInstance.getDeviceKey());

            // Include different locale parameters unless they are already set in the query
            Locale currentLocale = Locale.getDefault();
            String localeString = currentLocale.toString();
            // locale and lang are added only when the request has none, so a caller's explicit
            // value wins. locale_cg always comes from the content guide preference and falls back
            // to the default locale string, such as en_US.
            if (originalHttpUrl.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", localeString);
            }
            if (originalHttpUrl.queryParameter("lang") == null) {
                urlBuilder.addQueryParameter("lang", Flap.normalizeLocale(currentLocale.getLanguage(), localeString));
            }
            urlBuilder.addQueryParameter("locale_cg", FlipboardManager.sharedInstance.settingsPrefs.getString("content_guide_locale", localeString));

            // Include screen size
            urlBuilder.addQueryParameter("screensize", Format.format("%.1f", FlipboardApplication.instance.getScreenSizeInches()));

            // Only China builds send a variant parameter.
            if (FlipboardManager.isChinaBuild) {
                urlBuilder.addQueryParameter("variant", "china");
            }

            // Only the URL changes; newBuilder carries the method, headers and body over from the
            // original request.
            HttpUrl newHttpUrl = urlBuilder.build();
            Request.Builder requestBuilder = originalRequest.newBuilder();
            requestBuilder.url(newHttpUrl);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    };

    private static final Interceptor userParamsInterceptor = new Interceptor() {
        @Override
        public final Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            HttpUrl originalHttpUrl = originalRequest.url();
            HttpUrl.Builder urlBuilder = originalHttpUrl.newBuilder();

            // Add parameters of user to request, including a unique job id per request
            User user = FlipboardManager.sharedInstance.currentUser;
            // With no current user, the id is sent as "0".
            String userId = String.valueOf(user == null ? 0 : user.uid);
            // The interceptor runs once per call, so each request gets its own job id.
            String jobId = NetworkManager.generateRequestId();
            urlBuilder.addQueryParameter("jobid", jobId);
            urlBuilder.addQueryParameter("userid", userId);
            urlBuilder.addQueryParameter("udid", FlipboardManager.sharedInstance.udid);
            urlBuilder.addQueryParameter("tuuid", FlipboardManager.sharedInstance.tuuid);
            // Only the first {uid} segment is replaced, and only when it is not the first path
            // segment; for example, segments [a, {uid}, b] with uid 42 become [a, 42, b].
            if (originalHttpUrl.pathSegments().indexOf("{uid}") > 0) {
                // Replace the {uid} path segment with the encoded user id
                int uidIndex = originalHttpUrl.pathSegments().indexOf("{uid}");
                urlBuilder.setPathSegment(uidIndex, userId);
            }

            HttpUrl newHttpUrl = urlBuilder.build();
            Request.Builder requestBuilder = originalRequest.newBuilder();
            requestBuilder.url(newHttpUrl);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    };

    /**
     * Added last on every client, so the URL it records already carries the parameters from the
     * interceptors before it.
     */
    static private final Interceptor trackingInterceptor = new Interceptor() {
        @Override
        public final Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            FlipboardManager.sharedInstance.crashInfo.trackNetworkUrl(request.url().toString());
            return chain.proceed(request);
        }
    };

    /**
     * Shared by both services. The RxJava adapter makes service methods return Observables,
     * JsonConverter handles bodies, callbacks run on the background executor, and the base URL is
     * forced to end in a slash as Retrofit requires, so ".../api" becomes ".../api/".
     */
    private static Retrofit.Builder createRetrofitBuilder(OkHttpClient client) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
        builder.client(client);
        String baseUrl = FlipboardManager.sharedInstance.serverBaseUrl;
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        builder.baseUrl(baseUrl);
        builder.callbackExecutor(FlipboardManager.backgroundExecutor);
        builder.addConverterFactory(new JsonConverter());
        return builder;
    }

    /**
     * Same as getNetwork but without the user interceptor, so requests carry no userid, udid,
     * tuuid or jobid, and a {uid} segment is left unchanged.
     */
    public static FlapAnonymousNetwork getAnonymousNetwork() {
        dropIfStale();
        if (anonymousNetwork == null) {
            OkHttpClient.Builder okBuilder = NetworkManager.instance.client.newBuilder();
            okBuilder.interceptors().add(commonParamsInterceptor);
            okBuilder.interceptors().add(trackingInterceptor);

            Retrofit.Builder builder = createRetrofitBuilder(okBuilder.build());
            anonymousNetwork = builder.build().create(FlapAnonymousNetwork.class);
        }

        return anonymousNetwork;
    }

    /** The clients follow the server setting and the network manager of the running app. */
    private static void dropIfStale() {
        // The key pairs the current NetworkManager instance with the base URL. On the first call
        // builtFor is null, so the key is simply stored. After either part changes, both services
        // are nulled and the next getter call rebuilds them.
        List<Object> key = Arrays.<Object>asList(NetworkManager.instance, FlipboardManager.sharedInstance.serverBaseUrl);
        if (!key.equals(builtFor)) {
            builtFor = key;
            network = null;
            anonymousNetwork = null;
        }
    }

    /**
     * The key that the cached services were built for; only dropIfStale writes it.
     */
    private static List<Object> builtFor;

    /**
     * All three interceptors are added in order, so tracked URLs include both the common and the
     * user parameters.
     */
    public static FlapNetwork getNetwork() {
        dropIfStale();
        if (network == null) {
            OkHttpClient.Builder okBuilder = NetworkManager.instance.client.newBuilder();
            okBuilder.interceptors().add(commonParamsInterceptor);
            okBuilder.interceptors().add(userParamsInterceptor);
            okBuilder.interceptors().add(trackingInterceptor);

            Retrofit.Builder builder = createRetrofitBuilder(okBuilder.build());
            network = builder.build().create(FlapNetwork.class);
        }

        return network;
    }

    /**
     * Reads the body as a stream of SectionSearchResponse objects and collects them into a list.
     * It then re-emits each one, keeping only sections whose result list is non-null and
     * non-empty. A body with no usable sections completes without emitting.
     */
    public static Observable<SectionSearchResponse> searchSections(String query, String filter) {
        return getNetwork().sectionSearch(query, filter).subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, List<SectionSearchResponse>>() {
                    @Override
                    public List<SectionSearchResponse> call(ResponseBody responseBody) {
                        JsonIterator<SectionSearchResponse> iterator = JsonSerializationWrapper.createIterator(responseBody.byteStream(), SectionSearchResponse.class);
                        List<SectionSearchResponse> searchResponses = new ArrayList<>();
                        while (iterator.hasNext()) {
                            searchResponses.add(iterator.next());
                        }
                        return searchResponses;
                    }
                })
                .flatMap(new OneByOne<SectionSearchResponse>())
                .filter(new Func1<SectionSearchResponse, Boolean>() {
                    @Override
                    public Boolean call(SectionSearchResponse sectionSearchResponse) {
                        return sectionSearchResponse != null && sectionSearchResponse.searchResultItems != null && !sectionSearchResponse.searchResultItems.isEmpty();
                    }
                });
    }


    /**
     * The items of all matching sections of the kind (e.g. "profile"), one list per section found.
     */
    public static Observable<List<SearchResultItem>> search(String query, String filter) {
        // searchSections has already dropped empty sections, so each emitted list has at least one
        // item.
        return searchSections(query, filter).map(new Func1<SectionSearchResponse, List<SearchResultItem>>() {
            @Override
            public List<SearchResultItem> call(SectionSearchResponse sectionSearchResponse) {
                return sectionSearchResponse.searchResultItems;
            }
        });
    }

    public static Observable<List<TopicInfo>> searchTopics(String query) {
        // Items from every topic section are merged and collected into one list, which is emitted
        // once on completion; no matching sections give a single empty list. Each item becomes a
        // TopicInfo with feedType "topic", its remoteid and its title.
        return searchSections(query, "topic")
                .flatMap(new Func1<SectionSearchResponse, Observable<SearchResultItem>>() {
                    @Override
                    public Observable<SearchResultItem> call(SectionSearchResponse sectionSearchResponse) {
                        return Observable.from(sectionSearchResponse.searchResultItems);
                    }
                }).lift(OperatorToObservableList.<SearchResultItem>instance())
                .map(new Func1<List<SearchResultItem>, List<TopicInfo>>() {
                    @Override
                    public List<TopicInfo> call(List<SearchResultItem> searchResultItems) {
                        List<TopicInfo> topicInfos = new ArrayList<>();
                        for (SearchResultItem item : searchResultItems) {
                            TopicInfo topicInfo = new TopicInfo();
                            topicInfo.feedType = "topic";
                            topicInfo.remoteid = (String) item.remoteid;
                            topicInfo.title = item.title;
                            topicInfos.add(topicInfo);
                        }
                        return topicInfos;
                    }
                });
    }

    /**
     * Subscribing on io means the file work in flatMap stays off the caller's thread; the
     * Observable emits the result field of the server reply.
     */
    public static Observable<String> uploadImage(ImageToUpload image) {
        return Observable.just(image)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<ImageToUpload, Observable<FlapObjectResult<String>>>() {
                    @Override
                    public Observable<FlapObjectResult<String>> call(ImageToUpload image) {
                        File file = new File(image.path);
                        String filePath = file.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds reads only the image header, so width and height are
                        // found without decoding pixels; Android sets them to -1 when the file
                        // cannot be decoded.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        int width = options.outWidth;
                        int height = options.outHeight;

                        String filename = image.filename;
                        String mediaType = HttpUtil.getMimeType(file);
                        // When the type cannot be worked out from the file, the upload is labelled
                        // image/jpeg.
                        if (mediaType == null) {
                            mediaType = "image/jpeg"; // default type
                        }
                        RequestBody body = RequestBody.create(MediaType.parse(mediaType), file);

                        FlapNetwork network = FlapClient.getNetwork();
                        return network.uploadImage(width, height, filename, body);
                    }
                }).map(new Func1<FlapObjectResult<String>, String>() {
                    @Override
                    public String call(FlapObjectResult<String> result) {
                        return result.result;
                    }
                });
    }

    /**
     * Emits the short URL, with the China locale appended where it applies, and the permalink. Any
     * failure shows an error dialog. The createAction value is sent only when inviteToContribute is true;
     * otherwise it is null.
     */
    public static Observable<Pair<String, String>> shortenSection(final FlipboardActivity activity, String sectionId, String title, String imageUrl, boolean inviteToContribute) {
        String createAction = null;
        if (inviteToContribute) {
            createAction = "inviteToContribute";
        }
        FlapNetwork client = getNetwork();
        return client.shortenSection(sectionId, title, imageUrl, createAction)
                .subscribeOn(Schedulers.io())
                .map(new Func1<ShortenSectionResponse, Pair<String, String>>() {
                    @Override
                    public Pair<String, String> call(ShortenSectionResponse response) {
                        // A failed response becomes an error carrying the server's message, so it
                        // reaches the same doOnError as a network failure.
                        if (response.success) {
                            String url = FlipboardManager.appendChinaLocale(response.result);
                            String permalink = response.getPermalink();
                            return new Pair<>(url, permalink);
                        } else {
                            throw new RuntimeException(response.errormessage);
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Runs on the main thread because of observeOn above. It shows the dialog
                        // but does not consume the error, which still reaches the subscriber.
                        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        dialog.setTitle(2131428076);
                        dialog.setMessage(2131427922);
                        dialog.show(activity, "error");
                    }
                })
                .compose(activity.newProgressDialogParams().<Pair<String, String>>progressTransformer())
                ;
    }

    /**
     * Fails with TimeoutException after 10 seconds without a reply, and reports that case as a
     * usage event before the error propagates. A successful short URL is stored as a
     * reference-link extra on the activity's intent, on the io thread before results move to the
     * main thread, where the progress dialog transformer wraps the call.
     */
    public static Observable<ShortenURLResponse> shortenUrl(final FlipboardActivity activity, String url) {
        FlapNetwork client = getNetwork();

        return client.shortenURL(url)
                .subscribeOn(Schedulers.io())
                .timeout(10, TimeUnit.SECONDS)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof TimeoutException) {
                            FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "shorten_url_timeout");
                        }
                    }
                })
                .doOnNext(new Action1<ShortenURLResponse>() {
                    @Override
                    public void call(ShortenURLResponse shortenURLResponse) {
                        if (shortenURLResponse.success && activity != null) {
                            activity.getIntent().putExtra("flipboard.extra.reference.link", shortenURLResponse.result);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.newProgressDialogParams().<ShortenURLResponse>progressTransformer())
                ;
    }

    /**
     * Same 10-second timeout and usage event as shortenUrl, but with no progress dialog and no
     * switch to the main thread; the caller picks the observing thread.
     */
    public static Observable<LengthenURLResponse> lengthenUrl(String url) {
        FlapNetwork client = getNetwork();
        return client.lengthenURL(url)
                .subscribeOn(Schedulers.io())
                .timeout(10, TimeUnit.SECONDS)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof TimeoutException) {
                            FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "lengthen_url_timeout");
                        }
                    }
                });
    }

    public static Observable<List<CommentaryResult.Item>> fetchCommentary(final FeedItem... items) {
        // Maps each activity id to its FeedItem so CommentaryAttacher can find the item that each
        // returned commentary belongs to. A repeated id keeps the last item put but is sent twice
        // in the request list.
        final Map<String, FeedItem> itemsByCommentaryId = new ArrayMap<String, FeedItem>();
        List<String> commentaryIds = new ArrayList<>();
        // Every item is processed
        for (int i = 0, lastIndex = items.length - 1; i <= lastIndex; i++) {
            FeedItem item = items[i];
            itemsByCommentaryId.put(item.getItemActivityId(), item);
            commentaryIds.add(item.getItemActivityId());
            // Cross posts are requested too, and their commentary is attached to the cross-post
            // item itself.
            if (item.crossPosts != null && item.crossPosts.size() > 0) {
                for (FeedItem crosspost : item.crossPosts) {
                    itemsByCommentaryId.put(crosspost.getItemActivityId(), crosspost);
                    commentaryIds.add(crosspost.getItemActivityId());
                }
            }
        }

        if (!FlipboardApplication.enabled) {
            FlipboardManager.sharedInstance.settingsPrefs.getBoolean("use_simple_curation", false);
        }
        // Skips empty results, flattens each result into its items and applies the presence
        // filter. It attaches each item to its FeedItem as a side effect, then collects everything
        // into one list emitted on completion.
        return FlapClient.getNetwork().commentary(commentaryIds, true)
                .subscribeOn(Schedulers.io())
                .filter(new NonEmptyCommentaryFilter())
                .flatMap(new CommentaryItemsFlattener()).filter(new CommentaryPresenceFilter())
                .doOnNext(new CommentaryAttacher(itemsByCommentaryId))
                .lift(OperatorToObservableList.<CommentaryResult.Item>instance());

    }

    /**
     * The report uses the item's own section id when it has one, and otherwise the remote id of
     * the given section.
     */
    public static Observable<FlipboardBaseResponse> flagComment(Section section, FeedItem commentaryItem, String comment, String message) {
        String sectionIdToReport = commentaryItem.getSectionIdToReportWhenFlagged();
        if (sectionIdToReport == null) {
            sectionIdToReport = section.sectionData.remoteid;
        }
        String socialId = commentaryItem.getSocialId();

        String originalPostSourceUrl = null;
        if (commentaryItem.sourceURL != null) {
            originalPostSourceUrl = commentaryItem.sourceURL;
        }

        return getNetwork().flagComment(socialId, sectionIdToReport, originalPostSourceUrl, message, comment)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Only contentGuide.json requests send the stored content guide language and locale; every
     * other file sends null for both.
     */
    public static Observable<retrofit2.Response<ResponseBody>> fetchStaticFile(String filename, String flavor, String variant) {
        String language = null;
        String locale = null;

        if ("contentGuide.json".equals(filename)) {
            language = FlipboardManager.sharedInstance.settingsPrefs.getString("content_guide_language", null);
            locale = FlipboardManager.sharedInstance.settingsPrefs.getString("content_guide_locale", null);
        }

        // The Retrofit Call is created when this method runs, but execute blocks only after
        // subscription, on an io thread. An IOException is rethrown unchecked, so it arrives as
        // onError.
        return Observable
                .just(getNetwork().fetchStaticFile(filename, flavor, variant, language, locale))
                .subscribeOn(Schedulers.io())
                .map(new Func1<retrofit2.Call<ResponseBody>, retrofit2.Response<ResponseBody>>() {
                    @Override
                    public retrofit2.Response<ResponseBody> call(retrofit2.Call<ResponseBody> call) {
                        try {
                            return call.execute();
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                })
                .doOnNext(new Action1<retrofit2.Response<ResponseBody>>() {
                    @Override
                    public void call(retrofit2.Response<ResponseBody> response) {
                        // A response lacking both server headers raises IllegalStateException, so
                        // a page served by something on the network other than the API server is
                        // rejected rather than parsed.
                        boolean hasFlipboardHeaders = response.headers().names().contains("X-Flipboard-Server")
                                || response.headers().names().contains("x-amz-meta-flipboard");

                        if (!hasFlipboardHeaders) {
                            throw new IllegalStateException("Response does not have Acme headers, must have been captured by a login screen on the network");
                        }
                    }
                });
    }

    /**
     * Builds a one-off client per call with the common parameters and tracking but no user
     * parameters. Validator headers are set only when non-null; with only an eTag, for example,
     * the request carries If-None-Match alone. The response is emitted whatever its status, so a
     * 304 reaches the caller as a normal item and the caller must check the code.
     */
    public static Observable<Response> fetchConditional(String uri, String eTag, String if_modified_since) {
        Request.Builder requestBuilder = new Request.Builder();
        if (eTag != null) {
            requestBuilder.header("If-None-Match", eTag);
        }
        if (if_modified_since != null) {
            requestBuilder.header("If-Modified-Since", if_modified_since);
        }

        requestBuilder.url(uri);

        OkHttpClient.Builder httpBuilder = NetworkManager.instance.client.newBuilder();
        httpBuilder.interceptors().add(commonParamsInterceptor);
        httpBuilder.interceptors().add(trackingInterceptor);
        final okhttp3.Call call = httpBuilder.build().newCall(requestBuilder.build());
        return Observable.just(call).subscribeOn(Schedulers.io())
                .map(new Func1<okhttp3.Call, Response>() {
                    @Override
                    public Response call(okhttp3.Call call) {
                        try {
                            return call.execute();
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

}
