/*
 * Connects the backup sync engine to Box: it fills in the CloudSync hooks for labels, preferences
 * and token loading, and carries out each remote operation by posting a task Runnable through a
 * BlockingResult and returning the value that task places in the result queue. The constructor
 * stores itself in the static instance field, which the auth callback and ConnectionResultTask
 * later reach, and builds the API session. Folder listing walks the path one folder at a time,
 * creating missing folders, and records the target folder id that uploads then use, so listEntries
 * must run before uploadFile.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public final class BoxProvider extends CloudSync
{
	/**
	 * Snapshot of the two stored Box tokens, read from preferences at construction, so a later
	 * preference change is not seen by an existing instance.
	 */
	public static final class Credentials implements AccessToken
	{
		public final String accessToken, refreshToken;
		
		public Credentials(SharedPreferences p_prefs)
		{
			accessToken = p_prefs.getString("box_accessToken", null);
			refreshToken = p_prefs.getString("box_refreshToken", null);
		}

		@Override
		public final boolean isValid()
		{
			// Both tokens must be present; a stored access token without a refresh token counts as
			// invalid.
			return accessToken != null && refreshToken != null;
		}
	}

    /**
     * Remote file entry that keeps the Box id, which download and delete use to build the file URL
     * instead of the name.
     */
    public static final class BoxItem extends RemoteEntry
    {
        public final String remoteId;

        public BoxItem(String p_name, long p_sizeInBytes, String p_remoteId)
        {
            super(p_name, p_sizeInBytes);

            remoteId = p_remoteId;
        }
    }

    static final String TAG = BoxProvider.class.getName();
    /**
     * Overwritten by every constructor call, so the latest provider wins; handleAuthResult and
     * ConnectionResultTask reach the provider only through this field.
     */
    static BoxProvider instance = null;
	/**
	 * Replaced after a successful connection test and set to null after a failed login or test;
	 * every task uses it as the session for its requests.
	 */
	AuthRequest session;
	/**
	 * Id of the folder last opened by FolderLoadTask; UploadTask sends it as the parent of each
	 * upload.
	 */
	String folderId;

    public BoxProvider(Context p_context, Handler p_mainThreadHandler)
    {
        super(p_context);

        instance = this;
        final Runnable initSessionTask = new InitSessionTask(this);

        // With a main-thread handler, the session is built on that thread and this constructor
        // blocks until SignalTask signals completion; without one it is built on the calling
        // thread.
        if(p_mainThreadHandler != null)
        {
            BlockingResult<Object> result = new BlockingResult<Object>(p_mainThreadHandler);
            result.postAndWait(new SignalTask(this, initSessionTask, result));
        }
        else
        {
            initSessionTask.run();
        }
    }

    public static String getAppName(Context p_context)
    {
        return p_context.getString(R.string.provider_boxNet);
    }

    static AuthRequest createSession()
    {
        // The static BoxConfig client values are assigned before the session is constructed.
        BoxConfig.clientId = getClientId();
        BoxConfig.clientSecret = getClientSecret();

        AuthRequest session = new AuthRequest(AppContext.appContext, null);
        // TokenSavingListener stores the tokens whenever this session authenticates.
        session.listener = new TokenSavingListener();

        return session;
    }

    // Collects all items of a folder, fetching them page by page
    ArrayList<BoxEntry> listItems(String p_folderId) throws ApiException
    {
        // Pages of up to 1000 items are requested, advancing the offset by each page's size; with
        // 2300 items the offsets run 0, 1000, 2000 and the loop ends when the offset reaches 2300,
        // the total count.
        ArrayList<BoxEntry> items = new ArrayList<BoxEntry>();
        int offset = 0;
        ItemCollection page;

        do
        {
            FolderRequestFactory folderRequests = new FolderRequestFactory(session);
            // The URL is basePath + "/folders/" + folder id + "/items", and only the name and size
            // fields are requested.
            ServiceHub.ListItemsRequest request = new ServiceHub.ListItemsRequest(p_folderId, String.format("%s/%s", String.format("%s/folders", folderRequests.basePath), p_folderId) + "/items", folderRequests.session);
            request.setLimit(1000);
            request.setOffset(offset);
            request.addFields("name", "size");
            // An empty page also ends the loop, even when the reported total count is larger than
            // what has been fetched.
            page = request.execute();

            for(int i = 0; i < page.size(); i++)
            {
                items.add(page.get(i));
            }

            offset = page.size() + offset;
        }
        while(page.size() > 0 && offset < page.getTotalCount().longValue());

        return items;
    }

	@Override
	protected final String getBackupName()
	{
		return "boxLastSyncTimestamp";
	}

	@Override
	protected final String readServerUrl(SharedPreferences p_prefs)
	{
		return PrefUtils.getBoxBackupLocation(p_prefs);
	}

	@Override
	protected final String readUserName(SharedPreferences p_prefs)
	{
		return PrefUtils.getBoxBackupLabels(p_prefs);
	}

	@Override
	protected final int getDetailResId()
	{
		return -1;
	}

	@Override
	protected final int getMaxFiles(SharedPreferences p_prefs)
	{
		return PrefUtils.getBoxMaxBackupsPerApp(p_prefs);
	}

    @Override
    protected final void handleConfirm(Context p_context)
    {
        // The flag is set before the auth activity launches; its result comes back under request
        // code 6.
        AuthFlowActivity.authStarted = true;

        Intent intent = AuthFlowActivity.createIntent(context, getClientId(), getClientSecret(), null, false);
        ((Activity)p_context).startActivityForResult(intent, 6);
    }

    private static String getClientId()
    {
        byte[] bytes = {};

        return swapNibblesToString(bytes);
    }

    private static String getClientSecret()
    {
        byte[] bytes = {};

        return swapNibblesToString(bytes);
    }

    /**
     * Does nothing when no provider has been constructed. The no-argument Handler binds to the
     * calling thread's Looper, so ConnectionResultTask later runs on this thread. On success the
     * auth info is checked with a fresh session on a background thread; otherwise the failure is
     * shown and the session cleared.
     */
    public static void handleAuthResult(int p_resultCode, Intent p_data, Context p_context)
    {
        if(instance == null)
        {
            return;
        }

        Handler handler = new Handler();

        if(p_resultCode == Activity.RESULT_OK)
        {
            // On an OK result p_data and its extras must be non-null and carry the "authinfo"
            // entry.
            AuthManager.AuthResult authInfo = (AuthManager.AuthResult)p_data.getExtras().get("authinfo");

            AuthRequest session = BoxProvider.createSession();
            new ConnectionTestThread(session, authInfo, handler, p_context).start();
        }
        else
        {
            ToastHelper.showToast(p_context.getString(R.string.backup_serverConnectionFailed, instance.getAccountLabel(p_context)), Toast.LENGTH_LONG);
            instance.session = null;
        }
    }

	/**
	 * Removes the last-sync timestamp from the default preferences, both tokens from the
	 * "<package>_accessTokens" file, and the AuthManager session; each commit writes
	 * synchronously.
	 */
	public static void clearCredentials(Context p_context)
	{
		SharedPreferences.Editor editor;

		editor = PreferenceManager.getDefaultSharedPreferences(p_context).edit();
		editor.remove("boxLastSyncTimestamp");
		editor.commit();

		editor = p_context.getSharedPreferences(p_context.getPackageName() + "_accessTokens", Context.MODE_PRIVATE).edit();
		editor.remove("box_accessToken");
		editor.remove("box_refreshToken");
		editor.commit();

        AuthManager.getInstance().clearSession(p_context);
	}

    @Override
    protected final CloudSync.AccessToken loadToken(SharedPreferences p_prefs)
    {
        return new Credentials(p_prefs);
    }

    @Override
    protected final String getHelpUrl()
    {
        return "https://www.box.com/signup/";
    }

	@Override
	protected final String getAccountLabel(Context p_context)
	{
		return p_context.getString(R.string.provider_boxNet);
	}

	@Override
	protected final String buildRemoteRoot(AccessToken p_accessToken, Context p_context)
	{
		Credentials credentials;
		BlockingResult<String> result;
		String userName;

		credentials = (Credentials)p_accessToken;
		result = new BlockingResult<String>();

		// Runs LoginTask and waits for the account name; a null name means the stored tokens did
		// not work, so the session is dropped.
		userName = result.postAndWait(new LoginTask(this, credentials, result));

		if(userName == null)
		{
			session = null;
		}

        return userName;
	}

    /**
     * The path is split on "/" with empty segments dropped, so it must hold at least one non-empty
     * segment. For "backups/app/data", "backups" is found or created under root id "0", then "app"
     * under it, and "data" goes to FolderLoadTask, which opens it and lists its files; any failed
     * step returns null.
     */
    @Override
    protected final Map<String, BoxItem> listEntries(String p_folderPath, boolean p_priorityOperation)
    {
        LinkedList<String> folderNames;
        String folderId = "0";
        BlockingResult<String> folderIdResult;
        BlockingResult<Map<String, BoxItem>> listResult;

        folderNames = new LinkedList<String>();

        for(String folderName : p_folderPath.split("/"))
        {
            if(!folderName.equals(""))
            {
                folderNames.add(folderName);
            }
        }

        String folderName;

        while(true)
        {
            // The last segment breaks the loop before being resolved, leaving folderName set for
            // the final load.
            folderName = folderNames.removeFirst();

            if(folderNames.isEmpty())
            {
                break;
            }

            folderIdResult = new BlockingResult<String>();
            folderId = folderIdResult.postAndWait(new FolderCreateTask(this, folderId, folderName, folderIdResult));

            if(folderId == null)
            {
                return null;
            }
        }

        listResult = new BlockingResult<Map<String, BoxItem>>();
        return listResult.postAndWait(new FolderLoadTask(this, folderId, folderName, listResult));
    }

    @Override
    protected final TransferStatus uploadFile(StorageFile p_file, String p_parentFolderPath, ProgressListener p_listener)
    {
        BlockingResult<TransferStatus> result = new BlockingResult<TransferStatus>();
        // The parent path argument is not used; the file goes to the folder id stored by the last
        // listEntries call.
        return result.postAndWait(new UploadTask(this, p_file, p_listener, result));
    }

    @Override
    protected final Outcome downloadFile(String p_remoteFolderPath, RemoteEntry p_entry, StorageFile p_file, ProgressListener p_listener)
    {
        // Entries must be BoxItem instances, as built by FolderLoadTask, or the cast throws.
        BoxItem boxItem = (BoxItem)p_entry;
        BlockingResult<Outcome> result = new BlockingResult<Outcome>();
        return result.postAndWait(new DownloadTask(this, p_listener, p_file, boxItem, result));
    }

    @Override
    protected final boolean deleteEntry(String p_remoteFolderPath, RemoteEntry p_entry)
    {
        BoxItem boxItem = (BoxItem)p_entry;
        BlockingResult<Boolean> result = new BlockingResult<Boolean>();
        return result.postAndWait(new DeleteFileTask(this, boxItem, result));
    }
}
