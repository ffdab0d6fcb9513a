/*
 * Turns a list of candidate ads from the app's ad server into the single ad to show, fetching
 * content from Facebook or DFP where a candidate needs it. handleNetworkAds sends each candidate
 * to handleFacebookAd, handleDfpAd or linkAdToItem. The first two return a ReplaySubject that a
 * network callback fills in later, and any failure falls back to the unchanged ad. Results are
 * sorted so real ads come before no_ads, and the first one is emitted. linkAdToItem and
 * createFacebookAdItem wrap feed items in native-ad posts that point back to the ad, and Facebook
 * requests share a once-a-minute throttle kept in this object's state.
 */
package flipboard.util

import android.os.SystemClock
import android.text.TextUtils
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import flipboard.app.FlipboardApplication
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.rx.OneByOne
import java.io.IOException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.ReplaySubject
import rx.subjects.SerializedSubject

/**
 * Handles requesting an ad to show from supported third party ad networks.
 */
object NativeAdHelper {

    // Handle both Facebook and Flipboard advertisements that can include third party network data.
    @JvmStatic
    fun handleNetworkAds(ads: List<Ad>): Observable<Ad> {
        // The network handlers run after observeOn(mainThread), which handleDfpAd checks for.
        // Sorting moves to the computation scheduler.
        return Observable.just(ads)
                .flatMap(OneByOne<Ad>())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { ad ->
                    when {
                        // onErrorResumeNext replaces any error from these branches, including the
                        // unknown-type error, with the original ad, so a failed candidate still
                        // reaches the sort.
                        ad.ad_type == "native_facebook" -> handleFacebookAd(ad)
                        ad.ad_type == "full-page-dfp" -> handleDfpAd(ad)
                        // Ads from the app's own server need no network call; their items are only
                        // linked.
                        ad.isValid && !ad.isThirdPartyNetworkAd -> {
                            linkAdToItem(ad)
                            Observable.just(ad)
                        }
                        else -> Observable.error<Ad>(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
                    }.onErrorResumeNext { Observable.just(ad) }
                }
                .observeOn(Schedulers.computation())
                .toSortedList { ad1, ad2 ->
                    if (ad1.isNoAd) {
                        // The comparator keeps input order within each group, using the position
                        // in the original list. For example, [no_ad A, ad B, no_ad C, ad D] sorts
                        // to B, D, A, C and the map below emits B. indexOf works because the
                        // handlers emit the same Ad objects they were given.
                        if (ad2.isNoAd) {
                            // both are flipboard no_ads, keep the order the same.
                            return@toSortedList ads.indexOf(ad1) - ads.indexOf(ad2)
                        }
                        // an ad always goes before a no_ad
                        return@toSortedList 1
                    }
                    if (ad2.isNoAd) {
                        // ad1 is not a no_ad, but ad2 is, keep ad1 before.
                        return@toSortedList -1
                    }
                    // neither are no_ads keep the order the same
                    ads.indexOf(ad1) - ads.indexOf(ad2)
                }
                .map { sortedAds -> sortedAds[0] }
    }

    /**
     * Asks DFP for a custom template ad using the ad's unit and template ids. Returns a subject
     * that later emits the same Ad with DFP assets attached, or an error if loading or attaching
     * fails. Must be called on the UI thread.
     */
    @JvmStatic
    fun handleDfpAd(flintAd: Ad): Observable<Ad> {
        FlipboardUtil.checkUiThread("NativeAdHelper:handleDFPAd")

        // ReplaySubject keeps the result for subscribers that arrive after the loader callback has
        // fired. SerializedSubject serializes the calls made from the loader callbacks.
        val ad = SerializedSubject(ReplaySubject.create<Ad>())

        val adLoader = AdLoader.Builder(FlipboardApplication.instance, flintAd.dfp_unit_id)
                .forCustomTemplateAd(flintAd.dfp_template_id, { dfpNativeAd: NativeCustomTemplateAd ->
                    try {
                        val validFlintAd = attachDfpAssets(dfpNativeAd, flintAd)
                        linkAdToItem(validFlintAd)
                        ad.onNext(validFlintAd)
                        ad.onCompleted()
                    } catch (e: Exception) {
                        // An attach failure, such as no usable image, becomes an error that
                        // handleNetworkAds turns back into the plain ad.
                        ad.onError(e)
                    }
                }, { _, assetName ->
                    FLAdManager.log.info("DFP AD: should we log clicks when they happen? %s", assetName)
                })
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(statusCode: Int) {
                        FLAdManager.log.info("onAdFailedToLoad (%s)", statusCode)
                        ad.onError(IOException("Google error code " + statusCode))
                        // After onError the subject is already terminated, so this onCompleted has
                        // no effect and subscribers see only the error.
                        ad.onCompleted()
                    }
                }).build()
        FLAdManager.log.info("Loading DFP ad")
        adLoader.loadAd(PublisherAdRequest.Builder().build())

        return ad
    }

    /**
     * Points the ad's feed item back at the ad and does nothing when the ad has no item. For a
     * group, every inner post is linked too. For a single item that is not a promoted video, the
     * ad's item is replaced by a new native-ad post with the same id that wraps the original.
     * Promoted videos are linked but not wrapped.
     */
    @JvmStatic
    fun linkAdToItem(flintAd: Ad) {
        val item = flintAd.item ?: return
        item.flintAd = flintAd
        if (item.isGroup) {
            for (innerPost in item.items) {
                innerPost.flintAd = flintAd
            }
        } else if (!item.isPromotedVideo) {
            item.hideCaretIcon = true

            // Wrap the lone item in a native-ad post
            val adPost = FeedItem()
            adPost.type = "native-ad"
            adPost.refersTo = item
            adPost.id = item.id
            adPost.flintAd = flintAd
            flintAd.item = adPost
        }
    }

    /**
     * Copies DFP images onto the server ad's assets by dfp_asset_id and points every hot spot at
     * DFP's click_url. Assets whose image is missing are dropped. Example: of three assets, if
     * only one image comes back, one asset remains. If none remain, a single asset is built from
     * the master image; if that image is also missing, the method throws.
     */
    @JvmStatic
    fun attachDfpAssets(dfpAd: NativeCustomTemplateAd, flintAd: Ad): Ad {
        var helperUrl: String? = dfpAd.getText("click_url")?.toString();
        var helperValue: String? = null

        // attach the dfp assets to the flint ad
        for (asset in flintAd.assets) {
            asset.drawable = dfpAd.getImage(asset.dfp_asset_id)?.drawable

            for (hotSpot in asset.hot_spots) {
                hotSpot.click_url = helperUrl
                // The first non-empty click_value across all hot spots is remembered for the
                // fallback hot spot built below.
                if (helperValue == null && !TextUtils.isEmpty(hotSpot.click_value)) {
                    helperValue = hotSpot.click_value
                }
            }
        }

        // clear any assets that failed to create a drawable
        flintAd.assets = flintAd.assets.filter { it.drawable != null }

        // if no assets were sent back, create one from the master image
        if (flintAd.assets.isEmpty()) {
            // The fallback asset and its one hot spot both take the image's intrinsic size, so the
            // hot spot covers the whole image.
            val masterImage = dfpAd.getImage(dfpFallbackAssetId())?.drawable
            if (masterImage != null) {
                val asset = Ad.Asset()
                asset.drawable = masterImage
                asset.width = masterImage.intrinsicWidth
                asset.height = masterImage.intrinsicHeight
                asset.dfp_asset_id = dfpFallbackAssetId()

                val hotSpot = Ad.HotSpot()
                hotSpot.width = masterImage.intrinsicWidth
                hotSpot.height = masterImage.intrinsicHeight
                // use the value from the flint ad server if it exists, otherwise use the
                // one from dfp
                hotSpot.click_value = flintAd.click_value ?: helperValue
                hotSpot.click_url = helperUrl

                asset.hot_spots = listOf(hotSpot)
                asset.allowLetterbox = true
                flintAd.assets = listOf(asset)
            }
        }

        if (flintAd.assets.isEmpty()) {
            throw IllegalArgumentException("None of the assets in the ad were valid")
        }

        // The DFP ad object stays attached to the server ad once at least one asset is usable.
        flintAd.dfpAd = dfpAd
        return flintAd
    }

    /**
     * Requests a Facebook native ad for the ad's placement id. Returns a subject that emits the
     * ad, with a wrapping feed item, once Facebook loads it. It errors at once on China builds or
     * when the throttle blocks the request.
     */
    @JvmStatic
    fun handleFacebookAd(flintAd: Ad): Observable<Ad> {
        val fbAd = if (FlipboardManager.isChinaBuild) null else {
            val now = SystemClock.elapsedRealtime()
            // lastFacebookRequest starts at 0, so the time since boot must first pass 60_000 ms.
            // Example: with the last request at 10_000, a call at 65_000 is skipped (55_000 is not
            // over 60_000) and one at 70_001 goes ahead. The time is recorded before loading, so
            // failed loads still count.
            if (now - lastFacebookRequestTime() > facebookRequestInterval()) {
                recordFacebookRequest(now)
                NativeAd(FlipboardApplication.instance, flintAd.placement_id)
            } else {
                FLAdManager.log.debug("not enough time has passed to request a native facebook ad")
                null
            }
        }

        val ad = SerializedSubject(ReplaySubject.create<Ad>())
        if (fbAd != null) {
            fbAd.setAdListener(object : com.facebook.ads.AdListener {
                override fun onError(facebookAd: com.facebook.ads.Ad, adError: AdError?) {
                    val errorMsg: String = adError?.let {
                        Format.format("Facebook error %s (%s)", it.errorMessage, it.errorCode)
                    } ?: "Facebook error, error object is null"
                    // Only onError is signalled here, which ends the subject.
                    ad.onError(IOException(errorMsg))
                }

                override fun onAdLoaded(facebookAd: com.facebook.ads.Ad) {
                    FLAdManager.log.debug("native facebook ad loaded")
                    // The ad's item becomes the native-ad post from createFacebookAdItem, which
                    // holds the Facebook ad object.
                    flintAd.item = createFacebookAdItem(fbAd, flintAd)
                    ad.onNext(flintAd)
                    ad.onCompleted()
                }

                override fun onAdClicked(facebookAd: com.facebook.ads.Ad) {
                    // Clicks are logged with the server ad's click value and tracking urls.
                    FLAdManager.logAdClick(flintAd.click_value, flintAd.click_tracking_urls)
                    FLAdManager.log.debug("native facebook ad clicked")
                }
            })
            FLAdManager.log.debug("requesting native facebook ad")
            fbAd.loadAd()
        } else {
            // This covers both China builds and throttled calls, which handleNetworkAds turns back
            // into the plain ad.
            ad.onError(RuntimeException("No Facebook native ad object"))
        }

        return ad
    }

    /**
     * Builds a post from the Facebook ad's title, body, social context, call-to-action and cover
     * image, with sharing, liking and replying turned off. The post is wrapped in a native-ad post
     * that carries the Facebook ad and the server ad. With no cover image, placeholder text and a
     * placeholder image URL carrying the current elapsed time are used instead.
     */
    @JvmStatic
    fun createFacebookAdItem(fbAd: NativeAd, flintAd: Ad): FeedItem {
        val item = FeedItem()
        // The inner post and the wrapper get different ids built from the Facebook ad id: this
        // prefix here, and "ad-" on the wrapper.
        item.id = "synthetic-facebook-ad-post" + fbAd.id
        item.type = "post"

        val image: NativeAd.Image?
        if (fbAd.isAdLoaded) {
            image = fbAd.adCoverImage
        } else {
            image = null
        }

        val itemImage: Image
        if (image == null) {
            item.title = "Test Facebook ad, they didn't return anything"
            item.strippedExcerptText = "Facebook often returns little text"

            itemImage = Image(null, "http://lorempixel.com/720/400?param" + SystemClock.elapsedRealtime(), null, null, null, null)
            itemImage.original_width = 796
            itemImage.original_height = 416
        } else {
            // image is non-null only when isAdLoaded was true, so these checks repeat that test.
            item.title = if (fbAd.isAdLoaded) fbAd.adTitle else null
            item.strippedExcerptText = if (fbAd.isAdLoaded) fbAd.adBody else null
            item.authorDisplayName = if (fbAd.isAdLoaded) fbAd.adSocialContext else null
            item.callToActionText = if (fbAd.isAdLoaded) fbAd.adCallToAction else null
            itemImage = Image(null, image.url, null, null, null, null)
            itemImage.original_width = image.width
            itemImage.original_height = image.height
        }

        item.canShareLink = false
        item.canShare = false
        item.canLike = false
        item.canReply = false
        item.hideCaretIcon = true
        item.image = itemImage

        item.flintAd = flintAd

        val adPost = FeedItem()
        adPost.type = "native-ad"
        adPost.refersTo = item
        adPost.id = "ad-" + fbAd.id
        adPost.facebookNativeAd = fbAd
        adPost.flintAd = flintAd

        return adPost
    }

    /** The DFP template asset that holds the ad's whole image. */
    private fun dfpFallbackAssetId() = "MasterImage"

    // Facebook native ads are requested at most once a minute.
    private var lastFacebookRequest = 0L

    /**
     * This state is shared by every call, read and written without locking. In handleNetworkAds it
     * is reached only on the main thread.
     */
    private fun lastFacebookRequestTime() = lastFacebookRequest

    /**
     * The throttle interval is in milliseconds, measured against SystemClock.elapsedRealtime.
     */
    private fun facebookRequestInterval() = 60_000L

    private fun recordFacebookRequest(time: Long) {
        lastFacebookRequest = time
    }
}
