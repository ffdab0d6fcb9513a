// Stand-in for the Helpshift support SDK (com.helpshift.support): opens a conversation with the
// app's support desk. There is no support desk here, so nothing is opened.
package com.helpshift.support;

import android.app.Activity;

public final class Support {
    private Support() {
    }

    public static void showConversation(Activity activity) {
    }
}
