/*
 * Shows a full-screen web view that loads an authorization URL taken from the launching intent,
 * with JavaScript on and password saving off. Page events go to a CredentialsWebViewClient, and
 * the cancel button goes to a CancelClickListener; both are given this activity.
 */
package com.pridatia.TitaniumBackup.cloud.googleDrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import com.pridatia.TitaniumBackup.R;

import unnamed.CancelClickListener;
import unnamed.CredentialsWebViewClient;

public final class AskCredentialsWebActivity extends Activity
{
    private static final String TAG = AskCredentialsWebActivity.class.getName();

    public static String getTag()
    {
        return TAG;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_screen_webview);

        final WebView webView = (WebView) findViewById(R.id.my_web_view);
        final Button button_cancel = (Button) findViewById(R.id.button_cancel);

        final Intent mIntent = getIntent();
        // The caller must put the URL under exactly this extra key.
        final String KEY_AUTHORIZE_URL = mIntent.getStringExtra("com.example.intent.extra.KEY_AUTHORIZE_URL");

        // The client is attached before loadUrl, so it also receives the first page load.
        webView.setWebViewClient(new CredentialsWebViewClient(this));
        // 0 = SCROLLBARS_INSIDE_OVERLAY
        webView.setScrollBarStyle(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.loadUrl(KEY_AUTHORIZE_URL);
        button_cancel.setOnClickListener(new CancelClickListener(this));
    }
}
