package app.backup;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

final class AuthCancelListener implements DialogInterface.OnClickListener {
    private final HttpAuthHandler handler;

    AuthCancelListener(AuthWebView.AuthWebViewClient client, HttpAuthHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.cancel();
    }
}
