package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.model.FeedItem;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Log;
import flipboard.util.SocialHelper;

import java.util.Set;

/**
 * Flips a link into a magazine: the first URL of the shared text (another app's ACTION_SEND, or
 * an item's link) or a section link. The screen is the flip sheet and closes with it.
 */
public class ShareActivity extends FlipboardActivity {
    public static final Log log = Log.forName("share");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null) {
            text = intent.getStringExtra("sectionLink");
        }
        Set<String> urls = AndroidUtil.extractUrls(text != null ? text : "", 0);
        if (urls.isEmpty()) {
            log.info("nothing to flip in %s", text);
            FLToast.showError(this, getString(R.string.share_content_error));
            finish();
            return;
        }
        final FeedItem item = new FeedItem("post");
        item.sourceURL = urls.iterator().next();
        item.title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String navFrom = intent.getStringExtra("flipboard.extra.navigating.from");
        final String from = navFrom != null ? navFrom : "share";
        setContentView(new FrameLayout(this));
        bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                finish();
            }
        });
        bottomSheet.post(new Runnable() {
            @Override
            public void run() {
                SocialHelper.flipItem(ShareActivity.this, null, null, item, from);
            }
        });
    }

    @Override
    public String getCurrentScreenName() {
        return "share";
    }
}
