package flipboard.service;

import com.facebook.CallbackManager;

import flipboard.toolbox.JavaUtil;

import java.util.List;

public class FacebookApiHelper{

    public CallbackManager callbackManager;
    public final List<String> readPermissions;

    public FacebookApiHelper(){
        // The comma-separated permission list comes from config and is split without trimming.
        String[] rawReadPermissions = FlipboardManager.instance.getConfigSettings().FacebookSingleSignOnReadPermissions.split(",");
        this.readPermissions = JavaUtil.asList(rawReadPermissions);
        // Facebook login results reach the SDK only through this callback manager.
        callbackManager = CallbackManager.Factory.create();
    }

    public interface LoginResultHandler {
        void onLoginSuccess();

        void onLoginError(String message);
    }
}
