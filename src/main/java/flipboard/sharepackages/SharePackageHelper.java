package flipboard.sharepackages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.app.flipping.FlippingBitmap;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.FlapClient;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.Download;
import flipboard.util.SocialHelper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Prepares an item for a share target: a short link for its source URL and, when asked, an image
 * of it saved where the target can read it.
 */
public class SharePackageHelper {

    /**
     * Sends the item's short link (its source URL when shortening fails) and title to the target
     * the intent names, and logs the share with the target's package.
     */
    public static Observable<SharePackage> prepareShare(final FlipboardActivity activity, final Section section, final FeedItem item, final Intent intent, final String navFrom) {
        SharePackage sharePackage = new SharePackage();
        sharePackage.id = item.getIdString();
        sharePackage.sourceURL = item.getSourceURL();
        return Observable.just(sharePackage)
                .compose(shareTransformer(activity, section, item))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<SharePackage>() {
                    @Override
                    public void call(SharePackage sp) {
                        String title = item.getPrimaryItem().getTitle();
                        if (title != null) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        }
                        intent.putExtra(Intent.EXTRA_TEXT, sp.shortURL);
                        activity.startActivity(intent);
                        UsageEvent.EventCategory category = item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item;
                        UsageHelper.buildItemEvent(category, UsageEvent.EventAction.share, section, item, intent.getComponent().getPackageName())
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit();
                    }
                });
    }

    /** Fills in the short link of the package's source URL; the source URL stands in when the server gives none. */
    public static Observable.Transformer<SharePackage, SharePackage> shareTransformer(FlipboardActivity activity, Section section, FeedItem item) {
        return new Observable.Transformer<SharePackage, SharePackage>() {
            @Override
            public Observable<SharePackage> call(Observable<SharePackage> packages) {
                return packages.flatMap(new Func1<SharePackage, Observable<SharePackage>>() {
                    @Override
                    public Observable<SharePackage> call(final SharePackage sp) {
                        return FlapClient.getNetwork().shortenURL(sp.sourceURL)
                                .subscribeOn(Schedulers.io())
                                .map(new Func1<ShortenURLResponse, SharePackage>() {
                                    @Override
                                    public SharePackage call(ShortenURLResponse response) {
                                        sp.shortURL = response.success && response.result != null ? response.result : sp.sourceURL;
                                        return sp;
                                    }
                                })
                                .onErrorReturn(new Func1<Throwable, SharePackage>() {
                                    @Override
                                    public SharePackage call(Throwable e) {
                                        sp.shortURL = sp.sourceURL;
                                        return sp;
                                    }
                                });
                    }
                });
            }
        };
    }

    /**
     * An image of the item saved for sharing: the screen's page when screenshot is set, else the
     * item's own image. Emits null when there is none.
     */
    public static Observable<Uri> getItemImageUri(final FlipboardActivity activity, Section section, FeedItem item, boolean screenshot) {
        String url = item.getPrimaryItem().getImageUrl();
        if (screenshot || url == null) {
            FlippingBitmap page = screenshot ? activity.getFlippingBitmap() : null;
            return Observable.just(page != null ? SocialHelper.saveShareImage(activity, page.createBitmap(null)) : null);
        }
        return Download.fetchBytes(url).map(new Func1<Pair<byte[], String>, Uri>() {
            @Override
            public Uri call(Pair<byte[], String> bytes) {
                Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes.first, 0, bytes.first.length) : null;
                return SocialHelper.saveShareImage(activity, bitmap);
            }
        });
    }
}
