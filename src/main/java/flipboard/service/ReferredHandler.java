package flipboard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;

import rx.Observable;

/**
 * Receives the install referrer (com.android.vending.INSTALL_REFERRER). When the app was
 * installed from a shared short link, the link is lengthened so the first launch can open what
 * was shared.
 */
public class ReferredHandler extends BroadcastReceiver {
    /** How long the first launch waits for the lengthened link before going on without it. */
    public static final long timeoutMillis = 10000;
    /** The lengthened referral link, or null when the install had no short link. */
    public static Observable<LengthenURLResponse> referralObservable;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        String url = Uri.decode(referrer);
        int start = url.indexOf("http");
        if (start >= 0) {
            FlipboardManager.log.info("install referral: %s", url);
            referralObservable = FlapClient.lengthenUrl(url.substring(start)).cache();
        }
    }
}
