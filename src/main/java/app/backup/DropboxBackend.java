/*
 * Implements Dropbox as a backend for the cloud-backup base class: it signs in with an Android
 * auth flow, stores the resulting token, builds a Dropbox client and lists, uploads, downloads and
 * deletes backup files in a per-folder path under the account root. The file operations all go
 * through the shared client field, which is set only by a successful login in buildRemoteRoot or
 * by finishAuthorization, so one of those must run first. Authorization runs in order:
 * handleConfirm marks authPending and launches the SDK's auth activity, then finishAuthorization
 * reads the returned token, builds a client and starts AuthThread. That thread checks the account
 * off the main thread, saves the token, and posts a success or failure runnable on the handler.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.users.FullAccount;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This class contains all Dropbox-specific logic for performing backups. */
public final class DropboxBackend extends CloudSync {

    static final String TAG = DropboxBackend.class.getName();

    /**
     * Last constructed backend; the static auth entry points and runnables reach the client,
     * context and startSync only through it, so they need a backend to exist first.
     */
    static DropboxBackend instance = null;
    private final String appKey;
    /**
     * Null until a login or authorization succeeds; login resets it to null on failure, and
     * AuthThread does so when the account check fails.
     */
    DbxClientV2 client;
    /**
     * Set by handleConfirm and cleared by finishAuthorization, so a redirect result only starts an
     * AuthThread when this backend asked for it.
     */
    private boolean authPending;

    public DropboxBackend(Context context) {
        super(context);
        instance = this;
        appKey = "YOUR_DROPBOX_APP_KEY";
        authPending = false;
    }

    /**
     * Removes both the last-sync timestamp kept under the same key getBackupName returns and the
     * stored OAuth2 token; commit writes each change synchronously before returning.
     */
    public static void clearCredentials(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("dropboxLastSyncTimestamp");
        editor.commit();
        SharedPreferences accessSp = context.getSharedPreferences(context.getPackageName()
                + "_accessTokens", Context.MODE_PRIVATE);
        SharedPreferences.Editor accessSpEditor = accessSp.edit();
        accessSpEditor.remove("dropbox_accessTokenV2");
        accessSpEditor.commit();
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.dropbox_app_name);
    }

    public static final class Credentials implements AccessToken {
        public final String accessToken;
        /**
         * A missing token key reads as null, which isValid reports as an invalid credential.
         */
        public Credentials(SharedPreferences sp) {
            accessToken = sp.getString("dropbox_accessTokenV2", null);
        }
        @Override
        public final boolean isValid() {
            return accessToken != null;
        }
    }

    @Override
    final protected String getBackupName() {
        return "dropboxLastSyncTimestamp";
    }

    @Override
    final protected String readServerUrl(SharedPreferences sp) {
        return PrefUtils.getDropboxBackupLocation(sp);
    }

    @Override
    final protected String readUserName(SharedPreferences sp) {
        return PrefUtils.getDropboxBackupLabels(sp);
    }

    @Override
    final protected AccessToken loadToken(SharedPreferences sp) {
        return new Credentials(sp);
    }

    public static final class RemoteEntry extends CloudSync.RemoteEntry {
        public RemoteEntry(String name, long size) {
            super(name, size);
        }
    }

    /**
     * A client on Dropbox's hosts, or on the server that the setting dropboxServerUrl names (e.g.
     * http://localhost:8080): the SDK's https URLs then go to that server, path and query kept.
     */
    private DbxClientV2 newClient(String accessToken) {
        final String server = PreferenceManager.getDefaultSharedPreferences(context).getString("dropboxServerUrl", null);
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(appKey);
        if (server != null) {
            config.withHttpRequestor(new HttpRequestor() {
                private String onServer(String url) {
                    return server + url.substring(url.indexOf('/', "https://".length()));
                }
                @Override
                public Response doGet(String url, Iterable<Header> headers) throws IOException {
                    return StandardHttpRequestor.INSTANCE.doGet(onServer(url), headers);
                }
                @Override
                public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                    return StandardHttpRequestor.INSTANCE.startPost(onServer(url), headers);
                }
                @Override
                public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                    return StandardHttpRequestor.INSTANCE.startPut(onServer(url), headers);
                }
            });
        }
        return new DbxClientV2(config.build(), accessToken);
    }

    /**
     * Verifies the token by fetching the current account; any exception is logged and swallowed,
     * and the client is kept only when a display name was obtained, so a null return also leaves
     * client null.
     */
    private String login(Credentials token, Context context) {
        DbxClientV2 newClient = null;
        String loggedInAs = null;
        try {
            newClient = newClient(token.accessToken);

            final FullAccount account = newClient.users().getCurrentAccount();
            if (account != null) {
                loggedInAs = account.getName().getDisplayName();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while performing login.", e);
        }
        client = loggedInAs != null ? newClient : null;
        return loggedInAs;
    }

    @Override
    final protected String buildRemoteRoot(AccessToken accessToken, final Context context) {
        return login((Credentials) accessToken, context);
    }

    @Override
    final protected int getMaxFiles(SharedPreferences sp) {
        return PrefUtils.getDropboxMaxBackupsPerApp(sp);
    }

    @Override
    final protected int getDetailResId() {
        return R.string.dropbox_account_detail;
    }

    /**
     * Pages through the folder listing by cursor until the server reports no more entries, then
     * keeps only file entries (folders and other metadata are skipped) keyed by file name with
     * their sizes; any listing error yields null rather than a partial map.
     */
    private HashMap listRemoteFiles(final String remoteFolderName) {
        List<Metadata> entries;
        try {
            entries = new ArrayList<Metadata>();
            ListFolderResult result;
            String cursor = null;
            while (true) {
                if (cursor == null) {
                    result = client.files().listFolder("/" + remoteFolderName);
                } else {
                    result = client.files().listFolderContinue(cursor);
                }
                entries.addAll(result.getEntries());
                if (!result.getHasMore()) break;
                cursor = result.getCursor();
                // A missing cursor while more pages remain would make the next listFolderContinue
                // call impossible, so the listing is abandoned.
                if (cursor == null) {
                    Log.e(TAG, "ListFolderResult.getCursor() returned a null cursor");
                    return null;
                }
            }
        } catch (DbxException ex) {
            Log.e(TAG, "Failed to enumerate Dropbox files.", ex);
            return null;
        }

        final HashMap<String, DropboxBackend.RemoteEntry> result = new HashMap<String, DropboxBackend.RemoteEntry>();
        for (final Metadata entry : entries) {
            if (!(entry instanceof FileMetadata)) continue;
            FileMetadata fileMetadata = (FileMetadata) entry;
            result.put(fileMetadata.getName(), new DropboxBackend.RemoteEntry(fileMetadata.getName(), fileMetadata.getSize()));
        }
        return result;
    }

    @Override
    final protected Map<String, RemoteEntry> listEntries(final String remoteFolderName,
                                                         boolean reportErrors) {
        // Attempt to create the remote folder in case it doesn't exist:
        try {
            // Creating the folder first makes the listing below valid on a first backup; a path
            // conflict means the folder already exists and is the only createFolder error allowed
            // through.
            client.files().createFolder("/" + remoteFolderName);
        } catch (CreateFolderErrorException ex) {
            if (!ex.errorValue.isPath() || !ex.errorValue.getPathValue().isConflict()) {
                Log.e(TAG, "Failed to create remote folder.", ex);
                return null;
            }
        } catch (DbxException ex) {
            Log.e(TAG, "Failed to create remote folder.", ex);
            return null;
        }
        return listRemoteFiles(remoteFolderName);
    }

    @Override
    final protected CloudSync.TransferStatus uploadFile(final StorageFile file, final String remoteFolderName,
                                                         final CloudSync.ProgressListener listener) {
        // Delete any existing backup with the same name:
        String remoteFilename = "/" + remoteFolderName + "/" + file.getName();

        try {
            try {
                client.files().delete(remoteFilename);
            } catch (DeleteErrorException e) {
                // A not-found lookup just means there was no previous backup; any other delete
                // error is rethrown and ends in the Throwable handler as an internal error.
                if (!(e.errorValue.isPathLookup() && e.errorValue.getPathLookupValue().isNotFound())) {
                    Log.e(TAG, "Got a non-404 server exception while attempting to delete the remote file.", e);
                    throw e;
                }
            }
            // A null metadata result counts as a server error; thrown failures are sorted by the
            // handlers below, with the more specific Dropbox exceptions caught before Throwable.
            CloudSync.TransferStatus status = DropboxUploader.upload(client, file, remoteFilename, listener) != null
                    ? CloudSync.TransferStatus.SUCCESS : CloudSync.TransferStatus.FAILED_SERVER_ERROR;
            return status;
        } catch (UploadErrorException e) {
            // Only a path error whose reason is insufficient space maps to the space status; every
            // other upload error is reported as a network error.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().getReason().isInsufficientSpace()) {
                Log.e(TAG, "Dropbox file upload failed (insufficient storage).", e);
                return CloudSync.TransferStatus.FAILED_INSUFFICIENT_SERVER_SPACE;
            } else {
                Log.e(TAG, "Dropbox file upload failed: I/O error.", e);
                return CloudSync.TransferStatus.FAILED_NETWORK_ERROR;
            }
        } catch (NetworkIOException u) {
            Log.e(TAG, "Dropbox file upload failed: I/O error.", u);
            return CloudSync.TransferStatus.FAILED_NETWORK_ERROR;
        } catch (Throwable e) {
            Log.e(TAG, "Dropbox file upload failed.", e);
            return CloudSync.TransferStatus.FAILED_INTERNAL_ERROR;
        }
    }

    /**
     * Streams the remote file at /folder/name straight into the local file; each failure type is
     * mapped to a network-error outcome, and the finally block closes the stream on every path.
     */
    private CloudSync.Outcome downloadFile(final String remoteFolderName, final DropboxBackend.RemoteEntry backup, final StorageFile file, final CloudSync.ProgressListener listener) {
        OutputStream out = null;
        try {
            out = file.openOutputStream2("application/octet-stream");
            client.files().download("/" + remoteFolderName + "/" + backup.name).download(out);
            out.close();
            return CloudSync.Outcome.SUCCESS;
        } catch (NetworkIOException e) {
            Log.e(TAG, "Dropbox file download failed (network error).", e);
            return CloudSync.Outcome.FAILED_NETWORK_ERROR;
        } catch (IOException e) {
            Log.e(TAG, "Dropbox file download failed (network error).", e);
            return CloudSync.Outcome.FAILED_NETWORK_ERROR;
        } catch (DbxException e) {
            Log.e(TAG, "Dropbox file download failed.", e);
            return CloudSync.Outcome.FAILED_NETWORK_ERROR;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    final protected CloudSync.Outcome downloadFile(final String folder, final CloudSync.RemoteEntry entry,
                                                    final StorageFile file, final CloudSync.ProgressListener listener) {
        // The entry must be one created by listRemoteFiles, since the cast to the Dropbox subtype
        // throws for any other RemoteEntry.
        return downloadFile(folder, (DropboxBackend.RemoteEntry) entry, file, listener);
    }

    /**
     * Any Dropbox error, including a file that is already gone, is reported as false.
     */
    private boolean deleteRemoteFile(final String folder, final DropboxBackend.RemoteEntry entry) {
        try {
            client.files().delete("/" + folder + "/" + entry.name);
        } catch (DbxException ex) {
            return false;
        }
        return true;
    }

    @Override
    final protected boolean deleteEntry(final String folder, final CloudSync.RemoteEntry entry) {
        return deleteRemoteFile(folder, (DropboxBackend.RemoteEntry) entry);
    }

    @Override
    final protected String getHelpUrl() {
        return "http://www.dropbox.com/referrals/REFERRAL_CODE";
    }

    @Override
    final protected String getAccountLabel(Context context) {
        return DropboxBackend.getAppName(context);
    }

    /**
     * Posted on the handler after the token is saved, so startSync runs on the handler's thread
     * with the account's display name.
     */
    private static final class AuthSuccessRunnable implements Runnable {
        private FullAccount result;
        private AuthThread parent;

        AuthSuccessRunnable(AuthThread parent, FullAccount result)
        {
            this.parent = parent;
            this.result = result;
        }

        @Override
        public final void run() {
            instance.startSync(result.getName().getDisplayName(), null, parent.handler,
                    parent.context);
        }
    }

    /**
     * Shows a long toast with the OAuth-failed message filled in with the Dropbox app name.
     */
    private static final class AuthFailureRunnable implements Runnable {
        private AuthThread parent;

        AuthFailureRunnable(AuthThread parent) {
            this.parent = parent;
        }

        @Override
        public final void run() {
            ToastHelper.showToast(parent.context.getString(R.string.OAuth_failed, parent.context.getString(R.string.dropbox_app_name)), Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs the account check on its own thread because it is a network call; the outcome is handed
     * back through the handler captured in finishAuthorization.
     */
    private static final class AuthThread extends Thread {
        private String accessToken;
        final Handler handler;
        final Context context;

        AuthThread(String accessToken, Handler handler, Context context) {
            this.accessToken = accessToken;
            this.handler = handler;
            this.context = context;
        }

        @Override
        public final void run() {
            FullAccount result = null;
            try {
                // Uses whatever client is set on the shared instance; with no client the result
                // stays null and the flow falls through to failure.
                result = instance.client != null ? instance.client.users().getCurrentAccount() : null;
            } catch (DbxException ex) {
                Log.e(TAG, "Failed to get current account.", ex);
            }

            // The token is persisted only after the account lookup succeeds, and success returns
            // early so the failure path below is skipped.
            if (result != null) {
                try {
                    SharedPreferences.Editor editor = instance.context
                            .getSharedPreferences(getPrefsName(instance.context), Context.MODE_PRIVATE)
                            .edit();
                    editor.putString("dropbox_accessTokenV2", accessToken);
                    editor.commit();
                    handler.post(new DropboxBackend.AuthSuccessRunnable(this, result));
                    return;
                } catch (IllegalStateException e) {
                    Log.i(TAG, "Error authenticating", e);
                }
            }
            handler.post(new DropboxBackend.AuthFailureRunnable(this));
            // Clearing the client after a failed check keeps later file operations from running
            // with an unverified token.
            instance.client = null;
        }
    }

    /**
     * Reads the result the SDK's auth activity left behind; a token is accepted only when the
     * token, secret and uid extras are all present and non-empty.
     */
    public static void finishAuthorization(Context context) {
        Intent includeResult = AuthActivity.result;
        String accessToken = null;
        if(includeResult != null) {
            String token = includeResult.getStringExtra("ACCESS_TOKEN");
            String secret = includeResult.getStringExtra("ACCESS_SECRET");
            String uid = includeResult.getStringExtra("UID");
            // the OAuth2 token itself is delivered in the secret extra
            if (token != null && !token.equals("") && secret != null && !secret.equals("") && uid != null && !uid.equals("")) {
                accessToken = secret;
            }
        }
        // Resetting authPending first makes a repeated call for the same redirect a no-op. The
        // Handler is created here, so it posts to the calling thread's looper, and this method
        // must run on a thread that has one.
        if (instance != null && instance.authPending) {
            instance.authPending = false;
            if (accessToken != null) {
                instance.client = instance.newClient(accessToken);
            }

            Handler handler = new Handler();
            new AuthThread(accessToken, handler, context).start();
        }
    }

    @Override
    final protected void handleConfirm(Context context) {
        authPending = true;
        String dropboxKey = appKey;
        // The auth activity is launched only when the SDK's pre-auth check of the app key passes;
        // otherwise authPending stays set and no activity starts.
        if (AuthActivity.checkAppBeforeAuth(context, dropboxKey, true)) {
            Intent authIntent =
                    AuthActivity.makeIntent(context, dropboxKey, null, null, null, "www.dropbox.com", "1");
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
            // not an Activity.
            if (!(context instanceof Activity)) {
                authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(authIntent);
        }
    }

}
