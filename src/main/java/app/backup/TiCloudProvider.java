/*
 * Plugs a container-based object store into the CloudSync framework. Each sync folder is a path
 * prefix inside one container, and uploads, downloads, listings and deletes map the storage
 * client's result codes onto CloudSync's status types. buildRemoteRoot creates the container
 * client from the stored access token, so it has to run before any listing or transfer, all of
 * which use that client. clearSyncState erases the last-sync timestamp and the stored token from
 * preferences.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public final class TiCloudProvider extends CloudSync {

    private static final String TAG = TiCloudProvider.class.getName();

    /**
     * Set only in buildRemoteRoot, and null until then.
     */
    private SegmentedContainer container;

    private static TiCloudProvider INSTANCE = null;

    protected TiCloudProvider () {
        super(null);
    }

    @Override
    protected final CloudSync.AccessToken loadToken(SharedPreferences pref) {
        return new TiCloudProvider.AccessCredentials(pref);
    }


    @Override
    protected final String getAccountLabel(Context ctx) {
        return ctx.getString(R.string.ticloud);
    }


    @Override
    protected final void handleConfirm(Context ctx) {
        // nothing to do
    }

    @Override
    protected final int getMaxFiles(SharedPreferences pref){
        return PrefUtils.getTicloudMaxBackupsPerApp(pref);
    }

    @Override
    protected final int getDetailResId() {
        return -1;
    }

    @Override
    protected final String readUserName(SharedPreferences pref) {
        return PrefUtils.getTicloudBackupLabels(pref);
    }

    @Override
    protected final String getHelpUrl() {
        return "http://www.backupvendor.example/";
    }

    @Override
    protected final Map<String, CloudEntry> listEntries(String remote_path, boolean create_if_missing) {
        // The trailing slash turns the path into a folder prefix, so "apps/x" is created and
        // listed as "apps/x/".
        String actual_remote_path = remote_path+'/';

        // The folder is created before every listing. Any result other than SUCCESS at either step
        // returns null instead of an empty map.
        SwiftStorageClient.UploadResult ul = container.createFolder(actual_remote_path);
        if (ul != SwiftStorageClient.UploadResult.SUCCESS) {
            return null;
        }

        SwiftStorageClient.FileListing result = container.listFiles(actual_remote_path);

        if (result.status != SwiftStorageClient.TransferResult.SUCCESS) {
            return null;
        }

        Map<String, CloudEntry> ret_map;
        ret_map = new HashMap<String, CloudEntry>();
        for (LabeledFileEntry file : result.entries) {
            // Directory entries are skipped, so only files are returned, keyed by label; a
            // repeated label keeps the last entry.
            if (file.showAsDirectory) continue;

            ret_map.put(file.label, new CloudEntry(file.label, file.size));
        }

        return ret_map;
    }

    @Override
    protected final CloudSync.TransferStatus uploadFile(StorageFile file, String remotePath, CloudSync.ProgressListener progressListener) {
        // The object name is the remote path plus the file's own name, the same name that
        // downloadFile and deleteEntry rebuild from an entry.
        SwiftStorageClient.UploadResult result = container.uploadFile(file, remotePath + "/" + file.getName2(), "application/octet-stream", progressListener);

        // NULL_ETAG is reported as a server error, and any result not listed becomes an internal
        // error.
        switch (result) {
            case SUCCESS:
                return TransferStatus.SUCCESS;
            case NETWORK_ERROR:
                return TransferStatus.FAILED_NETWORK_ERROR;
            case NULL_ETAG:
                return TransferStatus.FAILED_SERVER_ERROR;
            default:
                return TransferStatus.FAILED_INTERNAL_ERROR;
        }
    }

    @Override
    protected final CloudSync.Outcome downloadFile(String remotePath, CloudSync.RemoteEntry entry, StorageFile dest, CloudSync.ProgressListener progressListener) {
        CloudEntry tehEntry = (CloudEntry)entry;
        SwiftStorageClient.TransferResult result = container.downloadFile(remotePath + '/' + tehEntry.name, dest, "application/octet-stream", progressListener);

        switch (result) {
            case SUCCESS:
                return Outcome.SUCCESS;
            case NETWORK_ERROR:
                return Outcome.FAILED_NETWORK_ERROR;
            // Both a general failure and a missing object count as server errors.
            case FAILURE:
            case NOT_FOUND:
                return Outcome.FAILED_SERVER_ERROR;
            default:
                return Outcome.FAILED_INTERNAL_ERROR;
        }
    }

    @Override
    protected final boolean deleteEntry(String remotePath, CloudSync.RemoteEntry entryArg) {
        CloudEntry entry = (CloudEntry)entryArg;
        switch (container.deleteFile(remotePath + '/' + entry.name)) {
            case SUCCESS:
            // A missing object counts as deleted, so repeated deletes succeed.
            case NOT_FOUND:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected final String getBackupName() {
        // This is the same key that clearSyncState removes from the default preferences.
        return "ticloudLastSyncTimestamp";
    }

    @Override
    protected final String readServerUrl(SharedPreferences pref) {
        return PrefUtils.getTicloudBackupLocation(pref);
    }

    @Override
    protected final String buildRemoteRoot(CloudSync.AccessToken token, Context ctx) {
        // loadToken builds AccessCredentials, and its accessToken becomes the container client's
        // path argument.
        String access_token = ((TiCloudProvider.AccessCredentials) token).accessToken;

        container = new SegmentedContainer("", "MyContainer", "MyContainer.segments", access_token);

        // Placeholder user name
        return "dummy user name";
    }

    public static final class AccessCredentials implements CloudSync.AccessToken {
        public final String accessToken;

        public AccessCredentials(SharedPreferences pref) {
            // Null when no token is stored, which makes isValid false.
            this.accessToken = pref.getString("ticloud_accessToken", null);
        }

        @Override
        public final boolean isValid() {
            return accessToken != null;
        }
    }

    public static final class CloudEntry extends RemoteEntry {
        public CloudEntry(String name, long size) {
            super(name, size);
        }
    }

    public static String getProviderLabel(Context ctx) {
        return ctx.getString(R.string.ticloud);
    }

    public static void clearSyncState(Context ctx) {
        SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        SharedPreferences.Editor edit = default_prefs.edit();
        edit.remove("ticloudLastSyncTimestamp");
        // commit writes synchronously, so both values are gone by the time this method returns.
        edit.commit();

        // The token lives in a separate private preferences file named after the package with
        // "_accessTokens" appended.
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName()+"_accessTokens", Context.MODE_PRIVATE);

        edit = prefs.edit();
        edit.remove("ticloud_accessToken");
        edit.commit();
    }
}
