package app.backup;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Wraps file endpoints of the API client. Also holds static shell helpers for the settings
 * provider's android_id.
 */
public final class DropboxClient {
	ApiClient client;

	public DropboxClient() {}

	public DropboxClient(ApiClient client) {
		this.client = client;
	}

	/**
	 * The existing android_id row is deleted first, so the insert leaves a single row.
	 */
	public static void setAndroidId(String id) throws IOException {
		deleteOrQueryAndroidId(true);
		new ShellCommand("content insert --uri content://settings/secure " + "--bind name:s:android_id --bind value:s:" + shellQuote(id)).delegate.close();
	}

	/**
	 * Each ' becomes '\'' (close quote, escaped quote, reopen). Example: it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Delete and query share one command. Only a query reads output; delete always returns null. A
	 * query returns null when there is no output, and the whole line when it holds no "value=".
	 */
	private static String deleteOrQueryAndroidId(boolean delete) throws IOException {
		String op = delete ? "delete" : "query";
		ShellCommand cmd = new ShellCommand("content " + op + " --uri content://settings/secure " +
				"--where \"name='android_id'\"");
		String id = null;
		if (!delete) {
			id = cmd.delegate.getReader().readLine();
			int pos;
			if ((id != null) && ((pos = id.indexOf("value=")) != -1)) {
				// 6 is the length of "value=", so "...value=abc" yields "abc".
				id = id.substring(pos + 6);
			}
		}
		cmd.delegate.close();
		if (delete) {
			return null;
		}
		return id;
	}

	/**
	 * Each private call maps ServiceException to an endpoint-specific exception carrying the
	 * request id, user message and typed error.
	 */
	private DeleteResult deleteFile(DeleteArg deleteArg) throws ApiException3 {
		try {
			return client.request(
					client.hosts.api, "2/files/delete", deleteArg, false,
					DeleteArg.Serializer.INSTANCE, DeleteResult.Serializer.INSTANCE,
					PathLookupOrWriteValue.Serializer.INSTANCE);
		} catch (ServiceException e) {
			throw new ErrorValueException("2/files/delete", e.requestId, e.userMessage,
					(PathLookupOrWriteValue) e.error);
		}
	}

	/**
	 * Downloads and upload sessions go to the content host; the other file calls go to the api
	 * host.
	 */
	private ResponseDownloader<DownloadResult> downloadFile(DownloadArg downloadArg, List<HttpTransport.Header> headers) throws ApiException3 {
		try {
			return client.request(
					client.hosts.content, "2/files/download", downloadArg, false, headers,
					DownloadArg.Serializer.INSTANCE, DownloadResult.Serializer.INSTANCE,
					DownloadError.Serializer.INSTANCE);
		} catch (ServiceException e) {
			throw new DownloadException("2/files/download", e.requestId, e.userMessage,
					(DownloadError) e.error);
		}
	}

	private CreateFolderResult createFolder(CreateFolderArg createFolderArg) throws ApiException3 {
		try {
			return client.request(
					client.hosts.api, "2/files/create_folder", createFolderArg, false,
					CreateFolderArg.Serializer.INSTANCE, CreateFolderResult.Serializer.INSTANCE,
					ItemType.Serializer.INSTANCE);
		} catch (ServiceException e) {
			throw new CreateFolderException("2/files/create_folder", e.requestId, e.userMessage,
					(ItemType) e.error);
		}
	}

	private ListFolderResult listFolder(ListFolderArg listFolderArg) throws ApiException3 {
		try {
			return client.request(
					client.hosts.api, "2/files/list_folder", listFolderArg, false,
					ListFolderArg.Serializer.INSTANCE, ListFolderResult.Serializer.INSTANCE,
					ListFolderError.Serializer.INSTANCE);
		} catch (ServiceException e) {
			throw new ErrorResult("2/files/list_folder", e.requestId, e.userMessage,
					(ListFolderError) e.error);
		}
	}

	private ListFolderResult listFolderContinue(ListFolderContinueArg listFolderContinueArg) throws ApiException3 {
		try {
			return client.request(client.hosts.api,
					"2/files/list_folder/continue", listFolderContinueArg, false,
					ListFolderContinueArg.Serializer.INSTANCE, ListFolderResult.Serializer.INSTANCE,
					TransferAction.Serializer.INSTANCE);
		} catch (ServiceException e) {
			throw new ListFolderContinueException("2/files/list_folder/continue", e.requestId, e.userMessage,
					(TransferAction) e.error);
		}
	}

	public static boolean isSettingsProvider(AppEntry app) {
		return "com.android.providers.settings".equals(app.packageName);
	}

	public static boolean isMarshmallow() {
		return AppEntry.isApiAtLeast(23);
	}

	/**
	 * True only for the settings provider on API 23 or later and before Oreo.
	 */
	public static boolean needsSettingsWorkaround(AppEntry app) {
		return ("com.android.providers.settings".equals(app.packageName)) && ((AppEntry.isApiAtLeast(23))
				&& (AppEntry.isBeforeOreo()));
	}

	public static String readAndroidId() throws IOException {
		return deleteOrQueryAndroidId(false);
	}

	public static void writeAndroidIdFile(AppEntry app) {
		String filePath = getAndroidIdPath(app);
		// The file holds a settings URI with the android_id as its query value.
		String value = "content://settings/secure?android_id=" + AppContext.androidId;
		// Both value and path are single-quoted, so spaces or quotes reach echo and the redirect
		// as single words.
		new ShellCommand("echo " + shellQuote(value) + " > " + shellQuote(filePath)).delegate.close();
	}

	public static String getAndroidIdFileName() {
		return AppContext.packageName + ".data";
	}

	public static void deleteAndroidIdFile(AppEntry app) {
		ShellUtils.removePaths(Arrays.asList(new String[]{getAndroidIdPath(app)}));
	}

	private static String getAndroidIdPath(AppEntry app) {
		// The name matches getAndroidIdFileName. dataPath must end with a separator, since the
		// package name is appended directly.
		return StoragePaths.dataPath + app.packageName + "/" + AppContext.packageName + ".data";
	}

	public final UploadBuilder newPathBuilder(String s) {
		return new UploadBuilder(this, CommitInfo.forPath(s));
	}

	public final AppendSession appendUploadSession(UploadSession sessionId) {
		UploadSessionAppendArg uploadSessionAppendArg = new UploadSessionAppendArg(sessionId);
		// No result serializer is given for append_v2, unlike the calls that return typed results.
		ClientBase.Call uploadSessionAppendResultCall = client.request(
				client.hosts.content, "2/files/upload_session/append_v2", uploadSessionAppendArg, false,
				UploadSessionAppendArg.Serializer.INSTANCE);
		AppendSession appendSession = new AppendSession(uploadSessionAppendResultCall);
		return appendSession;
	}

	public final CreateFolderResult createFolder(String path) throws ApiException3 {
		return createFolder(new CreateFolderArg(path));
	}

	public final FinishUploadSessionRequestFactory finishUploadSession(UploadSession uploadSession, CommitInfo commitInfo) {
		UploadSessionFinishArg arg = new UploadSessionFinishArg(uploadSession, commitInfo);
		ClientBase.Call request = client.request(client.hosts.content, "2/files/upload_session/finish", arg, false, UploadSessionFinishArg.Serializer.INSTANCE);
		return new FinishUploadSessionRequestFactory(request);
	}

	public final UploadSessionStartTask startUploadSession() {
		BooleanOption arg = new BooleanOption();
		ClientBase.Call request = client.request(this.client.hosts.content, "2/files/upload_session/start", arg, false, BooleanOption.Serializer.INSTANCE);
		return new UploadSessionStartTask(request);
	}

	public final DeleteResult deleteFile(String str) throws ApiException3 {
		return deleteFile(new DeleteArg(str));
	}

	public final ResponseDownloader<DownloadResult> downloadFile(String str) throws ApiException3 {
		// Downloads with no extra request headers.
		return downloadFile(new DownloadArg(str), Collections.emptyList());
	}

	public final ListFolderResult listFolder(String str) throws ApiException3 {
		return listFolder(new ListFolderArg(str));
	}

	public final ListFolderResult listFolderContinue(String str) throws ApiException3 {
		return listFolderContinue(new ListFolderContinueArg(str));
	}
}
