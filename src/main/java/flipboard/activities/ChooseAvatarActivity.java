package flipboard.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.toolbox.JavaUtil;
import flipboard.util.Load;

import java.io.IOException;
import java.util.Map;

import okio.Okio;

/**
 * Base of the screens where the user picks a new avatar. A tap on the avatar (android:onClick
 * "chooseAvatar") opens the image picker; the picked image is uploaded as the account's avatar and
 * its URL becomes avatarPaths[0], which starts as the current avatar. getPageId names the screen.
 */
public abstract class ChooseAvatarActivity extends FlipboardActivity {
    public final String[] avatarPaths = new String[1];

    public abstract String getPageId();

    @Override
    public String getCurrentScreenName() {
        return getPageId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = flipboardManager.currentUser.getAccount("flipboard");
        if (account != null) {
            avatarPaths[0] = account.userService.getProfileImage();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        showAvatar();
    }

    public void chooseAvatar(View v) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 301);
    }

    final void showAvatar() {
        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        if (avatar != null && avatarPaths[0] != null) {
            Load.newLoader(this).load(avatarPaths[0]).into(avatar);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 301 || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri image = data.getData();
        String mimeType = getContentResolver().getType(image);
        byte[] bytes;
        try {
            bytes = Okio.buffer(Okio.source(getContentResolver().openInputStream(image))).readByteArray();
        } catch (IOException | NullPointerException e) {
            FLToast.showError(this, getString(R.string.update_account_failed_new));
            return;
        }
        flipboardManager.new UploadAvatarRequest(flipboardManager.currentUser).start(bytes, mimeType != null ? mimeType : "image/jpeg", new Flap.TypedResultObserver<Map<String, Object>>() {
            @Override
            public void notifySuccess(final Map<String, Object> result) {
                flipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        avatarPaths[0] = JavaUtil.getString(result, "result");
                        showAvatar();
                    }
                });
            }

            @Override
            public void notifyFailure(String errorMessage) {
                flipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        FLToast.showError(ChooseAvatarActivity.this, getString(R.string.update_account_failed_new));
                    }
                });
            }
        });
    }
}
