/*
 * Synchronises a local backup folder with a remote store through abstract hooks that subclasses
 * implement for listing, downloading, uploading and deleting remote entries. runSync checks the
 * stored access token and hands the work to SyncLauncher, which builds the remote root and comes
 * back through startSync. startSync then runs performSync directly or queues a background task.
 * performSync restores from the remote side when the local backup folder holds no visible files;
 * otherwise it uploads the selected archives after deleting remote entries that no longer match.
 * Both directions end in transferFiles, which copies only missing items and reports the first
 * failure as a SyncResult.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Token and entry types are fixed per subclass, so the hooks below exchange the provider's own
 * objects.
 */
public abstract class CloudSync<TokenType extends CloudSync.AccessToken, EntryType extends CloudSync.RemoteEntry> {

	private static final String TAG = CloudSync.class.getName();

	protected final Context context;

	public static interface AccessToken {
		public abstract boolean isValid();
	}

	/**
	 * Remote entries are compared by name and size only, and size is matched against local file
	 * length to spot incomplete or stale copies.
	 */
	public abstract static class RemoteEntry {
		public final String name;
		public final long size;
		public RemoteEntry(String name, long size) {
			this.name = name;
			this.size = size;
		}
	}

	/**
	 * Receives byte positions during one transfer; transferFiles passes a ProgressReporter that
	 * offsets them by the bytes already done.
	 */
	public static interface ProgressListener extends app.backup.ProgressListener {
		@Override
		void onProgress(long position);
	}

	/**
	 * Download hooks report an Outcome, which lacks the file-size and server-space failures that
	 * uploads can return in TransferStatus.
	 */
	public static enum Outcome {SUCCESS, FAILED_NETWORK_ERROR, FAILED_SERVER_ERROR, FAILED_INTERNAL_ERROR}

	public static enum TransferStatus {SUCCESS, FAILED_NETWORK_ERROR, FAILED_SERVER_ERROR, FAILED_INTERNAL_ERROR,
		FAILED_FILE_TOO_BIG, FAILED_INSUFFICIENT_SERVER_SPACE}

	public static final class SyncResult {
		/**
		 * Union of both transfer result sets plus CANCELLED_BY_USER, which only transferFiles
		 * produces, when the cancel flag is set.
		 */
		public enum ResultCode {
			SUCCESS,
			FAILED_NETWORK_ERROR,
			FAILED_SERVER_ERROR,
			FAILED_INTERNAL_ERROR,
			FAILED_FILE_TOO_BIG,
			FAILED_INSUFFICIENT_SERVER_SPACE,
			CANCELLED_BY_USER;
			@SuppressWarnings("null")
			public final String getMessage(Context context) {
				String message = null;
				switch (this) {
					case FAILED_NETWORK_ERROR:
						message = context.getString(R.string.sync_result_network_error);
						break;
					case FAILED_SERVER_ERROR:
						message = context.getString(R.string.sync_result_server_error);
						break;
					case FAILED_INTERNAL_ERROR:
						message = context.getString(R.string.sync_result_internal_error);
						break;
					case FAILED_INSUFFICIENT_SERVER_SPACE:
						message = context.getString(R.string.sync_result_insufficient_space);
						break;
					case FAILED_FILE_TOO_BIG:
						message = context.getString(R.string.sync_result_file_too_big);
						break;
					default:
						throw new RuntimeException();
				}

				return message;
			}
		}

		public SyncResult(ResultCode code) {
			this(code, null);
		}
		/**
		 * failedItem names the file whose transfer failed; it stays null for results that do not
		 * concern a single file.
		 */
		public SyncResult(ResultCode code, String failedItem) {
			this.code = code;
			this.failedItem = failedItem;
		}


		public final ResultCode code;
		private String failedItem;

		/**
		 * Appends the failed item in parentheses. For example, base "Upload failed" with item
		 * "a.tar" gives "Upload failed (a.tar)".
		 */
		public final String withDetail(String baseMessage) {
			if (failedItem != null)
				return baseMessage + " (" + failedItem + ")";
			else
				return baseMessage;
		}
	}

	/**
	 * Returns true as soon as one child name does not start with a dot. An empty folder, or one
	 * holding only dot-names, yields false, which performSync treats as the trigger for a restore.
	 */
	private static boolean hasVisibleFiles(StorageFile root) {
		String[] children = root.list();
		for (String child : children)
			if (!child.startsWith("."))
				return true;
		return false;
	}



	/**
	 * Name of the private preference file that holds access tokens; runSync passes it to
	 * loadToken.
	 */
	public static String getPrefsName(Context context) {
		return context.getPackageName() + "_accessTokens";
	}

	/**
	 * Accepts only a single path component. Null, empty, "." and "..", and names containing '/',
	 * '\\' or a NUL character are rejected, so each accepted remote name maps to one child of the
	 * local folder during a download.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}


	/**
	 * Swaps the high and low four bits of each of the first 32 bytes in place (for example, 0x3C
	 * becomes 0xC3), then decodes the whole array as UTF-8. The caller's array is modified and
	 * must hold at least 32 bytes.
	 */
	public static String swapNibblesToString(byte[] token) {
		byte tmp;
		for (int i = 0; i < 32; ++i) {
			tmp = (byte) (((token[i] & 0xF0) >> 4) + ((token[i] & 0x0F) << 4));
			token[i] = tmp;
		}
		try {
			return new String(token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}


    public CloudSync(Context context) {
        this.context = context;
    }

    /**
     * listEntries returning null becomes a network error in performSync, and deleteEntry returning
     * false aborts an upload the same way. getDetailResId returns -1 to hide SyncDialog's detail
     * text, getMaxFiles returns 0 for no per-package limit, and a null getHelpUrl hides the help
     * button.
     */
    protected abstract TokenType loadToken(SharedPreferences prefs);
    protected abstract void handleConfirm(Context dialogContext);
    protected abstract String readServerUrl(SharedPreferences prefs);
    protected abstract String getAccountLabel(Context dialogContext);
    protected abstract String getHelpUrl();
    protected abstract int getDetailResId();
    protected abstract int getMaxFiles(SharedPreferences prefs);
    protected abstract Map<String, EntryType> listEntries(String rootUrl, boolean filesOnly);
    protected abstract Outcome downloadFile(String rootUrl, EntryType remoteEntry, StorageFile file, ProgressListener listener);
    protected abstract TransferStatus uploadFile(StorageFile file, String rootUrl, ProgressListener listener);
    protected abstract boolean deleteEntry(String folder, EntryType entry);
    protected abstract String buildRemoteRoot(TokenType token, Context context);
    protected abstract String getBackupName();
    protected abstract String readUserName(SharedPreferences prefs);


    /**
     * Text for SyncDialog's summary, formatted with the account label.
     */
    public String getSummary(Context dialogContext) {
		return dialogContext.getString(R.string.onlinestorage_usage_summary, getAccountLabel(dialogContext));
	}

	/**
	 * With a valid token, SyncLauncher runs at once on the caller's thread when a ProgressDisplay
	 * is given. Otherwise an indeterminate ProgressDialog is shown and the launcher runs on a new
	 * thread. Without a valid token the missing login is reported by toast, or SyncDialog is
	 * opened.
	 */
	public final void runSync(ProgressDisplay progressHandler, Handler handler, Context context) {
		SharedPreferences prefs = this.context.getSharedPreferences(
				getPrefsName(this.context), Context.MODE_PRIVATE);
		TokenType accessToken = loadToken(prefs);
		if (accessToken.isValid()) {
			// The dialog exists only on the threaded path; SyncFinishedTask dismisses it once the
			// launcher is done.
			ProgressDialog dialog = (progressHandler != null ? null :
					ProgressDialog.show(context, null,
							this.context.getString(R.string.onlinestorage_init_progress_msg, getAccountLabel(context)),
							true));
			Runnable task = new SyncLauncher(this, accessToken, context, progressHandler, handler, dialog);
			if (progressHandler != null)
				task.run();
			else
				new Thread(task).start();
		} else {
			if (progressHandler != null)
				progressHandler.showToast(
						context.getString(R.string.onlinestorage_not_authenticated_message, getAccountLabel(context)),
						NotificationHelper.NotificationStyle.STYLE_SILENT,
						null);
			else
				new SyncDialog(this, context, context).show();
		}
	}

	/**
	 * remoteRoot is the value from buildRemoteRoot; null is treated as a failure to open the
	 * server settings.
	 */
	protected final void startSync(String remoteRoot, ProgressDisplay progress, Handler handler, Context context) {
		if (remoteRoot != null) {
			if (progress != null) {
				// With a display the sync runs on this thread with needSetLastBackupTime true,
				// which in performSync blocks the restore path and leaves the display unreleased.
				performSync(progress, true, handler, context);
			} else {
				ToastHelper.showToast(
						this.context.getString(R.string.start_upload_message, remoteRoot), Toast.LENGTH_LONG);
				DialogProgressDisplay ph = new DialogProgressDisplay(this.context);
				ProgressController controller = new ProgressController(handler, context.getApplicationContext());
				// Without a display the sync goes to BackgroundTaskService as a BackupStartTask; a
				// false return means the service is busy, and only a toast is shown.
				if (!BackgroundTaskService.start(new BackupStartTask(this, context), controller,
								controller.handler, controller.context, controller.cancelable)) {
					String text = this.context.getString(R.string.toast_service_is_busy);
					ph.handler.post(new ShowToastTask(ph, text));
				}
			}
		} else {
			if (progress != null)
				progress.showToast(context.getString(R.string.failed_to_open_server_settings),
						NotificationHelper.NotificationStyle.STYLE_SILENT, null);
			else {
				ToastHelper.showToast(
						context.getString(R.string.failed_to_open_server_settings) + " "
								+ context.getString(R.string.msg_fix_problem, getAccountLabel(context)),
						Toast.LENGTH_LONG);
			}
		}
	}


	protected final void performSync(ProgressDisplay progressHandler, boolean needSetLastBackupTime,
									 Handler handler, Context context) {
		SharedPreferences prefs;
		{
			// Stores the start time in seconds since the epoch under the getBackupName key in the
			// passed context's default preferences. It is committed synchronously before any
			// transfer begins.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			long now = new GregorianCalendar().getTimeInMillis() / 1000;
			editor.putLong(getBackupName(), now);
			editor.commit();

			// Server settings are read from the instance context's default preferences, which may
			// differ from the context argument.
			prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		}
		String rootUrl = readServerUrl(prefs);
		if (!hasVisibleFiles(ArchiveCache.getBackupFolder())) {
			// No files stored locally - we do a restore from the cloud
			if (needSetLastBackupTime) {
				progressHandler.showToast(this.context.getString(R.string.onlinestorage_sync_cancelled_message, getAccountLabel(context)),
						NotificationHelper.NotificationStyle.STYLE_SILENT, null);
			} else {
				progressHandler.show(context.getString(R.string.progress_title),
						context.getString(R.string.misc_scanning_backup_folder_progress_msg),
						1, null, context);
				String textMessage;
				SyncResult syncResult;

				StorageFile backupFolder = ArchiveCache.getBackupFolder();
				// Downloads go to a sibling folder named after the backup folder plus "_tmp". The
				// existing folder stays untouched until every file arrives, and files left from an
				// earlier attempt can be reused.
				StorageFile tempFolder = backupFolder.getParent().resolveChild(backupFolder.getName() + "_tmp");
				if (!tempFolder.exists2())
					tempFolder.makeDirectory();
				Set<String> localItems = new HashSet<String>();
				for (StorageFile child : tempFolder.listFiles2())
					localItems.add(child.getName());
				try {
					// The display was shown with a maximum of 1, so this single step is the
					// listing phase.
					int progressValue = 0;
					progressHandler.updateProgress(
							this.context.getString(R.string.onlinestorage_download_progress_title, getAccountLabel(context)),
							this.context.getString(R.string.onlinestorage_listing_remote_server_progress_msg,
									getAccountLabel(context)),
							progressValue++);
					Map<String, EntryType> remoteEntries = listEntries(rootUrl, false);
					// A null listing is mapped to the same network error as an IOException.
					if (remoteEntries == null)
						throw new IOException();
					Set<String> tempLocal = new HashSet<String>();
					// A leftover temp file is kept only when the remote listing has it with the
					// same size. For example, a 400-byte partial copy of a 1000-byte entry is
					// deleted and fetched again, while kept names reach transferFiles as already
					// present.
					for (String localFile : localItems) {
						RemoteEntry entry = remoteEntries.get(localFile);
						StorageFile localTemp = tempFolder.resolveChild(localFile);
						if ((entry == null) || (entry.size != localTemp.getLength())) {
							Log.i(TAG, "Will delete incomplete/corrupt file from local temp directory: " + localFile);
							localTemp.delete();
						} else
							tempLocal.add(localFile);
					}
					Log.i(TAG, "Downloading files from remote server ...");
					// The listing display is dismissed because transferFiles shows its own
					// byte-scaled one.
					progressHandler.dismiss();
					syncResult = transferFiles(tempFolder, rootUrl, tempLocal, remoteEntries, true,
							progressHandler, context);
				} catch (IOException e) {
					Log.e(TAG, "IO exception while downloading files.", e);
					syncResult = new SyncResult(SyncResult.ResultCode.FAILED_NETWORK_ERROR);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Out of memory exception while downloading files.", e);
					syncResult = new SyncResult(SyncResult.ResultCode.FAILED_INTERNAL_ERROR);
				}

				// Download results carry only success, network, server, internal or cancelled
				// codes, because transferFiles maps only those Outcome failures. Other codes reach
				// the default and throw.
				switch (syncResult.code) {
					case SUCCESS: {
						// Replace the backup folder with the downloaded temp folder
						StorageFile currentBackup = ArchiveCache.getBackupFolder();
						// The old folder is deleted before the temp folder is moved into its
						// place, and moveTo's return value becomes the new backup folder.
						currentBackup.delete();
						StorageFile newBackup = tempFolder.moveTo(currentBackup);
						assert newBackup != null;
						if (newBackup.isLocalFile()) {
							// Notify the media scanner of the new folder and its files.
							MediaScanQueue.queueScan(newBackup.toFile());
							for (StorageFile tmpBackupFile : newBackup.listFiles2()) {
								assert tmpBackupFile.isLocalFile();
								MediaScanQueue.scanFile(tmpBackupFile.toFile());
							}
						}
						// The cache is repointed and cleared so later lookups see the restored
						// files, and the list refresh is posted to the handler's thread.
						ArchiveCache.setBackupFolder(newBackup);
						ArchiveCache.clearCache();
						handler.post(new RefreshAdapterTask(this));

						progressHandler.dismiss();
						textMessage = this.context.getString(
								R.string.onlinestorage_download_successful_message, getAccountLabel(context));
					} break;
					case FAILED_NETWORK_ERROR:
					case FAILED_SERVER_ERROR:
					case FAILED_INTERNAL_ERROR:
						progressHandler.dismiss();
						textMessage = syncResult.withDetail(this.context.getString(
								R.string.onlinestorage_download_failed_message,
								getAccountLabel(context), syncResult.code.getMessage(this.context)));
						break;
					case CANCELLED_BY_USER:
						progressHandler.dismiss();
						textMessage = this.context.getString(R.string.msg_restore_aborted, getAccountLabel(context));
						break;
					default:
						throw new RuntimeException();
				}
				// Cancellation is shown silently; every other outcome uses the inbox style and
				// targets MainActivity.
				progressHandler.showToast(textMessage,
						(syncResult.code == SyncResult.ResultCode.CANCELLED_BY_USER
								? NotificationHelper.NotificationStyle.STYLE_SILENT : NotificationHelper.NotificationStyle.STYLE_INBOX),
						MainActivity.class);
			}
		} else {
			// We have something to backup; clear the archive cache first
			ArchiveCache.clearCache();

			Collection<String> archiveNames;
			FilterDialog.FilterSettings sortKey = null;
			// readUserName selects what to back up. A value that parses as a channel id loads a
			// saved filter, "all" takes every archive name, and anything else is parsed as a set
			// of label ids.
			String userName = readUserName(prefs);
			Long accountId = ChannelMap.parseIdOrNull(userName);
			if (accountId != null) {
				SQLiteDatabase filterDatabase = new FilterDatabaseHelper(context).getWritableDatabase();
				sortKey = ChannelMap.loadFilter(accountId, false, filterDatabase);
				filterDatabase.close();
				if (sortKey == null)
					throw new RuntimeException();

				// Load AppEntry objects
				Vector<AppEntry> appList = MainActivity.loadAppEntries(context, context.getPackageManager());

				// Apply filter to the entries
				FilterResult filter = FilterDialog.buildFilteredSet(sortKey, context);

				// Build a set of packageName's
				Set<String> selectedPackages = new HashSet<String>();
				// Only package names of installed apps that pass the filter are kept, and sortKey
				// stays set so each package's archives are filtered below.
				for (AppEntry ae : filter.filterItems(appList))
					selectedPackages.add(ae.packageName);
				archiveNames = selectedPackages;
			} else if (userName.equals("all")) {
				archiveNames = ArchiveCache.getArchiveNames();				
			} else {
				// Build a set that contains the package names of all the selected labels
				archiveNames = new HashSet<String>();
				Set<Long> labelIds = BackupConstants.parseLabelIds(userName);
				// A label contributes its package names when its size value is among the parsed
				// ids; names shared by several labels collapse in the set.
				for (BackupItem item : LabelStore.getAllLabels(this.context)) {
					if (labelIds.contains(item.size))
						archiveNames.addAll(LabelStore.getPackageNames(item, this.context));
				}
			}

			// We backup files from the ArchiveCache
			progressHandler.show(context.getString(R.string.progress_title),
					context.getString(R.string.misc_scanning_backup_folder_progress_msg),
					3, null, context);
			{
				int progressValue = 0;
				progressHandler.updateProgress(
						this.context.getString(R.string.onlinestorage_upload_progress_title, getAccountLabel(context)),
						this.context.getString(R.string.onlinestorage_scanning_backup_folder_progress_msg),
						progressValue++);
			}
			
			Set<String> localFiles = new HashSet<String>();
			int maxArchives = getMaxFiles(prefs);

			for (String archiveName : archiveNames) {
				Map<Long, ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(archiveName);
				Collection<ArchiveCache.ArchiveEntry> filteredArchives;
				if (sortKey == null)
					filteredArchives = archives.values();
				else {
					filteredArchives = new ArrayList<ArchiveCache.ArchiveEntry>();
					for (ArchiveCache.ArchiveEntry ae : archives.values())
						if (FilterDialog.matchesFilter(ae, sortKey))
							filteredArchives.add(ae);
				}
				int filteredArchivesSize = filteredArchives.size();
				// A maxArchives of 0 means no limit. Otherwise only the last maxArchives entries
				// in iteration order are kept; for example, 5 archives with a limit of 2 keep
				// subList(3, 5).
				if ((maxArchives != 0) && (filteredArchivesSize > maxArchives))
					filteredArchives = new ArrayList<ArchiveCache.ArchiveEntry>(filteredArchives).subList(filteredArchivesSize - maxArchives, filteredArchivesSize);

				for (ArchiveCache.ArchiveEntry ae : filteredArchives) {
					// Only file names are collected because transferFiles resolves each name
					// against the backup folder. The properties file is optional, while the main
					// archive file is always listed.
					StorageFile file = ae.getPropertiesFile(false);
					if (file.isReadable()) {
						String localFile = file.getName();
						localFiles.add(localFile);
					}
					file = ae.getFile(false);
					String localFile = file.getName();
					localFiles.add(localFile);

					// APK and ODEX companions are added when present and readable; a missing one
					// is logged and skipped without failing the sync.
					file = ArchiveCache.getApkFile(archiveName, ae);
					if (file != null) {
						if (!file.isReadable())
							Log.w(TAG, "Skipping missing app APK backup file: \"" + file.getMimeType() + "\"");
						else {
							localFile = file.getName();
							localFiles.add(localFile);
						}
					}

					file = ArchiveCache.getOdexFile(archiveName, ae);
					if (file != null) {
						if (!file.isReadable())
							Log.w(TAG, "Skipping missing app ODEX backup file: \"" + file.getMimeType() + "\"");
						else {
							localFile = file.getName();
							localFiles.add(localFile);
						}
					}
				}
			}

			String textMessage;
			SyncResult syncResult;
			try {
				// Numbering continues from step 0 above, so listing is step 1 and comparison is
				// step 2.
				int progressValue = 1;
				progressHandler.updateProgress(
						this.context.getString(R.string.onlinestorage_upload_progress_title, getAccountLabel(context)),
						this.context.getString(R.string.onlinestorage_listing_remote_server_progress_msg, getAccountLabel(context)),
						progressValue++);
				// filesOnly is true here, unlike the restore listing.
				Map<String, EntryType> remoteEntries = listEntries(rootUrl, true);
				if (remoteEntries == null)
					throw new IOException();
				progressHandler.updateProgress(
						this.context.getString(R.string.onlinestorage_upload_progress_title, getAccountLabel(context)),
						this.context.getString(R.string.onlinestorage_get_missing_files_progress_msg, getAccountLabel(context)),
						progressValue++);
				Map<String, EntryType> tempRemote = new HashMap<String, EntryType>();
				// A remote file not in the local set, or whose length differs from the local copy,
				// is not kept. A false result from deleteEntry aborts the upload as a network
				// failure. Matching entries go to tempRemote so they are not uploaded again.
				for (String remoteFile : remoteEntries.keySet()) {
					EntryType entry = remoteEntries.get(remoteFile);
					StorageFile localMirror = ArchiveCache.getBackupFolder().resolveChild(remoteFile);
					if (!localFiles.contains(remoteFile) || (entry.size != localMirror.getLength())) {
						Log.i(TAG, "Will delete useless/corrupt file from remote server: " + remoteFile);
						if (!deleteEntry(rootUrl, entry))
							throw new IOException();
					} else
						tempRemote.put(remoteFile, entry);
				}
				Log.i(TAG, "Copying local files ...");
				progressHandler.dismiss();
				// localFiles is the full set to send; names in tempRemote already match remotely
				// and are skipped by transferFiles.
				syncResult = transferFiles(ArchiveCache.getBackupFolder(), rootUrl, localFiles, tempRemote, false,
						progressHandler, context);
			} catch (IOException e) {
				Log.e(TAG, "IO exception while uploading files.", e);
				syncResult = new SyncResult(SyncResult.ResultCode.FAILED_NETWORK_ERROR);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of memory exception while uploading files.", e);
				syncResult = new SyncResult(SyncResult.ResultCode.FAILED_INTERNAL_ERROR);
			}

			// Upload results may also carry the space and size failures from TransferStatus.
			switch (syncResult.code) {
				case SUCCESS:
					progressHandler.dismiss();
					textMessage = this.context.getString(
							R.string.onlinestorage_upload_successful_message, getAccountLabel(context));
					break;
				case FAILED_NETWORK_ERROR:
				case FAILED_SERVER_ERROR:
				case FAILED_INTERNAL_ERROR:
				case FAILED_INSUFFICIENT_SERVER_SPACE:
				case FAILED_FILE_TOO_BIG:
					progressHandler.dismiss();
					textMessage = syncResult.withDetail(this.context.getString(
							R.string.onlinestorage_upload_failed_message,
							getAccountLabel(context), syncResult.code.getMessage(context)));
					break;
				case CANCELLED_BY_USER:
					progressHandler.dismiss();
					textMessage = this.context.getString(
							R.string.onlinestorage_sync_cancelled_message, getAccountLabel(context));
					break;
				default:
					throw new RuntimeException();
			}
			progressHandler.showToast(textMessage,
					(syncResult.code == SyncResult.ResultCode.CANCELLED_BY_USER
							? NotificationHelper.NotificationStyle.STYLE_SILENT : NotificationHelper.NotificationStyle.STYLE_INBOX),
					MainActivity.class);
		}
		// The display is released only when needSetLastBackupTime is false; callers passing true
		// keep it.
		if (!needSetLastBackupTime)
			progressHandler.release();
	}

	/**
	 * Copies each name in the source set that the destination set lacks. On download the source is
	 * the remote listing and the destination is the kept local names; on upload it is the reverse.
	 * Returns on the first failed file with that file named in the result, or CANCELLED_BY_USER
	 * when the flag is set after an item.
	 */
	private SyncResult transferFiles(StorageFile localFolder,
	                                 String rootUrl,
	                                 Set<String> localFiles,
	                                 Map<String, EntryType> remoteEntries,
	                                 boolean doDownload,
	                                 ProgressDisplay progressHandler, Context context) {
		// A one-element array lets the listener object set a flag that the loop below reads.
		boolean[] cancelled = new boolean[] {false};
		CancelFlagListener cancelProgressListener = new CancelFlagListener(this, cancelled);

		Set<String> files = null;
		Set<String> existingFiles = null;
		long totalSize = 0;
		if (doDownload) {
			files = remoteEntries.keySet();
			existingFiles = localFiles;
		} else {
			files = localFiles;
			existingFiles = remoteEntries.keySet();
		}
		// totalSize covers only items that will actually transfer. Remote names rejected by
		// isPlainFileName are left out, so the sum matches what the loop sends.
		for (String fileName : files)
			if (!existingFiles.contains(fileName) && (!doDownload || isPlainFileName(fileName)))
				totalSize += (doDownload ? remoteEntries.get(fileName).size
						: localFolder.resolveChild(fileName).getLength());
		// Scale the byte count down so the progress maximum fits in 16M steps
		int divider = 0;
		// Shifts by 10 bits at a time until the value fits in 16M steps. For example, 20 GiB
		// (21474836480 bytes) needs a shift of 20, giving 20480 steps, and Math.max keeps the
		// maximum at 1 for an empty transfer.
		while ((totalSize >> divider) > (16 * 1024 * 1024))
			divider += 10;
		int maxProgressValue = Math.max(1, (int) (totalSize >> divider));
		progressHandler.show(context.getString(R.string.progress_title),
				context.getString(R.string.misc_scanning_backup_folder_progress_msg),
				maxProgressValue, cancelProgressListener, context);

		String totalSizeFormatted = FileSizeFormatter.formatSize(totalSize, false);
		long previousTransferredBytes = 0;

		for (String fileName : files) {
			if (doDownload && !isPlainFileName(fileName)) {
				Log.w(TAG, "- Skipping remote entry with invalid name: " + fileName);
				continue;
			}
			if (!existingFiles.contains(fileName)) {
				StorageFile localFile = localFolder.resolveChild(fileName);

				// Each file gets a reporter seeded with the bytes finished so far and the same
				// divider, so positions within the file map onto the overall scaled bar. Calling
				// it with 0 shows the file's start.
				ProgressListener progressListener =
						new ProgressReporter(this, previousTransferredBytes, progressHandler, doDownload,
								totalSizeFormatted, divider);
				progressListener.onProgress(0);

				if (doDownload) {
					Log.i(TAG, "- Downloading: " + fileName);
					switch (downloadFile(rootUrl, remoteEntries.get(fileName), localFile, progressListener)) {
						case FAILED_NETWORK_ERROR:
							return new SyncResult(SyncResult.ResultCode.FAILED_NETWORK_ERROR, fileName);
						case FAILED_SERVER_ERROR:
							return new SyncResult(SyncResult.ResultCode.FAILED_SERVER_ERROR, fileName);
						case FAILED_INTERNAL_ERROR:
							return new SyncResult(SyncResult.ResultCode.FAILED_INTERNAL_ERROR, fileName);
						// Outcome.SUCCESS continues; any failure ends the whole transfer, leaving
						// later files untried.
						default:
							break;
					}
				} else {
					Log.i(TAG, "- Uploading: " + fileName);
					switch (uploadFile(localFile, rootUrl, progressListener)) {
						case FAILED_NETWORK_ERROR:
							return new SyncResult(SyncResult.ResultCode.FAILED_NETWORK_ERROR, fileName);
						case FAILED_SERVER_ERROR:
							return new SyncResult(SyncResult.ResultCode.FAILED_SERVER_ERROR, fileName);
						case FAILED_INTERNAL_ERROR:
							return new SyncResult(SyncResult.ResultCode.FAILED_INTERNAL_ERROR, fileName);
						case FAILED_INSUFFICIENT_SERVER_SPACE:
							return new SyncResult(SyncResult.ResultCode.FAILED_INSUFFICIENT_SERVER_SPACE, fileName);
						case FAILED_FILE_TOO_BIG:
							return new SyncResult(SyncResult.ResultCode.FAILED_FILE_TOO_BIG, fileName);
						default:
							break;
					}
				}

				// Advances the base by the remote size on download, or the local length on upload,
				// matching how totalSize was summed.
				previousTransferredBytes += (doDownload ? remoteEntries.get(fileName).size : localFile.getLength());
			} else
				Log.i(TAG, "- Skipping: " + fileName);

			// The flag is read only after each item, skipped ones included.
			if (cancelled[0])
				return new SyncResult(SyncResult.ResultCode.CANCELLED_BY_USER);
		}
		return new SyncResult(SyncResult.ResultCode.SUCCESS);
	}

}
