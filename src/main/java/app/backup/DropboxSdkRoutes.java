package app.backup;

import java.util.Collections;
import java.util.List;

/**
 * The file and account endpoints of the Dropbox SDK v2, as renamed copies that once stood in
 * DropboxClient, DateTimeFormatter and ServiceHub. The real dropbox-core-sdk serves their callers
 * now, so this copy stays out of the build (see README).
 */
final class DropboxSdkRoutes {
	ApiClient client;

	DropboxSdkRoutes() {}

	DropboxSdkRoutes(ApiClient client) {
		this.client = client;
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

    public final CurrentAccount getCurrentAccount() throws ApiException3 {
        try {
            return this.client.request(this.client.config.apiHost, "2/users/get_current_account", null, false, BooleanCodec.NullCodec.codec, CurrentAccount.AccountField.deserializer, BooleanCodec.NullCodec.codec);
        } catch (ServiceException e) {
            ServiceException e2 = e;
            // Service errors are rethrown as ApiException2, keeping the status and details and
            // prefixing the message with the endpoint name.
            throw new ApiException2(e2.status, e2.details, "Unexpected error response for \"get_current_account\":" + e2.message);
        }
    }

	private ApiSession context;
	public DropboxClient backupService;
	public DateTimeFormatter fileService;
	private PackageLookup restoreService;
	private LicenseLoader pinService;
	private SettingsService settingsService;

	DropboxSdkRoutes(final ApiSession context) {
		this.context = context;
		this.settingsService = new SettingsService(this.context);
		this.backupService = new DropboxClient(this.context);
		this.restoreService = new PackageLookup(this.context);
		this.pinService = new LicenseLoader(this.context);
		this.fileService = new DateTimeFormatter(this.context);
	}
}
