/*
 * Static shell helpers that read, replace and store the settings provider's android_id through the
 * content command, plus checks for when the settings-provider handling applies.
 */
package app.backup;

import java.io.IOException;
import java.util.Arrays;

/**
 * Static shell helpers for the settings provider's android_id.
 */
public final class DropboxClient {

	public static void setAndroidId(String id) throws IOException {
		// The existing android_id row is deleted first, then the new value is inserted.
		deleteOrQueryAndroidId(true);
		new ShellCommand("content insert --uri content://settings/secure " + "--bind name:s:android_id --bind value:s:" + shellQuote(id)).delegate.close();
	}

	/**
	 * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	private static String deleteOrQueryAndroidId(boolean delete) throws IOException {
		String op = delete ? "delete" : "query";
		ShellCommand cmd = new ShellCommand("content " + op + " --uri content://settings/secure " +
				"--where \"name='android_id'\"");
		String id = null;
		if (!delete) {
			// Only the first output line is read; the text after "value=" is kept (pos + 6 skips
			// those six characters), the whole line is returned if the marker is absent, and null
			// if there is no output.
			id = cmd.delegate.getReader().readLine();
			int pos;
			if ((id != null) && ((pos = id.indexOf("value=")) != -1)) {
				id = id.substring(pos + 6);
			}
		}
		cmd.delegate.close();
		if (delete) {
			return null;
		}
		return id;
	}

	public static boolean isSettingsProvider(AppEntry app) {
		return "com.android.providers.settings".equals(app.packageName);
	}

	public static boolean isMarshmallow() {
		return AppEntry.isApiAtLeast(23);
	}

	/**
	 * True only for the settings provider on API 23 or later when isBeforeOreo also holds.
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
		// Stores the current AppContext.androidId as a settings-uri string inside a file named
		// after this app's package in the target app's data directory.
		String value = "content://settings/secure?android_id=" + AppContext.androidId;
		new ShellCommand("echo " + shellQuote(value) + " > " + shellQuote(filePath)).delegate.close();
	}

	public static String getAndroidIdFileName() {
		return AppContext.packageName + ".data";
	}

	public static void deleteAndroidIdFile(AppEntry app) {
		ShellUtils.removePaths(Arrays.asList(new String[]{getAndroidIdPath(app)}));
	}

	private static String getAndroidIdPath(AppEntry app) {
		return StoragePaths.dataPath + app.packageName + "/" + AppContext.packageName + ".data";
	}
}
