package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Google Drive sync over the Drive v3 REST API, signed in with OAuth 2.0. */
public final class GoogleDriveStorage extends CloudSync {

	static final String TAG = GoogleDriveStorage.class.getName();
	private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth";
	private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
	private static final String API_URL = "https://www.googleapis.com/drive/v3/";
	private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable";
	private static final String REDIRECT_URI = "com.acmedev.titaniumbackup:/oauth2redirect/gdrive";
	private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	private static final String CLIENT_ID = "YOUR_GOOGLE_DRIVE_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_GOOGLE_DRIVE_CLIENT_SECRET";

	static GoogleDriveStorage instance = null;
	private String accessToken;
	private String refreshToken;
	/** Id of the remote backup folder, set by listEntries. */
	private String folderId;

	public GoogleDriveStorage(Context context) {
		super(context);
		instance = this;
	}

	public static String getAppName(Context context) {
		return context.getString(R.string.google_drive_name);
	}

	/** Forgets the sync time and the stored tokens. */
	public static void clearPreferences(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("gdriveLastSyncTimestamp").commit();
		context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE).edit()
				.remove("gdrive_accessToken").remove("gdrive_refreshToken").commit();
	}

	public static final class Credentials implements AccessToken {
		public final String accessToken, refreshToken;

		public Credentials(SharedPreferences prefs) {
			accessToken = prefs.getString("gdrive_accessToken", null);
			refreshToken = prefs.getString("gdrive_refreshToken", null);
		}

		@Override
		public final boolean isValid() {
			return refreshToken != null;
		}
	}

	public static final class DriveEntry extends RemoteEntry {
		public final String id;

		public DriveEntry(String name, long size, String id) {
			super(name, size);
			this.id = id;
		}
	}

	/** A Drive API call with the bearer token; a 401 refreshes the token and tries once more. */
	private final class DriveRequest extends HttpRequest {
		DriveRequest(String method, String url, String... header) throws IOException {
			super(newRequest(method, at(url), header));
		}

		@Override
		public void prepareRequest(Request request) {
			request.headers.put("Authorization", "Bearer " + accessToken);
		}

		@Override
		public void refreshAuth() {
			try {
				accessToken = requestToken("grant_type=refresh_token&refresh_token=" + urlEncode(refreshToken)).getString("access_token", null);
			} catch (IOException e) {
				Log.e(TAG, "Token refresh failed.", e);
			}
		}

		int send(String jsonBody) throws IOException {
			for (int attempt = 0; ; ++attempt) {
				if (jsonBody != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(jsonBody.getBytes("UTF-8"));
					out.close();
				}
				int code = connection.getResponseCode();
				if (code != 401 || attempt > 0)
					return code;
				refreshToken();
			}
		}

		JsonObject json(String jsonBody) throws IOException {
			int code = send(jsonBody);
			if (code / 100 != 2)
				throw new IOException("HTTP " + code);
			return readJson().asObject();
		}
	}

	/** The header array holds name, value pairs. */
	static HttpRequest.Request newRequest(String method, String url, String[] header) throws IOException {
		HttpRequest.Request request = new HttpRequest.Request(new URL(url), method);
		for (int i = 0; i + 1 < header.length; i += 2)
			request.headers.put(header[i], header[i + 1]);
		return request;
	}

	/**
	 * The endpoint on Google's hosts, or on the server that the setting gdriveServerUrl names (e.g.
	 * http://localhost:8080), path and query kept.
	 */
	String at(String url) {
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("gdriveServerUrl", null);
		return server == null ? url : server + url.substring(url.indexOf('/', "https://".length()));
	}

	/** Posts a form to the token endpoint and returns its JSON answer. */
	JsonObject requestToken(String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(at(TOKEN_URL)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write((form + "&client_id=" + HttpRequest.urlEncode(CLIENT_ID) + "&client_secret="
				+ HttpRequest.urlEncode(CLIENT_SECRET)).getBytes("UTF-8"));
		out.close();
		if (c.getResponseCode() != 200)
			throw new IOException("HTTP " + c.getResponseCode());
		InputStream in = c.getInputStream();
		try {
			return Json.parse(new java.io.InputStreamReader(in, "UTF-8")).asObject();
		} finally {
			in.close();
		}
	}

	private static String quote(String s) {
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/** Finds the named child folder of parentId, creating it when missing. */
	private String findOrCreateFolder(String parentId, String name) throws IOException {
		JsonValue files = new DriveRequest("GET", API_URL + "files?fields=files(id)&q=" + HttpRequest.urlEncode(
				"name=" + quote(name) + " and " + quote(parentId) + " in parents and mimeType='" + FOLDER_MIME
						+ "' and trashed=false")).json(null).get("files");
		if (files != null && !files.asArray().isEmpty())
			return files.asArray().get(0).asObject().getString("id", null);
		return new DriveRequest("POST", API_URL + "files?fields=id").json(new JsonObject().add("name", name)
				.add("mimeType", FOLDER_MIME).add("parents", new com.eclipsesource.json.JsonArray().add(parentId))
				.toString()).getString("id", null);
	}

	@Override
	protected final AccessToken loadToken(SharedPreferences prefs) {
		return new Credentials(prefs);
	}

	/** Opens Google's sign-in page; OAuth2ResponseHandler brings the answer to onActivityResult. */
	@Override
	protected final void handleConfirm(Context dialogContext) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(at(AUTH_URL) + "?response_type=code&access_type=offline&client_id="
				+ HttpRequest.urlEncode(CLIENT_ID) + "&redirect_uri=" + HttpRequest.urlEncode(REDIRECT_URI)
				+ "&scope=" + HttpRequest.urlEncode("https://www.googleapis.com/auth/drive.file")));
		if (!(dialogContext instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogContext.startActivity(intent);
	}

	/** Exchanges the authorization code for tokens off the UI thread, then starts the sync. */
	public static void onActivityResult(int resultCode, Intent data, Activity activity) {
		final GoogleDriveStorage sync = instance;
		if (sync == null)
			return;
		final String code = resultCode == Activity.RESULT_OK && data != null
				? data.getStringExtra("com.acmedev.intent.extra.KEY_CODE") : null;
		final Handler handler = new Handler();
		final Context context = activity.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				String name = null;
				try {
					if (code != null) {
						JsonObject tokens = sync.requestToken("grant_type=authorization_code&code=" + HttpRequest.urlEncode(code)
								+ "&redirect_uri=" + HttpRequest.urlEncode(REDIRECT_URI));
						sync.accessToken = tokens.getString("access_token", null);
						sync.refreshToken = tokens.getString("refresh_token", null);
						name = sync.readDisplayName();
						sync.context.getSharedPreferences(getPrefsName(sync.context), Context.MODE_PRIVATE).edit()
								.putString("gdrive_accessToken", sync.accessToken)
								.putString("gdrive_refreshToken", sync.refreshToken).commit();
					}
				} catch (Exception e) {
					Log.e(TAG, "Google Drive authorization failed.", e);
				}
				final String userName = name;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (userName != null)
							sync.startSync(userName, null, handler, context);
						else
							ToastHelper.showToast(context.getString(R.string.OAuth_failed, getAppName(context)), Toast.LENGTH_LONG);
					}
				});
			}
		}.start();
	}

	private String readDisplayName() throws IOException {
		JsonValue user = new DriveRequest("GET", API_URL + "about?fields=user").json(null).get("user");
		return user != null ? user.asObject().getString("displayName", null) : null;
	}

	@Override
	protected final String readServerUrl(SharedPreferences prefs) {
		return PrefUtils.getGdriveBackupLocation(prefs);
	}

	@Override
	protected final String getAccountLabel(Context dialogContext) {
		return getAppName(dialogContext);
	}

	@Override
	protected final String getHelpUrl() {
		return null;
	}

	@Override
	protected final int getDetailResId() {
		return -1;
	}

	@Override
	protected final int getMaxFiles(SharedPreferences prefs) {
		return PrefUtils.getGdriveMaxBackupsPerApp(prefs);
	}

	/** Returns null on failure; the folder path is created as needed. */
	@Override
	protected final Map<String, DriveEntry> listEntries(String rootUrl, boolean filesOnly) {
		try {
			String id = "root";
			for (String part : rootUrl.split("/"))
				if (!part.isEmpty())
					id = findOrCreateFolder(id, part);
			folderId = id;
			Map<String, DriveEntry> result = new HashMap<String, DriveEntry>();
			String page = null;
			do {
				JsonObject list = new DriveRequest("GET", API_URL + "files?pageSize=1000&fields=nextPageToken,files(id,name,size)&q="
						+ HttpRequest.urlEncode(quote(id) + " in parents and trashed=false and mimeType!='" + FOLDER_MIME + "'")
						+ (page != null ? "&pageToken=" + HttpRequest.urlEncode(page) : "")).json(null);
				for (JsonValue f : list.get("files").asArray()) {
					JsonObject o = f.asObject();
					String name = o.getString("name", null);
					result.put(name, new DriveEntry(name, Long.parseLong(o.getString("size", "0")), o.getString("id", null)));
				}
				page = list.getString("nextPageToken", null);
			} while (page != null);
			return result;
		} catch (Exception e) {
			Log.e(TAG, "Failed to list Google Drive files.", e);
			return null;
		}
	}

	@Override
	protected final Outcome downloadFile(String rootUrl, RemoteEntry remoteEntry, StorageFile file, ProgressListener listener) {
		try {
			DriveRequest req = new DriveRequest("GET", API_URL + "files/" + ((DriveEntry) remoteEntry).id + "?alt=media");
			int code = req.send(null);
			if (code != 200) {
				Log.e(TAG, "Google Drive download failed: HTTP " + code);
				req.connection.disconnect();
				return Outcome.FAILED_SERVER_ERROR;
			}
			InputStream in = req.connection.getInputStream();
			OutputStream out = file.openOutputStream2("application/octet-stream");
			try {
				IoUtils.copyWithProgress(in, out, listener);
			} finally {
				out.close();
				in.close();
				req.connection.disconnect();
			}
			return Outcome.SUCCESS;
		} catch (Exception e) {
			Log.e(TAG, "Google Drive download failed (network error).", e);
			return Outcome.FAILED_NETWORK_ERROR;
		}
	}

	/** A resumable upload: the metadata request gives a session URL that takes the whole file. */
	@Override
	protected final TransferStatus uploadFile(StorageFile file, String rootUrl, ProgressListener listener) {
		try {
			long length = file.getLength();
			DriveRequest req = new DriveRequest("POST", UPLOAD_URL, "X-Upload-Content-Length", Long.toString(length));
			int code = req.send(new JsonObject().add("name", file.getName2())
					.add("parents", new com.eclipsesource.json.JsonArray().add(folderId)).toString());
			if (code != 200) {
				Log.e(TAG, "Google Drive upload failed: HTTP " + code);
				return TransferStatus.FAILED_SERVER_ERROR;
			}
			HttpURLConnection put = (HttpURLConnection) new URL(req.connection.getHeaderField("Location")).openConnection();
			put.setRequestMethod("PUT");
			put.setDoOutput(true);
			put.setFixedLengthStreamingMode(length);
			try {
				InputStream in = file.openInput();
				try {
					OutputStream out = put.getOutputStream();
					try {
						IoUtils.copyWithProgress(in, out, listener);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				code = put.getResponseCode();
			} finally {
				put.disconnect();
			}
			return code / 100 == 2 ? TransferStatus.SUCCESS : TransferStatus.FAILED_SERVER_ERROR;
		} catch (Exception e) {
			Log.e(TAG, "Google Drive upload failed (network error).", e);
			return TransferStatus.FAILED_NETWORK_ERROR;
		}
	}

	/** Trashes the file, or deletes it for good when the setting says so. */
	@Override
	protected final boolean deleteEntry(String folder, RemoteEntry entry) {
		try {
			String url = API_URL + "files/" + ((DriveEntry) entry).id;
			if (PrefUtils.getGdriveUsePermanentDelete(PreferenceManager.getDefaultSharedPreferences(context)))
				return new DriveRequest("DELETE", url).send(null) / 100 == 2;
			return new DriveRequest("POST", url, "X-HTTP-Method-Override", "PATCH").send("{\"trashed\":true}") / 100 == 2;
		} catch (IOException e) {
			Log.e(TAG, "Google Drive delete failed.", e);
			return false;
		}
	}

	/** Signs in with the stored tokens and returns the account name, or null. */
	@Override
	protected final String buildRemoteRoot(AccessToken token, Context context) {
		accessToken = ((Credentials) token).accessToken;
		refreshToken = ((Credentials) token).refreshToken;
		try {
			return readDisplayName();
		} catch (IOException e) {
			Log.e(TAG, "Google Drive login failed.", e);
			return null;
		}
	}

	@Override
	protected final String getBackupName() {
		return "gdriveLastSyncTimestamp";
	}

	@Override
	protected final String readUserName(SharedPreferences prefs) {
		return PrefUtils.getGdriveBackupLabels(prefs);
	}
}
