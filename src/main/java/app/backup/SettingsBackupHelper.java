/*
 * Mirrors the app's default preferences file and four database files between internal app data and
 * a "settings" folder under an external directory. listSettingsPairs builds, for each file, an
 * internal path and a backup path. backupOrDelete either copies internal files out or removes the
 * backup folder, depending on a preference. restoreIfNeeded copies backups back when internal
 * preferences are missing or a restore is forced. Every copy goes through copyFile, which writes a
 * temporary file and renames it into place.
 */
package app.backup;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class SettingsBackupHelper
{
	private static final String TAG = SettingsBackupHelper.class.getName();
	
	
	public static String getSettingsPrefsName(final Context context)
	{
		// This is the name PreferenceManager uses for the default SharedPreferences file, so pair
		// 0 points at that XML.
		return context.getPackageName() + "_preferences";
	}
	
	
	private static ArrayList<File[]> listSettingsPairs(final Context context, final File settingsDir)
	{
		final File subDir = new File((File) settingsDir, "settings");
		
		// Order matters: restoreIfNeeded treats index 0 as the preferences file, and
		// deleteBackupFiles matches two lists by index.
		ArrayList<File[]> settingsFilePairs = new ArrayList<File[]>();
		
		String subDirName = StoragePaths.sharedPrefsDirName;
		String fileName = SettingsBackupHelper.getSettingsPrefsName(context) + ".xml";
		settingsFilePairs.add(SettingsBackupHelper.pairFor(context, subDir, subDirName, fileName));
		subDirName = StoragePaths.databasesDirName;
		fileName = "schedules";
		settingsFilePairs.add(SettingsBackupHelper.pairFor(context, subDir, subDirName, fileName));
		subDirName = StoragePaths.databasesDirName;
		fileName = "custom";
		settingsFilePairs.add(SettingsBackupHelper.pairFor(context, subDir, subDirName, fileName));
		subDirName = StoragePaths.databasesDirName;
		fileName = "filters";
		settingsFilePairs.add(SettingsBackupHelper.pairFor(context, subDir, subDirName, fileName));
		subDirName = StoragePaths.databasesDirName;
		fileName = "sysinfo";
		settingsFilePairs.add(SettingsBackupHelper.pairFor(context, subDir, subDirName, fileName));
		
		return settingsFilePairs;
	}
	
	
	public static void restoreIfNeeded(final Context context, final boolean force)
	{
		Log.i(SettingsBackupHelper.TAG, "restoreMySettings_ifNeeded()");
		
		ArrayList<File[]> settingsFilePairs;
		// A null directory is enough here because only element 0, the internal preferences path,
		// is read, and that path does not depend on settingsDir.
		settingsFilePairs = SettingsBackupHelper.listSettingsPairs(context, null);
		
		final File[] files = settingsFilePairs.get(0);
		// Existing internal preferences mean there is nothing to restore, unless force is set.
		if (files[0].isFile())
		{
			if (!force)
			{
				// no need to restore
				Log.i(SettingsBackupHelper.TAG, "Internal settings found => No need to restore.");
				return;
			}
			
			Log.i(SettingsBackupHelper.TAG, "Internal settings found, but forcing restore.");
		}

		// is there an external data folder?
		final File externalDataPath = (File) StorageUtils.getLicenseDir(context);
		if (externalDataPath == null)
		{
			// not available
			Log.w(SettingsBackupHelper.TAG, "Can't access external data directory.");
			return;
		}
		
		File subDir = new File((File) externalDataPath, "settings");
		if (subDir.isDirectory())
		{
			// restore it
			Log.i(SettingsBackupHelper.TAG, "Restoring the settings ...");
			settingsFilePairs = SettingsBackupHelper.listSettingsPairs(context, (File) externalDataPath);
			for(final File[] settingsFilePair : settingsFilePairs)
			{
				// Only backups that exist are copied, so a missing backup leaves the internal file
				// as it is. Copy failures are ignored.
				if (settingsFilePair[1].isFile())
					if (copyFile((File) settingsFilePair[1], (File) settingsFilePair[0]))
						// don't care about the result of this operation
						;
			}
		}
		else
			Log.i(SettingsBackupHelper.TAG, "Settings directory does not exist => No need to restore.");
	}
	
	
	public static void deleteBackupFiles(final File externalDataPath, final File internalDataPath, final Context context)
	{
		// move the files, one by one, avoid recursive delete !!!
		ArrayList<File[]> externalSettingsPairs, internalSettingsPairs;
		
		// Both lists come from the same ordered template, so equal indexes name the same file.
		// Only the backup paths ([1]) are used, moving each backup from the external folder to the
		// internal one.
		externalSettingsPairs = SettingsBackupHelper.listSettingsPairs(context, externalDataPath);
		internalSettingsPairs = SettingsBackupHelper.listSettingsPairs(context, internalDataPath);
		
		for(int index = 0; index < externalSettingsPairs.size(); index += 1)
		{
			final File externalFile = (File) externalSettingsPairs.get(index)[1];
			final File internalFile = (File) internalSettingsPairs.get(index)[1];
			
			// The external file is deleted only after a successful copy, so a failed copy keeps
			// it.
			if (SettingsBackupHelper.copyFile(externalFile, internalFile))
				externalFile.delete();
		}
		
		// delete the empty folder
		final File subDir = new File((File) externalDataPath, "settings");
		// File.delete fails on a non-empty directory, so the folder remains if any file was not
		// moved.
		subDir.delete();
	}
	
	
	public static boolean moveFile(final File sourcePath, final File destinationPath)
	{
		boolean success;
		
		// success holds copyFile's result, and the source is deleted only when it is true. The
		// delete's own result is not reported.
		if (success = SettingsBackupHelper.copyFile(sourcePath, destinationPath))
			sourcePath.delete();
		
		return success;
	}
	
	
	private static File[] pairFor(final Context context, final File subDir, final String subDirName, final String fileName)
	{
		final String prefix = StorageUtils.getAppDataPath(context);
		// The internal path is app data path + directory name + file name. The backup sits in the
		// flat settings folder as directory name, "~", file name, so files from different internal
		// directories get distinct names there.
		final File settingsFile = new File(prefix + subDirName, fileName);
		final File backupFile = new File((File) subDir, subDirName + "~" + fileName);
		
		return new File[] { settingsFile, backupFile };
	}
	
	
	public static void backupOrDelete(final Context context)
	{
		Log.i(SettingsBackupHelper.TAG, "backupOrDeleteMySettings_ifNeeded()");
		
		// is there an external data folder?
		final File externalDataPath = (File) StorageUtils.getLicenseDir(context);
		if (externalDataPath == null)
			// not available
			return;
		
		final File subDir = new File((File) externalDataPath, "settings");
		
		if (PrefUtils.getAutoSaveAndRestoreSettings(PreferenceManager.getDefaultSharedPreferences(context)))
		{
			// backup the settings
			Log.i(SettingsBackupHelper.TAG, "Backing up the settings ...");
			
			// create the external sub-directory
			subDir.mkdir();
			// mkdir also fails when the folder already exists, so isDirectory, not mkdir's result,
			// decides whether to copy.
			if (subDir.isDirectory())
			{
				// copy the files, one by one
				final ArrayList<File[]> settingsFilePairs = SettingsBackupHelper.listSettingsPairs(context, externalDataPath);
				for(final File[] settingsFilePair : settingsFilePairs)
				{
					if (settingsFilePair[0].isFile())
						if (SettingsBackupHelper.copyFile((File) settingsFilePair[0], (File) settingsFilePair[1]))
							// don't care about the result of this operation
							;
				}
			}
		}
		else
		{
			// delete the settings
			Log.i(SettingsBackupHelper.TAG, "Deleting the settings ...");
			
			// Deletes each file and then the folder, not recursively. listFiles returns null on an
			// I/O error, and then nothing is removed.
			if (subDir.isDirectory())
			{
				// delete the files, one by one, avoid recursive delete !!!
				final File[] files = subDir.listFiles();
				if (files != null)
				{
					for(final File fileToDelete : files)
						fileToDelete.delete();
					
					// delete the empty folder
					subDir.delete();
				}
				else
					Log.w(SettingsBackupHelper.TAG, "Failed to access the settings directory at: \"" + subDir.getAbsolutePath() + "\"");
			}
		}
	}
	
	
	private static boolean copyFile(final File sourcePath, final File destinationPath)
	{
		Log.i(SettingsBackupHelper.TAG, "Copying: " + sourcePath.getAbsolutePath() + " => " + destinationPath.getAbsolutePath());
		
		boolean success = false;
		
		File tmpFile = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try
		{
			final File parentFile = (File) destinationPath.getParentFile();
			Log.i(SettingsBackupHelper.TAG, "Parent directory is: " + parentFile.getAbsolutePath());
			parentFile.mkdirs();
			
			// The copy goes to destination + ".tmp" first and is renamed over the destination only
			// after it completes, so a failed copy does not leave a partial destination.
			tmpFile = new File((String) (destinationPath.getAbsolutePath() + ".tmp"));
			in = new BufferedInputStream(new FileInputStream(sourcePath));
			out = new BufferedOutputStream(new FileOutputStream(tmpFile));
			for(;;)
			{
				final int read = in.read();
				if (read == -1)
					break;
				
				out.write(read);
			}
			out.close();
			in.close();
			// The method returns true only when both streams closed and the rename succeeded.
			success = tmpFile.renameTo(destinationPath);
		}
		catch (final Throwable e)
		{
			// On any failure, opened streams are closed with their errors ignored and the
			// temporary file is removed, leaving success false.
			e.printStackTrace();
			
			if (out != null)
				try
				{
					out.close();
				}
				catch (final Throwable ignored)
				{
				}
			if (in != null)
				try
				{
					in.close();
				}
				catch (final Throwable ignored)
				{
				}
			
			// failed to copy file, remove temp file
			if (tmpFile != null)
				tmpFile.delete();
		}
		
		return success;
	}
}
