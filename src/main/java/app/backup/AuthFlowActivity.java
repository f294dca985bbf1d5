package app.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pridatia.TitaniumBackup.R;

/**
 * Box sign-in: shows the Box OAuth2 page in a web view, exchanges the returned code for tokens
 * and finishes with the AuthManager.AuthResult as "authinfo" (or RESULT_CANCELED).
 */
public class AuthFlowActivity extends Activity {
    static boolean authStarted;
    static ProgressDialog progressDialog;

    AuthWebView webView;
    /** 0 while the sign-in page shows, 1 once a code is being exchanged. */
    int loadState;
    private AuthRequest session;

    public static Intent createIntent(Context context, String clientId, String clientSecret, String redirectUrl, boolean loginViaApp) {
        return new Intent(context, AuthFlowActivity.class).putExtra("client_id", clientId)
                .putExtra("client_secret", clientSecret).putExtra("redirect_uri", redirectUrl);
    }

    static void sendResultBroadcast(Context context, boolean success) {
        context.sendBroadcast(new Intent(context.getPackageName() + ".BOX_AUTH_RESULT")
                .setPackage(context.getPackageName()).putExtra("success", success));
    }

    static String errorMessage(AuthFlowActivity activity, Throwable error) {
        String message = activity.getString(R.string.OAuth_failed, activity.getString(R.string.provider_boxNet));
        return error == null ? message : message + " " + error.getMessage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String clientId = intent.getStringExtra("client_id"), redirectUrl = intent.getStringExtra("redirect_uri"), state = Utils2.randomId();
        session = new AuthRequest(this, null, clientId, intent.getStringExtra("client_secret"), null);
        webView = new AuthWebView(this, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebView.AuthWebViewClient(this, redirectUrl, state));
        setContentView(webView);
        Uri.Builder url = Uri.parse(BoxConfig.authUrl).buildUpon().appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId).appendQueryParameter("state", state);
        if (redirectUrl != null) url.appendQueryParameter("redirect_uri", redirectUrl);
        webView.loadUrl(url.build().toString());
    }

    /** Exchanges the code in the background; AuthResultCallback finishes the activity. */
    void handleAuthCode(String code) {
        if (loadState != 0) return;
        loadState = 1;
        progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
        AuthRequest.EXECUTOR.submit(AuthManager.getInstance().create(session, code).addCallback(new AuthResultCallback(this, session)));
    }

    void showError(AuthWebView.ErrorInfo error) {
        new ShowErrorRunnable(this, errorMessage(this, null)).run();
    }

    void onResult(AuthWebView.ErrorInfo error) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
