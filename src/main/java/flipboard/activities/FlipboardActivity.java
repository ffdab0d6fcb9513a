package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.trello.rxlifecycle.android.ActivityEvent;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlippingBitmap;
import flipboard.gui.FLToast;
import flipboard.gui.FlipUIController;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLProgressDialog;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.LifecycleActivity;
import flipboard.util.ActivityUtil;
import flipboard.util.Callback;
import flipboard.util.FixSamsungCrashFactory;
import flipboard.util.Log;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Base of the app's screens: wraps the content in a bottom sheet, tracks the running screens,
 * hands results of started activities to listeners, gives the back press to registered listeners
 * first, shows progress dialogs and toasts, and closes on a swipe to the right when gestures are on.
 */
public abstract class FlipboardActivity extends AppCompatActivity implements LifecycleActivity {
    public static final Log activityLog = Log.forName("activity");
    private static final List<FlipboardActivity> activities = new ArrayList<>();

    public final FlipboardManager flipboardManager = FlipboardManager.sharedInstance;
    public final SharedPreferences sharedPreferences = flipboardManager.settingsPrefs;
    public final SharedPreferences prefs = sharedPreferences;
    public boolean created;
    public boolean resumed;
    public boolean activityActive;
    public boolean finishing;
    public boolean launchedByFlipboard;
    public boolean firstLaunchRedirect = true;
    public long resumeTime;
    public long activeTime;
    public boolean gesturesEnabled = true;
    public boolean gesturesSuspended;
    public boolean savedGesturesEnabled;
    public boolean bottomSheetEnabled = true;
    public BottomSheetLayout bottomSheet;
    public NetworkStateObserver networkObserver;
    /** An item to save for later once the user signed in to a read-later service (request code 1). */
    public FeedItem feedItem;

    private View contentView;
    private FLToast toast;
    private FLProgressDialog progressDialog;
    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();
    private final List<Integer> resultRequestCodes = new ArrayList<>();
    private final PublishSubject<Boolean> permissionResults = PublishSubject.create();
    private GestureDetector gestureDetector;
    /** The screen's flipping view; the swipe-back gesture is off while it flips. */
    private FlipTransitionViews flipView;
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnBackPressedListener {
        boolean handleBackPress();
    }

    @Override
    public final Observable<ActivityEvent> lifecycle() {
        return lifecycleSubject.asObservable();
    }

    /** Name of the screen in usage events. */
    public abstract String getCurrentScreenName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Samsung devices build the layouts' text views and buttons through the app's own factory
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            LayoutInflaterCompat.setFactory2(getLayoutInflater(), new FixSamsungCrashFactory());
        }
        super.onCreate(savedInstanceState);
        launchedByFlipboard = getIntent().getBooleanExtra("launched_by_flipboard_activity", false);
        activities.add(this);
        applyOrientationLock();
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // A quick swipe to the right, clearly more sideways than up or down, goes back
                if (gesturesEnabled && down != null && velocityX > 1000 && Math.abs(up.getX() - down.getX()) > 2 * Math.abs(up.getY() - down.getY())) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });
        created = true;
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    protected void applyOrientationLock() {
        // pref_app_mode "0" keeps every screen in portrait
        setRequestedOrientation("0".equals(flipboardManager.settingsPrefs.getString("pref_app_mode", "2")) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        contentView = view;
        if (bottomSheetEnabled) {
            bottomSheet = new BottomSheetLayout(this);
            bottomSheet.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            super.setContentView(bottomSheet);
        } else {
            super.setContentView(view);
        }
    }

    /** The screen's own content, without the bottom sheet around it. */
    public View getContentView() {
        return contentView;
    }

    /** The outermost view of the screen's content. */
    public View getContentRootView() {
        return bottomSheet != null ? bottomSheet : contentView;
    }

    /** Keeps view as the content that setContentView shows, for screens that build their views in code. */
    public void registerContentView(View view) {
        contentView = view;
    }

    public FLToolbar getToolbar() {
        return (FLToolbar) findViewById(R.id.toolbar);
    }

    public void setSupportActionBar(FLToolbar toolbar) {
        super.setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        activityActive = true;
        resumeTime = System.currentTimeMillis();
        flipboardManager.currentActivity = this;
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        resumed = false;
        activityActive = false;
        activeTime += System.currentTimeMillis() - resumeTime;
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        activities.remove(this);
        if (networkObserver != null) {
            NetworkManager.instance.removeObserver(networkObserver);
        }
        if (flipboardManager.currentActivity == this) {
            flipboardManager.currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null && gesturesEnabled && (flipView == null || !flipView.isFlipping())) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void attachFlipView(FlipTransitionViews flipView) {
        this.flipView = flipView;
    }

    /** Turns the swipe-back gesture off until the screen turns it on again; the old setting is kept. */
    public void suspendGestures() {
        if (!gesturesSuspended) {
            savedGesturesEnabled = gesturesEnabled;
            gesturesSuspended = true;
        }
        gesturesEnabled = false;
    }

    /** Runs callback with every open screen of the given class. */
    public static <T extends FlipboardActivity> void forEachActivity(Class<T> type, Callback<T> callback) {
        for (FlipboardActivity activity : new ArrayList<>(activities)) {
            if (type.isInstance(activity)) {
                callback.call(type.cast(activity));
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // The started screen knows it was opened from inside the app
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    public void startActivityAndFinish(Intent intent) {
        startActivity(intent);
        finish();
    }

    /** Starts intent; listener hears its result. */
    public void startActivityWithResult(Intent intent, int requestCode, ActivityResultListener listener) {
        resultRequestCodes.add(requestCode);
        resultListeners.add(listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && feedItem != null) {
            if (resultCode == RESULT_OK) {
                SocialHelper.saveForLater(feedItem, this);
            }
            feedItem = null;
        }
        int index = resultRequestCodes.indexOf(requestCode);
        if (index >= 0) {
            resultRequestCodes.remove(index);
            ActivityResultListener listener = resultListeners.remove(index);
            if (listener != null) {
                listener.onResult(requestCode, resultCode, data);
            }
        }
    }

    /** Emits once whether the permission is granted, asking the user when it is not yet. */
    public Observable<Boolean> requestPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        return permissionResults.first();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionResults.onNext(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(listener);
        }
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // The listener added last hears the back press first
        for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
            if (backPressedListeners.get(i).handleBackPress()) {
                return;
            }
        }
        super.onBackPressed();
        onBackHandled();
    }

    /** Runs after a back press closed the screen, e.g. to set its exit transition. */
    protected void onBackHandled() {
    }

    /** The toolbar's back arrow. */
    public void goBack() {
        navigateUp();
    }

    public void navigateUp() {
        onBackPressed();
    }

    /** Opens the first screen of the app and closes this one. */
    public void navigateToRootScreen(String navFrom) {
        ActivityUtil.openFirstTab(this, navFrom);
        finish();
    }

    protected void restartActivity() {
        finish();
        startActivity(getIntent());
    }

    /** Applies the user's full-screen setting to the window of a screen that allows it. */
    public void setupWindow(boolean allowFullscreen) {
        if (allowFullscreen && prefs.getBoolean("fullscreen", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Called when the network comes back while the screen is open. */
    protected void handleNetworkReconnect() {
    }

    /** The page shown as a flipping bitmap when sharing, if the screen has one. */
    public FlippingBitmap getFlippingBitmap() {
        return null;
    }

    /** Moves items out of a magazine: each opens the flip sheet, and once flipped elsewhere it is removed from section. */
    public void moveItems(final Section section, final List<FeedItem> items) {
        if (!items.isEmpty()) {
            final FeedItem item = items.get(0);
            FlipUIController flipUI = new FlipUIController(this, section, item, "move", new FlipUIController.OnFlipFinishedListener() {
                @Override
                public void onFlipFinished() {
                    bottomSheet.dismissSheet(new Runnable() {
                        @Override
                        public void run() {
                            moveItems(section, new ArrayList<>(items.subList(1, items.size())));
                        }
                    });
                    SocialHelper.removeFromMagazine(FlipboardActivity.this, item, section);
                }
            });
            bottomSheet.showWithSheetView(flipUI.view);
        }
    }

    /** Empties the clipboard while copyLink fetches the short link, so nothing stale is pasted meanwhile. */
    public void prepareForCopyLink() {
        AndroidUtil.copyToClipboard(this, "");
    }

    public void applyOpaqueBackground() {
        getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    public FLToast getToast() {
        if (toast == null) {
            toast = new FLToast(this);
        }
        return toast;
    }

    public void showDialogSafely(FLAlertDialog.Builder builder) {
        if (!isFinishing()) {
            builder.show();
        }
    }

    public void dismissDialogSafely(DialogInterface dialog) {
        // The dialog may outlive its window when the screen closed meanwhile
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            activityLog.warn("dismissing dialog: %s", e);
        }
    }

    public ProgressDialogParams newProgressDialogParams() {
        return new ProgressDialogParams();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * The app blocks versions older than the config's AppMinimumVersion: the screen closes after
     * telling the user to upgrade from AppDownloadURL.
     */
    public void checkForceUpgrade() {
        ConfigSetting settings = flipboardManager.getConfigSettings();
        if (settings.AppMinimumVersion != null && compareVersions(FlipboardApplication.getAppVersion(), settings.AppMinimumVersion) < 0) {
            final String url = settings.AppDownloadURL;
            FLAlertDialog.Builder builder = new FLAlertDialog.Builder(this);
            builder.setMessage(R.string.upgrade_required_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (url != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    finish();
                }
            });
            FLAlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    /** Compares dotted version numbers part by part, e.g. "4.0.9" < "4.0.10". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0) - (i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Watches the network; handleNetworkReconnect runs when it becomes usable again. */
    public class NetworkStateObserver implements Observer<NetworkManager, Boolean, Boolean> {
        private boolean usable = NetworkManager.instance.isNetworkUsable();

        public NetworkStateObserver() {
            NetworkManager.instance.addObserver(this);
        }

        @Override
        public void onNotify(NetworkManager manager, Boolean offline, Boolean wifi) {
            boolean wasUsable = usable;
            usable = manager.isNetworkUsable();
            if (usable && !wasUsable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleNetworkReconnect();
                    }
                });
            }
        }
    }

    /** A progress dialog: its message, whether back cancels it, and whether it waits before showing. */
    public class ProgressDialogParams {
        public int message = R.string.loading;
        public boolean cancelable = true;
        public boolean delayed;
        /** Set from show() until the work is done. */
        boolean pending;

        public ProgressDialogParams setMessage(int message) {
            this.message = message;
            return this;
        }

        public void show() {
            pending = true;
            if (delayed) {
                flipboardManager.postDelayed(500L, new Runnable() {
                    @Override
                    public void run() {
                        showNow();
                    }
                });
            } else {
                showNow();
            }
        }

        void showNow() {
            // A delayed dialog is not shown once the work finished or the screen closed
            if (isFinishing() || !pending) {
                return;
            }
            dismissProgressDialog();
            progressDialog = new FLProgressDialog(FlipboardActivity.this, message);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }

        /** Shows the dialog while the observable runs. */
        public <T> Observable.Transformer<T, T> progressTransformer() {
            return new Observable.Transformer<T, T>() {
                @Override
                public Observable<T> call(Observable<T> observable) {
                    return observable.doOnSubscribe(new rx.functions.Action0() {
                        @Override
                        public void call() {
                            show();
                        }
                    }).doOnTerminate(new rx.functions.Action0() {
                        @Override
                        public void call() {
                            pending = false;
                            dismissProgressDialog();
                        }
                    });
                }
            };
        }
    }
}
