package flipboard.toolbox;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Helpers for views, screens, intents and the device.
 */
public class AndroidUtil {
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\bhttps?://[^\\s\"'<>]+");

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static float getScreenWidthDp() {
        return metrics().widthPixels / metrics().density;
    }

    /** The screen's smallest side is at least 600dp. */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(float dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(int px, Context context) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** Anti-aliased text with subpixel positioning. */
    public static void setupPaint(Paint paint) {
        paint.setFlags(paint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /** Only touches the view when the visibility really changes. */
    public static void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /** Only touches the view when the text really changes. */
    public static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
    }

    /** Empty text hides the view (GONE); any other text is shown. */
    public static void setTextOrHide(TextView view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void setTextColor(View view, int colorRes) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(view.getResources().getColor(colorRes));
        }
    }

    public static void setLayerType(View view, int layerType) {
        if (view.getLayerType() != layerType) {
            view.setLayerType(layerType, null);
        }
    }

    public static boolean isVisible(View view) {
        return view.isShown();
    }

    /** Collapses runs of white space to one space and trims the ends. */
    public static String prepareText(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /** Mixes the two colors half and half, channel by channel. */
    public static int blendColors(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2, (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2, (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    /** The activity a context is, or wraps; null when there is none. */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The nearest ancestor of the view that is of the given type, or null. */
    public static <T> T findParent(View view, Class<T> type) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
        }
        return null;
    }

    public static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /**
     * Fills out (a new array when null) with the view's position relative to the other view,
     * measured on screen so the two may be in different windows, and returns it.
     */
    public static int[] getRelativeLocation(View view, View relativeTo, int[] out) {
        if (out == null) {
            out = new int[2];
        }
        int[] origin = getLocationOnScreen(relativeTo);
        view.getLocationOnScreen(out);
        out[0] -= origin[0];
        out[1] -= origin[1];
        return out;
    }

    public static Rect getRelativeRect(View view, View relativeTo) {
        int[] location = getRelativeLocation(view, relativeTo, null);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** Every other child of each ancestor of the view, up to and including the root. */
    public static List<View> getSiblingViews(View view, View root) {
        List<View> siblings = new ArrayList<>();
        View child = view;
        while (child != root && child.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) != child) {
                    siblings.add(parent.getChildAt(i));
                }
            }
            child = parent;
        }
        return siblings;
    }

    /** Sets clipChildren on each ancestor of the view, up to and including the root. */
    public static void setAncestorsClipChildren(View view, View root, boolean clipChildren) {
        View child = view;
        while (child != root && child.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) child.getParent();
            parent.setClipChildren(clipChildren);
            child = parent;
        }
    }

    public static boolean isEventInRect(MotionEvent event, Rect rect) {
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    /** The event's coordinates, taken in the view's parent, fall inside the view. */
    public static boolean isEventInView(MotionEvent event, View view) {
        return event.getX() >= view.getLeft() && event.getX() < view.getRight()
                && event.getY() >= view.getTop() && event.getY() < view.getBottom();
    }

    public static ObjectAnimator createShakeAnimation(View view) {
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(500);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Context context, View view, int flags) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, flags);
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static boolean isMainThread(String usage) {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Throws when called on the main thread; from names the caller in the message. */
    public static void checkThread(String from) {
        if (isMainThread(from)) {
            throw new IllegalStateException(from + " must not run on the main thread");
        }
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread(null)) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void executeJavascript(WebView webView, String script) {
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    public static void openInBrowser(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An intent that opens the url in another app made for it: browsers (apps that open any web
     * address), this app (by package or by the given name) and blacklisted packages are left out.
     * Null when no such app is installed.
     */
    public static Intent findAppIntentForUrl(Context context, String url, String ownAppName, List<String> packageBlacklist) {
        PackageManager pm = context.getPackageManager();
        Set<String> browsers = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/")), 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            if (browsers.contains(packageName) || packageName.equals(context.getPackageName())
                    || (packageBlacklist != null && packageBlacklist.contains(packageName))
                    || String.valueOf(info.loadLabel(pm)).equals(ownAppName)) {
                continue;
            }
            return intent.setClassName(packageName, info.activityInfo.name);
        }
        return null;
    }

    /** The app's process is known and not in the foreground. */
    public static boolean isAppInBackground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * The system web view's user agent with the characters an HTTP header cannot carry taken out,
     * and whether any had to be taken out. The agent is null when it cannot be had.
     */
    public static Pair<String, Boolean> getDefaultUserAgent(Context context) {
        String agent;
        try {
            agent = WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            agent = System.getProperty("http.agent");
        }
        if (agent == null) {
            return new Pair<>(null, false);
        }
        StringBuilder sb = new StringBuilder(agent.length());
        for (int i = 0; i < agent.length(); i++) {
            char c = agent.charAt(i);
            if (c > '\u001f' && c < '\u007f') {
                sb.append(c);
            }
        }
        return new Pair<>(sb.toString(), sb.length() != agent.length());
    }

    /** The http(s) links in the text that are longer than minLength, in order of appearance. */
    public static Set<String> extractUrls(String text, int minLength) {
        Set<String> urls = new LinkedHashSet<>();
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            if (matcher.group().length() > minLength) {
                urls.add(matcher.group());
            }
        }
        return urls;
    }

    /** A directory of that name in the external cache when there is one, else in the internal cache. */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File base = context.getExternalCacheDir();
        return new File(base != null ? base : context.getCacheDir(), uniqueName);
    }

    /** A file in the named cache directory, which is made when missing; null when it cannot be. */
    public static File getCacheFile(Context context, String directory, String name) {
        File dir = getDiskCacheDir(context, directory);
        return dir.isDirectory() || dir.mkdirs() ? new File(dir, name) : null;
    }

    public static long getAvailableBytes(File path) {
        return new StatFs(path.getPath()).getAvailableBytes();
    }

    /**
     * When the running code was built: the time of classes.dex in the app's package, or where the
     * code runs from class files, the time this class was compiled.
     */
    public static Date getBuildDate(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            return new Date(apk.getEntry("classes.dex").getTime());
        } catch (Exception e) {
            try {
                URL classFile = AndroidUtil.class.getResource("AndroidUtil.class");
                return new Date(classFile.openConnection().getLastModified());
            } catch (Exception e2) {
                throw new IllegalStateException("build date not found", e2);
            }
        }
    }
}
