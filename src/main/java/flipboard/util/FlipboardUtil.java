/*
 * Static helpers used across the app: they choose like, share and repost icon drawables from a
 * service's ConfigService, open detail screens for a URL, check locale and RTL conditions,
 * broadcast the signed-in user to companion packages, rewrite CDN hosts per country, downscale and
 * cache shared images with their EXIF tags, walk view trees, post to a magazine through Flap and
 * report errors to Bugsnag. The helpers keep no mutable state of their own; they read shared state
 * from the FlipboardManager and FlipboardApplication singletons. Images flow from getPathFromUri
 * or scaleAndSaveImage into saveShareImage, which writes through saveBitmapAsJpeg and then
 * copyExifAttributes.
 */
package flipboard.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.bugsnag.android.Severity;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLPopoverWindow;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLToast;
import flipboard.gui.HomeFeedTuningMenu;
import flipboard.gui.HomeFeedTuningMenuList;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigService;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FlipboardUtil {

    /**
     * Packages that receive the user-sync broadcast, each addressed one at a time by
     * broadcastUserSync; the last three also appear in boxerPackages.
     */
    private static final String[] syncPackages = {"sstream.app", "com.sec.android.magazinewidget",
            "com.samsung.android.internal.headlines", "com.samsung.android.app.headlines", "com.samsung.android.internal.providers.news",
            "flipboard.boxer.debug", "flipboard.boxer.internal", "flipboard.boxer.app"};
    /**
     * Packages checked by hasApiLibInstalled; any one of them being installed is enough for it to
     * return true.
     */
    private static final String[] boxerPackages = {"flipboard.boxer.app", "flipboard.boxer.internal", "flipboard.boxer.debug"};

    /**
     * Builds a new list in the original order and leaves the input unchanged. An item is kept when
     * the current user has no section for its remoteid or that section is not blocked. Requires
     * FlipboardManager.instance.currentUser to be set.
     */
    public static List<FeedItem> filterVisibleItems(List<FeedItem> items) {
        List<FeedItem> visibleItems = new ArrayList<>();
        for (FeedItem feedItem : items) {
            Section section = FlipboardManager.instance.currentUser.findSection(feedItem.remoteid);
            if (section == null || !section.isBlocked()) {
                visibleItems.add(feedItem);
            }
        }
        return visibleItems;
    }

    /**
     * Maps likeIconStyle to a large or small drawable, treating a null style as thumbsUp. A style
     * not in the switch leaves res at 0, so callers get no resource rather than a fallback icon.
     */
    public static int getLikeIconRes(ConfigService config, boolean largeIcon) {
        int res = 0;

        String style = "thumbsUp";
        if (config.likeIconStyle != null) {
            style = config.likeIconStyle;
        }

        switch (style) {
        case "heart":
            res = largeIcon ? R.drawable.social_heart_button : R.drawable.social_heart_button_small; break;
        case "thumbsUp":
            res = largeIcon ? R.drawable.ic_thumbs_up_large_default : R.drawable.ic_thumbs_up_small_default; break;
        case "star":
            res = largeIcon ? R.drawable.ic_star_large_default : R.drawable.ic_star_small_default; break;
        case "plusOne":
            res = largeIcon ? R.drawable.ic_plus_one_large_default : R.drawable.ic_plus_one_small; break;
        }

        return res;
    }


    /**
     * Returns the reblog or retweet drawable, treating a null shareIconStyle as retweet; any other
     * style yields 0.
     */
    public static int getShareIconRes(ConfigService config) {
        String style = "retweet";
        if (config.shareIconStyle != null) {
            style = config.shareIconStyle;
        }

        if (style.equals("reblog")) {
            return R.drawable.ic_re_blog_default;
        } else if (style.equals("retweet")) {
            return R.drawable.ic_retweet_default;
        }

        return 0;
    }

    /**
     * Only a config id of exactly twitter picks the Twitter icon; a null id or any other service
     * gets the Flipboard icon.
     */
    public static int getServiceIconRes(ConfigService config) {
        if ("twitter".equals(config.id)) {
            return R.drawable.ic_flip_action_twitter;
        } else {
            return R.drawable.ic_flip_action_flipboard;
        }
    }

    /**
     * Unlike getLikeIconRes, every style outside heart, thumbsUp and plusOne falls through to the
     * star drawable, so this never returns 0.
     */
    public static int getDefaultLikeIconRes(ConfigService config) {
        String style = "thumbsUp";
        if (config.likeIconStyle != null) {
            style = config.likeIconStyle;
        }

        int res;
        switch (style) {
        case "heart":
            res = R.drawable.social_heart_button_default; break;
        case "thumbsUp":
            res = R.drawable.social_thumbs_up_default; break;
        case "plusOne":
            res = R.drawable.social_plusone_button_default; break;
        default:
            res = R.drawable.social_star_button_default;
        }

        return res;
    }


    /**
     * Large buttons are tinted brand red and small ones brand yellow in both the default and
     * checked states; the checked flag then shows isLiked.
     */
    public static void updateLikeButton(FLChameleonImageView button, boolean largeIcon, boolean isLiked) {
        button.setDefaultAndCheckedColorResources(largeIcon ? R.color.brand_red : R.color.brand_yellow);
        button.setChecked(isLiked);
    }


    /**
     * Works like updateLikeButton, except that small buttons use brand blue; the boolean is
     * applied as the checked state.
     */
    public static void updateShareButton(FLChameleonImageView button, boolean largeIcon, boolean isLiked) {
        button.setDefaultAndCheckedColorResources(largeIcon ? R.color.brand_red : R.color.brand_blue);
        button.setChecked(isLiked);
    }

    public static int getRepostIconRes(ConfigService config) {
        if ("twitter".equals(config.id)) {
            return R.drawable.social_retweet_button_default;
        } else {
            return R.drawable.ic_magazine_small_default;
        }
    }

    /**
     * Only the reblog style picks the Tumblr post icon; the retweet default and every other style
     * get the active magazine icon.
     */
    public static int getReblogIconRes(ConfigService config) {
        String style = "retweet";
        if (config.shareIconStyle != null) {
            style = config.shareIconStyle;
        }

        if ("reblog".equals(style)) {
            return R.drawable.ic_post_tumblr_default;
        } else {
            return R.drawable.ic_magazine_small_active;
        }
    }

    public static int getPlaceholderIconRes() {
        return R.drawable.ic_magazine_small_grey;
    }

    public static void openArticleShare(Context context, String pageUrl, final String usageNavFrom) {
        // The page travels in the detail_open_url extra; usageNavFrom is the only caller-supplied
        // value passed to createDetailIntent besides the context.
        Intent intent = ActivityUtil.createDetailIntent(context, null, usageNavFrom, true, false, null);
        intent.putExtra("detail_open_url", pageUrl);
        context.startActivity(intent);
    }

    public static void openDetailForResult(Activity activity, String pageUrl) {
        Intent intent = ActivityUtil.createDetailIntent(activity, null, null, true, false, null);
        intent.putExtra("detail_open_url", pageUrl);
        intent.putExtra("use_wide_viewport", false);
        // Request code 101 is the same one FlURLSpan.onClick uses, so the activity receives
        // results from both paths under one code.
        activity.startActivityForResult(intent, 101);
    }

    /** Opens a page in the app's web view. */
    public static void openUrl(Context context, String url) {
        Intent intent = ActivityUtil.createDetailIntent(context, null, null, true, false, null);
        intent.putExtra("detail_open_url", url);
        context.startActivity(intent);
    }

    /** Hands a link to the system: the app's own links come back to its URL handler, others go to the browser. */
    public static void launchUrl(Context context, String url, String navFrom) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("flipboard_nav_from", navFrom));
    }

    public static void setTextColorRes(FLTextIntf view, int colorRes) {
        AndroidUtil.setTextColor((View) view, colorRes);
    }

    /**
     * True when the device language is English or when remove_message_single differs from the
     * English text, meaning a translation exists. False only for a non-English locale that still
     * shows the English string.
     */
    public static boolean isRemoveTextStandard() {
        final String englishRemoveMessage = "All text and attachments will be removed.";
        Locale defaultLocale = Locale.getDefault();

        return defaultLocale.getLanguage().equals("en") || !FlipboardApplication.instance.getString(R.string.remove_message_single).equals(englishRemoveMessage);
    }

    public static boolean isRtlEnabled() {
        // Requires API 17 (JELLY_BEAN_MR1) or newer, an Arabic locale and a device that is not a
        // tablet.
        return isArabicWithMinSdk(true) && !FlipboardApplication.instance.isTablet;
    }

    public static boolean isRtlEnabledLegacy() {
        // RTL support is disabled on tablets
        return isArabicWithMinSdk(false) && !FlipboardApplication.instance.isTablet;
    }

    /**
     * The flag only chooses the minimum SDK: API 17 when true, API 16 (JELLY_BEAN) when false. The
     * language test uses startsWith, so any language code beginning with ar counts.
     */
    private static boolean isArabicWithMinSdk(boolean isRtlEnabled) {
        int minSdkVersion = isRtlEnabled ? Build.VERSION_CODES.JELLY_BEAN_MR1 : Build.VERSION_CODES.JELLY_BEAN;
        return Build.VERSION.SDK_INT >= minSdkVersion && Locale.getDefault().getLanguage().startsWith("ar");
    }

    /**
     * With both API tokens present, or when logging out, one broadcast carrying the ids and tokens
     * goes to each sync package, guarded by the SYNC_USER permission; the action id is 0 for
     * logout and 1 otherwise. Without tokens and not logging out, a real user id (not null and not
     * "0") triggers a token request instead, and this call broadcasts nothing.
     */
    public static void broadcastUserSync(String userid, String tuuid, String serviceName, boolean logout) {
        String accessToken = FlipboardManager.instance.apiAccessToken;
        String refreshToken = FlipboardManager.instance.apiRefreshToken;
        boolean hasValidApiTokens = refreshToken != null && accessToken != null;
        if (hasValidApiTokens || logout) {
            Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_CHANGE");
            intent.putExtra("uid", userid);
            intent.putExtra("tuuid", tuuid);
            intent.putExtra("service_name", serviceName);
            intent.putExtra("sstream.api.action.id", logout ? 0 : 1);
            // Lets the broadcast reach sync packages that are installed but in the stopped state,
            // which Android skips by default.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("sstream.api.access.token", accessToken);
            intent.putExtra("sstream.api.refresh.token", refreshToken);
            for (String syncPackage : syncPackages) {
                // The same intent object is reused; setPackage retargets it before each send, so
                // every broadcast goes to exactly one package.
                intent.setPackage(syncPackage);
                FlipboardApplication.instance.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                Log.logApi(Log.Level.DEBUG, "Broadcast sync intent to api lib package %s [userid: %s]  [service: %s]  [logout: %s] [accessToken: %s]  [refreshToken: %s]",
                        syncPackage, userid, serviceName, logout, Log.maskSecret(6, accessToken), Log.maskSecret(6, refreshToken));
            }
        } else if (userid != null && !userid.equals("0")) {
            Log.logApi(Log.Level.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", userid);
            // Both callbacks only log; this method sends no broadcast after the token arrives.
            FlipboardManager.instance.requestApiToken(new Flap.TypedResultObserver() {
                @Override
                public void notifySuccess(Object apiToken) {
                    Log.logApi(Log.Level.DEBUG, "Successfully fetched api accesstoken from flap");
                }

                @Override
                public void notifyFailure(String message) {
                    Log.logApi(Log.Level.ERROR, "Failed to fetch api accesstoken from flap: %s", message);
                }
            });
        }
    }

    /**
     * Compares every installed package against boxerPackages. Any exception from the package
     * manager is swallowed and reported as not installed.
     */
    public static boolean hasApiLibInstalled() {
        try {
            PackageManager packageManager = FlipboardApplication.instance.getApplicationContext().getPackageManager();
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

            for (PackageInfo packageInfo : packageInfoList) {
                for (String boxerPackage : boxerPackages) {
                    if (packageInfo.packageName.equals(boxerPackage)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Rewrite a Flipboard CDN url to use the CDN host configured for the user's country.
     */
    public static String rewriteCdnUrl(String url, boolean isImage) {
        // An empty or null url, missing config fields or no matching country entry all return the
        // url unchanged.
        if (!TextUtils.isEmpty(url)) {
            ConfigSetting config = FlipboardManager.instance.getConfigSettings();
            if (config.FlipboardCDNHost != null && config.geoCountryCode != null) {
                String cdnHostOriginal = config.FlipboardCDNHost;
                String cdnHostReplacement = null;
                // China builds always use the cn entry, whatever countryCode holds; other builds
                // look up the user's countryCode. When isImage is true the image host is
                // preferred, with the general host as the fallback.
                if (FlipboardManager.isChinaBuild) {
                    ConfigSetting.GeoCountryCode geoCountryCode = config.geoCountryCode.get("cn");
                    if (geoCountryCode != null && geoCountryCode.FlipboardCDNHost != null) {
                        cdnHostReplacement = isImage && geoCountryCode.FlipboardImageCDNHost != null ?
                                geoCountryCode.FlipboardImageCDNHost : geoCountryCode.FlipboardCDNHost;
                    }
                } else if (FlipboardManager.instance.countryCode != null) {
                    ConfigSetting.GeoCountryCode countryCode = config.geoCountryCode.get(FlipboardManager.instance.countryCode);
                    if (countryCode != null && countryCode.FlipboardCDNHost != null) {
                        cdnHostReplacement = isImage && countryCode.FlipboardImageCDNHost != null ?
                                countryCode.FlipboardImageCDNHost : countryCode.FlipboardCDNHost;
                    }
                }

                if (cdnHostReplacement != null) {
                    url = url.replaceAll("((?<=//)|(?<=%2F%2F))" + Pattern.quote(cdnHostOriginal), cdnHostReplacement);
                }
            }
        }

        return url;
    }

    @SuppressWarnings("unchecked")
    public static void executeOnThreadPool(AsyncTask asyncTask) {
        // Runs the task on the app's shared background executor instead of AsyncTask's default
        // executor.
        asyncTask.executeOnExecutor(FlipboardManager.backgroundExecutor);
    }

    public static boolean isLargeScreenResource() {
        // Defaults to true, so a missing large_screen resource is treated as a large screen.
        boolean largeScreen = true;
        try {
            largeScreen = FlipboardApplication.instance.getResources().getBoolean(R.bool.large_screen);
        } catch (Resources.NotFoundException ignored) {
        }

        return largeScreen;
    }

    /**
     * Sends one create/magazine usage event. magazine_type is set only for default magazines, as
     * default_ followed by the title. type is public_mag or private_mag depending on
     * isMagazineVisible.
     */
    public static void submitMagazineUsage(Magazine magazine, String navFrom) {
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        String authStrippedRemoteId = magazine.getAuthStrippedRemoteId();
        if (magazine.magazineIsDefault) {
            usageEvent.set(UsageEvent.CommonEventData.magazine_type, AndroidUtil.concat("default_", magazine.title));
        }
        usageEvent.set(UsageEvent.CommonEventData.magazine_id, authStrippedRemoteId)
                .set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory)
                .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
                .set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    /**
     * Returns the original path when no down-sampling is needed, otherwise the path of a rescaled
     * copy in the cache directory. The first decode reads only the bounds, so no pixels are
     * allocated. maxImagePixels must be non-zero, because a zero limit makes the scaled size zero
     * and createScaledBitmap throws.
     */
    public static String scaleAndSaveImage(Context context, String path, int maxImagePixels) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only outWidth and outHeight are filled in here; no bitmap is returned.
        BitmapFactory.decodeFile(path, options);

        // See if we need to down-sample
        double scaling = ((double) options.outWidth * options.outHeight) / maxImagePixels;
        if (scaling > 1) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // EXIF is read from the original before re-encoding, because the scaled JPEG written
            // by saveShareImage carries none of the original tags.
            ExifInterface exifInterface = new ExifInterface(path);
            // Dividing each side by the square root of the pixel ratio brings the area to about
            // maxImagePixels and keeps the aspect ratio. Example: a 4000x3000 image with a
            // 3,000,000 limit gives scaling 4 and scale 2, so the copy is 2000x1500.
            double scale = Math.sqrt(scaling);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(options.outWidth / scale), (int)(options.outHeight / scale), true);
            // The full-size bitmap is freed at once; saveShareImage recycles the scaled one after
            // writing it.
            bitmap.recycle();
            path = saveShareImage(context, scaledBitmap, exifInterface);
        }
        return path;
    }

    /**
     * Tries to find a file path for a given URI. First tries to break down the URI using the Android media
     * database; if no path is found there, falls back to decoding the image from an InputStream and saving it.
     *
     * @param inUri    The URI to resolve
     * @param activity The Activity to use when querying the Android media database
     * @return The file path, or null of no file could be found.
     */
    public static String getPathFromUri(Uri inUri, Activity activity) {
        String path = null;
        if (inUri != null) {
            Uri uri = inUri;
            try {
                // URIs from the com.android.gallery3d provider are rewritten to the
                // com.google.android.gallery3d authority before the query.
                if (inUri.toString().startsWith("content://com.android.gallery3d.provider")) {
                    uri = Uri.parse(inUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                }

                String[] projection = {MediaStore.Images.Media.DATA};
                // managedQuery ties the cursor's lifecycle to the activity, which is why it is not
                // closed here.
                Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow
                            (MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    // An empty result ends the lookup with null at once and skips the stream
                    // fallback below.
                    if (cursor.getCount() == 0) {
                        return null;
                    }

                    path = cursor.getString(column_index);
                } else {
                    // With no cursor the URI's own path component is used, so the stream fallback
                    // runs only when that is also null.
                    path = uri.getPath();
                }

                // Could not find it on the local file system
                // Try to acquire it using the InputStream
                if (path == null) {
                    try {
                        // The decoded stream is saved through saveShareImage without EXIF; a
                        // stream that does not decode as an image leaves path null.
                        Bitmap bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
                        if (bitmap != null) {
                            path = saveShareImage(activity, bitmap, null);
                        }
                    } catch (IOException e) {
                        Log.mainLog.warn("Error sharing image to somewhere else, %s", e);
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as getColumnIndexOrThrow finding no DATA column, is
                // printed, and whatever path was found so far is returned.
                e.printStackTrace();
            }
        }
        return path;
    }

    @SuppressLint("InlinedApi")
    private static String saveShareImage(Context activity, Bitmap bitmap, ExifInterface exif) throws IOException {
        // Every call writes the same share_image.jpg in the cache dir and deletes the old file
        // first, so a path returned earlier now points at the newest image.
        File f = activity.getCacheDir();
        StringBuilder cachedImgPath = new StringBuilder(f.getAbsolutePath());
        if (cachedImgPath.charAt(cachedImgPath.length() - 1) != '/') {
            cachedImgPath.append("/");
        }
        cachedImgPath.append("share_image.jpg");

        File saveFile = new File(cachedImgPath.toString());
        saveFile.delete();
        saveFile.createNewFile();
        saveBitmapAsJpeg(bitmap, saveFile);

        // Clean it up
        bitmap.recycle();

        // The bitmap passed in has been recycled above, so callers must not use it after this
        // returns. Bitmap.compress writes no EXIF, so the listed tags are copied from the source
        // when one is given.
        if (exif != null) {
            ExifInterface exif2 = new ExifInterface(saveFile.getAbsolutePath());

            List<String> attributes = new ArrayList<>();
            attributes.add(ExifInterface.TAG_F_NUMBER);
            attributes.add(ExifInterface.TAG_EXPOSURE_TIME);
            attributes.add(ExifInterface.TAG_ISO_SPEED_RATINGS);
            attributes.add(ExifInterface.TAG_GPS_ALTITUDE);
            attributes.add(ExifInterface.TAG_GPS_ALTITUDE_REF);
            attributes.add(ExifInterface.TAG_DATETIME);
            attributes.add(ExifInterface.TAG_FLASH);
            attributes.add(ExifInterface.TAG_FOCAL_LENGTH);
            attributes.add(ExifInterface.TAG_GPS_DATESTAMP);
            attributes.add(ExifInterface.TAG_GPS_LATITUDE);
            attributes.add(ExifInterface.TAG_GPS_LATITUDE_REF);
            attributes.add(ExifInterface.TAG_GPS_LONGITUDE);
            attributes.add(ExifInterface.TAG_GPS_LONGITUDE_REF);
            attributes.add(ExifInterface.TAG_GPS_PROCESSING_METHOD);
            attributes.add(ExifInterface.TAG_GPS_TIMESTAMP);
            attributes.add(ExifInterface.TAG_IMAGE_LENGTH);
            attributes.add(ExifInterface.TAG_IMAGE_WIDTH);
            attributes.add(ExifInterface.TAG_MAKE);
            attributes.add(ExifInterface.TAG_MODEL);
            attributes.add(ExifInterface.TAG_ORIENTATION);
            attributes.add(ExifInterface.TAG_WHITE_BALANCE);

            copyExifAttributes(exif, exif2, attributes);
        }
        return saveFile.getAbsolutePath();
    }

    /**
     * Only tags present in the source are set, and absent ones stay unset in the destination.
     * saveAttributes then rewrites the destination file once for all tags.
     */
    private static void copyExifAttributes(ExifInterface exifSrc, ExifInterface exifDest, List<String> attributes) throws IOException {
        for (String attribute : attributes) {
            String propertyVal = exifSrc.getAttribute(attribute);
            if (propertyVal != null) {
                exifDest.setAttribute(attribute, propertyVal);
            }
        }
        exifDest.saveAttributes();
    }

    /**
     * Returns the first email-shaped substring in the names of Google-type accounts, or null when
     * none match. find() lets the address sit inside a longer name. Any Throwable, such as a
     * missing accounts permission, is logged and gives null.
     */
    public static String getGoogleAccountEmail(Context context) {
        String possibleEmail = null;
        // Get the name of the Google account
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            for (Account account : accounts) {
                String possibleEmailAddress = account.name;
                Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(possibleEmailAddress);
                if (matcher.find()) {
                    return matcher.group();
                }
            }
        } catch (Throwable t) {
            Log.mainLog.debug("%-E", t);
        }

        return possibleEmail;
    }

    /**
     * Walks the whole subtree depth first, in child order. A matching child is passed to the
     * callback and its own children are still searched, so nested matches are all reported.
     * isInstance guards the unchecked cast.
     */
    public static <T extends View> void forEachChildOfType(ViewGroup parent, Class<T> type, Callback<T> callback) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (type.isInstance(child))
                callback.call((T) child);
            if (child instanceof ViewGroup) {
                forEachChildOfType((ViewGroup) child, type, callback);
            }
        }
    }

    /**
     * Climbs parent by parent and calls the callback once, for the nearest ancestor of the type.
     * Nothing happens if v is not itself a ViewGroup. The climb stops at the first parent that is
     * neither a match nor a ViewGroup.
     */
    public static <T extends View> void findAncestorOfType(View v, Class<T> type, Callback<T> callback) {
        if (v instanceof ViewGroup) {
            ViewGroup p = (ViewGroup) v;
            if (p.getParent() instanceof View) {
                View view = (View) p.getParent();
                if (type.isInstance(view)) {
                    callback.call((T) view);
                } else if (view instanceof ViewGroup) {
                    findAncestorOfType(view, type, callback);
                }
            }
        }
    }

    public static void setHtmlText(TextView view, String htmlText) {
        Spanned spanned = Html.fromHtml(htmlText);
        view.setText(spanned);

        if (spanned.length() > 0) {
            // Spans come from the parsed HTML, but each replacement is applied to a copy of the
            // view's current text; since the characters are the same, the original start and end
            // offsets stay valid.
            URLSpan[] urlSpans = spanned.getSpans(0, spanned.length() - 1, URLSpan.class);
            if (urlSpans.length > 0) {
                for (URLSpan urlSpan : urlSpans) {
                    int start = spanned.getSpanStart(urlSpan);
                    int end = spanned.getSpanEnd(urlSpan);
                    FlURLSpan span = new FlURLSpan(urlSpan.getURL());
                    // Copying view.getText() on every pass keeps the spans swapped in by earlier
                    // iterations, so after the loop every URLSpan has become an FlURLSpan.
                    SpannableString spannableText = new SpannableString(view.getText());
                    spannableText.removeSpan(urlSpan);
                    spannableText.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    view.setText(spannableText);
                }

                // LinkMovementMethod is needed for the TextView to pass taps to the spans'
                // onClick.
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static void animateViewTo(final View view, final Rect targetRect, int moveMode, Rect circularRevealRect) {
        animateViewToWithCallback(view, targetRect, moveMode, circularRevealRect, null);
    }

    public static void animateViewToWithCallback(final View view, final Rect targetRect, int moveMode, Rect circularRevealRect, final Runnable callback) {
        final int left = view.getLeft();
        final int top = view.getTop();
        // Only the top-left corner is compared. If it already matches, the view is laid out
        // straight to the target rect, size included, with no animation, and the callback is
        // posted to run later rather than called inline.
        if (left == targetRect.left && top == targetRect.top) {
            view.layout(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);
            if (callback != null) {
                FlipboardManager.instance.post(callback);
            }
        } else {
            // The Move object is not kept; constructing it, with the callback handed over, is all
            // this branch does.
            new FLAnimation.Move(view, moveMode, targetRect, circularRevealRect, callback);
        }
    }

    /**
     * Sends taps on HTML links to the detail screen for the URL instead of using URLSpan's default
     * behavior.
     */
    public static class FlURLSpan extends URLSpan {

        public FlURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View view) {
            // The view's context must be a FlipboardActivity, or the cast below throws
            // ClassCastException.
            Intent intent = ActivityUtil.createDetailIntent(view.getContext(), null, null, true, false, null);
            intent.putExtra("detail_open_url", getURL());
            ((FlipboardActivity) view.getContext()).startActivityForResult(intent, 101);
        }
    }

    public static void preloadContent() {
        Load.evictCache();
        Download.awaitCache();
    }

    /** Leaves a breadcrumb that the next crash report carries. */
    public static void logBreadcrumb(String message) {
        Bugsnag.leaveBreadcrumb(message);
    }

    public static void checkUiThread(String usage) {
        // Off the main thread this reports a WARNING to Bugsnag instead of throwing, so execution
        // continues.
        if (!AndroidUtil.isMainThread(usage)) {
            reportError(new RuntimeException("checkUIThread failed"), ErrorSeverity.WARNING, null);
        }
    }

    /**
     * Takes the first non-null target in this order: the item's own target, the section data's,
     * then that of the user's magazine whose remote id matches the section. The section-level
     * steps run only when section.meta is non-null, and section itself must not be null.
     */
    public static String getMagazineTarget(Section section, FeedItem item) {
        String magazineTarget = null;
        if (item != null) {
            magazineTarget = item.magazineTarget;
        }

        if (magazineTarget == null && section.meta != null) {
            magazineTarget = section.sectionData.magazineTarget;
        }

        if (magazineTarget == null && section.meta != null) {
            Magazine magazine = FlipboardManager.instance.currentUser.findMagazine(section.sectionData.remoteid);
            if (magazine != null) {
                magazineTarget = magazine.magazineTarget;
            }
        }

        return magazineTarget;
    }

    public static void saveBitmapAsJpeg(Bitmap bitmap, File file) {
        try {
            // Writes JPEG at quality 80. The stream is closed in finally even if compress throws.
            // An IOException is logged, not rethrown, so callers cannot see a failed write.
            OutputStream fop = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fop);
            } finally {
                fop.close();
            }
        } catch (IOException e) {
            Log.mainLog.error("%-E", e);
        }
    }

    public static void composeFlapPost(final FlipboardActivity activity, final Magazine magazine, final String text, String localUrl) {
        List<String> targets = new ArrayList<>();
        // The post goes to exactly one target, the magazine's magazineTarget.
        targets.add(magazine.magazineTarget);
        // The network call runs on the io scheduler. The map turns a result whose success is false
        // into an error that reaches onError. The stream is bound to the activity's lifecycle and
        // delivered on the main thread.
        Observable composeObservable = FlapClient.getNetwork().compose(text, magazine.service, localUrl, magazine.remoteid, targets, null)
                .subscribeOn(Schedulers.io())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        FlapObjectResult stringFlapObjectResult = (FlapObjectResult) o;
                        if (!stringFlapObjectResult.success) {
                            throw new RuntimeException("Flap returned false");
                        }
                        return (String) stringFlapObjectResult.result;
                    }
                })
                .compose(BindTransformer.bindActivity(activity))
                .observeOn(AndroidSchedulers.mainThread());
        FlipboardActivity.ProgressDialogParams params = activity.newProgressDialogParams().setMessage(R.string.composing_message);
        params.delayed = true;

        composeObservable.compose(params.progressTransformer())
                .subscribe(new ObserverAdapter() {

                    @Override
                    public void onNext(Object s) {
                        FLToast.showMessage(activity, String.format(activity.getApplicationContext().getString(R.string.social_compose_toast), magazine.title));
                    }

                    @Override
                    public void onCompleted() {
                        // Only completion sets RESULT_OK and finishes the activity; an error
                        // leaves it open with a toast.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        String message;
                        // The error text depends only on whether the network is usable now, not on
                        // the actual failure.
                        if (!NetworkManager.instance.isNetworkUsable()) {
                            message = activity.getString(R.string.communication_error_no_network_dialog);
                        } else {
                            message = activity.getString(R.string.compose_error_message);
                        }
                        activity.getToast().showWithIcon(R.drawable.progress_alert_exclamation, message);
                    }
                });
    }

    public static void showTuningPopover(Section section, FeedItem item, View targetView, String usageNavFrom) {
        // item must be non-null, since its source domain and related topics are read below.
        final FLPopoverWindow popover = new FLPopoverWindow(AndroidUtil.findActivity(targetView.getContext()), targetView);

        final HomeFeedTuningMenu menu = (HomeFeedTuningMenu) popover.contentView.findViewById(R.id.home_feed_tuning_menu);
        menu.setHomeFeedTuningMenuListener(new HomeFeedTuningMenu.HomeFeedTuningMenuListener() {
            @Override
            public void onTuningChanged() {
                popover.dismiss();
            }
        });
        menu.feedItem = item;
        menu.section = section;
        menu.navFrom = usageNavFrom;

        HomeFeedTuningMenuList tuningList = menu.tuningList;
        tuningList.feedItem = item;
        tuningList.section = section;

        String domain = item.sourceDomain;
        boolean hasDomain = !android.text.TextUtils.isEmpty(domain);
        // An empty or null source domain hides the whole domain row instead of showing blank text.
        if (!hasDomain) {
            tuningList.domainLayout.setVisibility(View.GONE);
        } else {
            tuningList.domainText.setText(domain);
        }

        menu.sectionLinks = item.getRelatedTopics();
        Resources resources = targetView.getResources();
        popover.setArrowOffsets(resources.getColor(R.color.brand_red), resources.getColor(R.color.brand_red), 0);
        popover.setTriangleSize(resources.getDimensionPixelSize(R.dimen.triangle_width), resources.getDimensionPixelSize(R.dimen.triangle_height));
        popover.show();

        // The open_tuner usage event is submitted only after the popover has been shown.
        UsageEvent usageEvent = UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.open_tuner, section, item, null);
        usageEvent.set(UsageEvent.CommonEventData.nav_from, usageNavFrom).submit();
    }

    /**
     * Maps each of the app's three levels one-to-one onto the Bugsnag Severity that reportError
     * passes on.
     */
    public enum ErrorSeverity {
        INFO(Severity.INFO),
        WARNING(Severity.WARNING),
        ERROR(Severity.ERROR);

        final Severity bugsnagSeverity;

        ErrorSeverity(Severity bugsnagSeverity) {
            this.bugsnagSeverity = bugsnagSeverity;
        }
    }

    /**
     * Reports the throwable to Bugsnag with the given severity. If a message is supplied it is
     * attached to the report as extra event info.
     * @param throwable
     * @param severity
     * @param msg
     */
    public static void reportError(Throwable throwable, ErrorSeverity severity, String msg) {
        if (msg == null) {
            Bugsnag.getClient().notify(throwable, severity.bugsnagSeverity);
        } else {
            MetaData metaData = new MetaData();
            metaData.addToTab("Event info", "Extra info", msg);
            Bugsnag.getClient().notify(throwable, severity.bugsnagSeverity, metaData);
        }
    }

    /** A build made for debugging; it skips the forced-upgrade check. */
    public static boolean isDebugBuild() {
        // Reads the DEBUGGABLE flag from the installed application's info.
        return (FlipboardApplication.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Empties the app's cache directories. */
    public static void clearCacheDirectories() {
        // Only the contents of each cache dir are deleted, not the dirs themselves. A null
        // external cache dir, as when external storage is absent, or a null listing is skipped.
        Context context = FlipboardApplication.instance;
        for (File dir : new File[]{context.getCacheDir(), context.getExternalCacheDir()}) {
            File[] files = dir == null ? null : dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                JavaUtil.deleteRecursively(files[i]);
            }
        }
    }
}
