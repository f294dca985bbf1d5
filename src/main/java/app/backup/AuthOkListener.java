package app.backup;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.TextView;

/** Answers the web view's HTTP authentication with the name and password typed in the dialog. */
final class AuthOkListener implements DialogInterface.OnClickListener {
    private final View view;
    private final HttpAuthHandler handler;

    AuthOkListener(AuthWebView.AuthWebViewClient client, View view, HttpAuthHandler handler) {
        this.view = view;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.proceed(((TextView) view.findViewById(android.R.id.text1)).getText().toString(),
                ((TextView) view.findViewById(android.R.id.text2)).getText().toString());
    }
}
