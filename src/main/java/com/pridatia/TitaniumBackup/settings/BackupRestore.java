/*
 * Keeps copies of the app's default preferences file and two database files in a "settings" folder
 * under the external data directory. When the auto-save preference is on, backup copies each
 * internal file that exists to its external twin; when it is off, the external folder is emptied
 * and removed. Restore runs the other way, but only if the internal preferences file is missing.
 * Files are handled as [internal, external] pairs, and every copy goes through copyFile's
 * temporary file and rename.
 */
package com.pridatia.TitaniumBackup.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.SettingsActivity;
import com.pridatia.TitaniumBackup.tools.SystemInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class BackupRestore
{
	private static final String TEMP_FILE_SUFFIX = ".tmp";
	private static final String SETTINGS_SUBDIR_NAME = "settings";
	private static final int INTERNAL = 0;
	private static final int EXTERNAL = 1;

	private static String getPrefsFileName(Context context)
	{
		return context.getPackageName() + "_preferences.xml";
	}
	
	private static String getCustomFileName(Context context)
	{
		return "custom";
	}
	
	private static String getSchedulesFileName(Context context)
	{
		return "schedules";
	}

	/**
	 * The subdirectory name is appended to the data-dir string with no separator added here. The
	 * external name flattens the path with "~", e.g. "databases" and "schedules" give
	 * "databases~schedules".
	 */
	private static File[] buildIntExt(Context context, File settingsDir, String subDirName, String fileName)
	{
		return new File[] {
			new File(SystemInfo.getMyDataDir(context) + subDirName, fileName), // internal
			new File(settingsDir, subDirName + "~" + fileName) // external
		};
	}
	
	/**
	 * new File(null, "settings") is legal and yields a relative path, so with a null extDataDir
	 * only the INTERNAL entries are meaningful. getDefaultPrefsFile relies on the prefs pair being
	 * added first.
	 */
	private static ArrayList<File[]> getFileSet(Context context, File extDataDir)
	{
		// extDataDir may be null
		File settingsDir = new File(extDataDir, SETTINGS_SUBDIR_NAME);
		ArrayList<File[]> result = new ArrayList<File[]>();

		result.add(buildIntExt(context, settingsDir, "shared_prefs", getPrefsFileName(context)));
		result.add(buildIntExt(context, settingsDir, "databases", getSchedulesFileName(context)));
		result.add(buildIntExt(context, settingsDir, "databases", getCustomFileName(context)));
		
		return result;
	}

	// Public API of this class
	
	public static File getDefaultPrefsFile(Context context)
	{
		// Index 0 is the shared_prefs pair; only its internal file is used, so no external
		// directory is needed.
		return getFileSet(context, null).get(0)[INTERNAL];
	}
	
	/**
	 * Backs up or deletes the auto-saved settings, depending on the value of <code>SettingsActivity.getPref_autoSaveAndRestoreSettings()</code>.
	 * @param context
	 */
	public static void backupOrDeleteMySettings_ifNeeded(Context context)
	{
		Log.i(BackupRestore.class.getName(), "backupOrDeleteMySettings_ifNeeded()");
		
		File extDataDir = SystemInfo.getExtTitaniumBackupDataDir_createIfNeeded(context);
		if (extDataDir != null)
		{
			File settingsDir = new File(extDataDir, SETTINGS_SUBDIR_NAME);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean autoSaveAndRestoreSettings = SettingsActivity.getPref_autoSaveAndRestoreSettings(prefs);
			
			if (autoSaveAndRestoreSettings)
			{
				Log.i(BackupRestore.class.getName(), "Backing up the settings ...");
				
				// The mkdir result is ignored because the isDirectory check below covers both a
				// failed creation and an already existing folder.
				settingsDir.mkdir();
				if (settingsDir.isDirectory())
				{
					for (File int_ext[] : getFileSet(context, extDataDir))
						if (int_ext[INTERNAL].isFile())
							copyFile(int_ext[INTERNAL], int_ext[EXTERNAL]);
				}
			}
			else
			{
				Log.i(BackupRestore.class.getName(), "Deleting the settings ...");
			
				if (settingsDir.isDirectory())
				{
					// A directory can only be deleted once it is empty, so its entries are removed
					// first.
					for (File del : settingsDir.listFiles())
						del.delete();
					settingsDir.delete();
				}
			}
		}
	}

	/**
	 * Restores the auto-saved settings from the external data directory, unless the internal settings already exist.
	 * @param context
	 */
	public static void restoreMySettings_ifNeeded(Context context)
	{
		Log.i(BackupRestore.class.getName(), "restoreMySettings_ifNeeded()");
		
		// copy back the backed up settings only if they don't already exist
		if (getDefaultPrefsFile(context).isFile())
		{
			Log.i(BackupRestore.class.getName(), "Internal settings found => No need to restore.");
			// Only the preferences file decides this, so missing database files are not restored
			// while it exists.
			return;
		}
		
		File extDataDir = SystemInfo.getExtTitaniumBackupDataDir_createIfNeeded(context);
		if (extDataDir == null)
		{
			Log.w(BackupRestore.class.getName(), "Can't access external data directory.");
			return;
		}
		
		File settings = new File(extDataDir, SETTINGS_SUBDIR_NAME);
		if (settings.isDirectory())
		{
			Log.i(BackupRestore.class.getName(), "Restoring the settings ...");
			
			for (File int_ext[] : getFileSet(context, extDataDir))
				if (int_ext[EXTERNAL].isFile())
					copyFile(int_ext[EXTERNAL], int_ext[INTERNAL]);
		}
		else
			Log.i(BackupRestore.class.getName(), "Settings directory does not exist => No need to restore.");
	}

	/**
	 * Returns true only when the final rename succeeds. Any Throwable closes the streams, deletes
	 * the temporary file and returns false.
	 */
	private static boolean copyFile(File src, File dst)
	{
		Log.i(BackupRestore.class.getName(), "Copying: " + src.getAbsolutePath() + " => " + dst.getAbsolutePath());
		
		File tmp = null;
		BufferedInputStream is = null;
		BufferedOutputStream os = null;
		try {

			// mkdir() parentDir
			File parentDir = dst.getParentFile();
			Log.i(BackupRestore.class.getName(), "Parent directory is: " + parentDir.getAbsolutePath());
			// The mkdirs result is ignored; if the folder is still missing, the FileOutputStream
			// below throws and the catch block handles it.
			parentDir.mkdirs();

			// copy to a temporary file
			tmp = new File(dst.getAbsolutePath() + TEMP_FILE_SUFFIX);
			is = new BufferedInputStream(new FileInputStream(src));
			// Writing to dst plus ".tmp" first means dst never holds a partly written copy.
			os = new BufferedOutputStream(new FileOutputStream(tmp));
			for (;;)
			{
				// The copy goes one byte at a time; the buffered streams keep this from hitting
				// the file for each byte.
				int data = is.read();
				if (data == -1)
					break;
				os.write(data);
			}
			// Closing the output stream flushes its buffer, so the temporary file is complete
			// before the rename.
			os.close();
			is.close();

			// rename the temporary file to the destination file
			return tmp.renameTo(dst);
		} catch (Throwable e) {
			e.printStackTrace();
			closeQuietly(os);
			closeQuietly(is);
			if (tmp != null)
				tmp.delete();
			return false;
		}
	}

	/**
	 * This accepts null and swallows IOException, so cleanup after a failed copy cannot throw a
	 * new exception over the first one.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
