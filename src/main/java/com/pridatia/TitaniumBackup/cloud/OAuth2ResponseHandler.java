package com.pridatia.TitaniumBackup.cloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.backup.GoogleDriveStorage;

/**
 * An {@link Activity} that receives the {@code OAuth 2.0} redirect of the Google Drive authorization
 * and hands the result back to {@link GoogleDriveStorage}.
 */
public final class OAuth2ResponseHandler extends Activity {

    private static final String TAG = OAuth2ResponseHandler.class.getName();

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Uri intentData = intent.getData();

        // Only a redirect with exactly this scheme and path is handled. Any other intent,
        // including one with no data, just closes the activity.
        if (intentData == null
                || !"com.acmedev.titaniumbackup".equals(intentData.getScheme())
                || !"/oauth2redirect/gdrive".equals(intentData.getPath())) {
            // Not the Google Drive redirect: nothing to do.
        } else {
            // Read the authorization result.
            final String errorParam = intentData.getQueryParameter("error");
            if (errorParam != null) {
                Log.e(TAG, "Google Drive authorization failed: " + errorParam);
                // Report the failure (without a result intent)
                GoogleDriveStorage.onActivityResult(Activity.RESULT_CANCELED, null, this);
            } else {
                // If the redirect has neither "error" nor "code", authCode is null and is still
                // passed on with RESULT_OK.
                final String authCode = intentData.getQueryParameter("code");

                // Pass the authorization code back
                final Intent result = new Intent();
                result.putExtra("com.acmedev.intent.extra.KEY_CODE", authCode);
                GoogleDriveStorage.onActivityResult(Activity.RESULT_OK, result, this);
            }
        }
        // Every path ends here, so this activity never stays open after onCreate.
        finish();
    }

}
