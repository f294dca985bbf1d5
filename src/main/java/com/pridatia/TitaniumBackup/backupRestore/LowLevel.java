/*
 * Runs root shell commands through busybox to back up and restore an app's data and APK and to
 * uninstall or integrate system apps. Each helper builds one command line, starts it with
 * RootInvoker and waits for it. A restore moves the live data directories aside to dot-prefixed
 * names, streams the archive (through a decrypting FIFO if it has an armored header) into codec
 * unpack and tar -x, optionally migrates .db files into the kept copies, then fixes ownership and
 * deletes the aside copies. A backup pipes tar into codec pack, writing to the archive or to an
 * encrypting FIFO, then backs up the APK and writes the archive info.
 */
package com.pridatia.TitaniumBackup.backupRestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.DalvikCache;
import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.MyPropertiesViewer;
import com.pridatia.TitaniumBackup.SettingsActivity;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives.ArchiveEntry;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives.CODEC;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives.Md5sum_and_Codec;
import com.pridatia.TitaniumBackup.crypto.ArmoredFileHeader;
import com.pridatia.TitaniumBackup.crypto.AskPassphraseActivity;
import com.pridatia.TitaniumBackup.crypto.FIFO_encrypt_to_File;
import com.pridatia.TitaniumBackup.crypto.File_decrypt_to_FIFO;
import com.pridatia.TitaniumBackup.data.ApkPathInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.tools.MarketDB;
import com.pridatia.TitaniumBackup.tools.Misc;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;
import com.pridatia.TitaniumBackup.tools.PackageTools;
import com.pridatia.TitaniumBackup.tools.RootInvoker;
import com.pridatia.TitaniumBackup.tools.SQLite;
import com.pridatia.TitaniumBackup.tools.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers only; every method builds a busybox command from MainActivity.BUSYBOX_EXECUTABLE
 * and most block until the shell exits.
 */
public final class LowLevel {

    /**
     * Selects the checksum command in get_checksum; a null Digest there means only an existence
     * check.
     */
    public enum Digest { MD5, SHA1 }
    
    /**
     * Used with DOT_ODEX to derive the odex path from an APK path by swapping the suffix.
     */
    private static final String DOT_APK = ".apk";
    private static final String DOT_ODEX = ".odex";

    /**
     * Returns true only when the whole restore sequence finishes without IOException or
     * InterruptedException. It returns false when the app neither exists nor is virtual, or when
     * one of those exceptions is caught; other exceptions propagate to the caller.
     */
    public static boolean doRestoreData_direct(  final MyAppInfo appInfo
                                            ,   final BackupArchives.ArchiveEntry archiveFile
                                            ,   final Context context) {
        if(appInfo.appExistsOrIsVirtual()) {
            File sourceFile = archiveFile.getDataArchiveFile();
            // A non-null header means the archive is encrypted, and its data must pass through the
            // decrypting FIFO below.
            final ArmoredFileHeader armoredHeader = ArmoredFileHeader.read(sourceFile);

            final String passphrase;
            if(armoredHeader != null) {
                // The passphrase is obtained before any directory is moved or extracted.
                passphrase = AskPassphraseActivity.getValidPassphraseFor(armoredHeader, appInfo.appGuiLabel, context);
            } else {
                passphrase = null; // not encrypted
            }

            // The same value is used as both owner and group in the chown at the end.
            final int uid = appInfo.getUID(); // TODO: if app is not installed on the system, what UID to write?!
            try {
                final int gid = uid;

                // Both paths are built by plain concatenation. For package "com.x" and a data dir
                // of "/data/data/", they are "/data/data/com.x" and "/data/data/.com.x".
                final String dataPath = SystemInfo.getDataDir() + appInfo.packageName;
                final String bkupPath = SystemInfo.getDataDir() + "." + appInfo.packageName;

                boolean containsSamsungDbData = false;
                boolean containsSamsungPrefsDataJpu = false;
                String dataPath_samsung_dbdata   = null;
                String bkupPath_samsung_dbdata   = null;
                if(MainActivity.HAS_SAMSUNG_DBDATA) {
                    final Properties archiveProps = BackupArchives.getPropertiesForArchive(archiveFile);
                    // Archive properties mark optional parts with the string "1"; a missing
                    // properties file counts as "not present".
                    containsSamsungDbData        = (archiveProps != null && "1".equals(archiveProps.get("has_dbdata")));
                    containsSamsungPrefsDataJpu  = (archiveProps != null && "1".equals(archiveProps.get("has_prefsdata_jpu")));
                    // The vendor database paths are also set when the device has the JPU flag,
                    // because the JPU conversion below moves shared_prefs into
                    // dataPath_samsung_dbdata.
                    containsSamsungDbData |= MainActivity.HAS_SAMSUNG_PREFSDATA_JPU;
                    if(containsSamsungDbData) {
                        dataPath_samsung_dbdata = SystemInfo.getSamsungDatabaseDir() + appInfo.packageName;
                        bkupPath_samsung_dbdata = SystemInfo.getSamsungDatabaseDir() + "." + appInfo.packageName;
                    }
                }

                boolean containsSamsungPrefsData = false;
                String dataPath_samsung_prefsdata = null;
                String bkupPath_samsung_prefsdata = null;
                if(MainActivity.HAS_SAMSUNG_PREFSDATA) {
                    // The properties are read again here because this block is independent of the
                    // one above.
                    final Properties archiveProps = BackupArchives.getPropertiesForArchive(archiveFile);
                    containsSamsungPrefsData = (archiveProps != null && "1".equals(archiveProps.get("has_prefsdata")));
                    if(containsSamsungPrefsData) {
                        dataPath_samsung_prefsdata = SystemInfo.getSamsungPrefsDir() + appInfo.packageName;
                        bkupPath_samsung_prefsdata = SystemInfo.getSamsungPrefsDir() + "." + appInfo.packageName;
                    }
                }

                // For an installed app, the current directories are renamed to their dot-prefixed
                // names. Extraction then lands in a fresh location, while the old copies stay
                // available for database migration until they are deleted at the end.
                if(!appInfo.appIsVirtual()) {
                    exec_mv(dataPath, bkupPath);
                    if(containsSamsungDbData) {
                        exec_mv(dataPath_samsung_dbdata, bkupPath_samsung_dbdata);
                    }
                    if(containsSamsungPrefsData) {
                        exec_mv(dataPath_samsung_prefsdata, bkupPath_samsung_prefsdata);
                    }
                }

                File_decrypt_to_FIFO cryptoFIFO = null;
                if(armoredHeader != null) {
                    // The decrypter writes plaintext into a FIFO, and sourceFile is replaced by
                    // the FIFO path so the cat below reads decrypted bytes.
                    cryptoFIFO = new File_decrypt_to_FIFO( sourceFile
                                                         , armoredHeader
                                                         , passphrase
                                                         , context);
                    sourceFile = cryptoFIFO.getFIFO();
                }

                // The pipeline is cat, then the codec-specific unpack, then tar -x with -C /, so
                // member paths resolve from the filesystem root.
                final RootInvoker rti = new RootInvoker(   MainActivity.BUSYBOX_EXECUTABLE + " cat \"" + sourceFile.getAbsolutePath() + "\""
                                                        + " | " + MainActivity.BUSYBOX_EXECUTABLE + " " + BackupArchives.PARAMS.get(archiveFile.getDataCodec()).UNPACK()
                                                        + " | " + MainActivity.BUSYBOX_EXECUTABLE + " tar -C / -x");
                // The shell is awaited first, then the decryption side, so both ends of the FIFO
                // have finished before the method goes on.
                rti.waitFor();

                if(cryptoFIFO != null) {
                    cryptoFIFO.waitFor();
                }

                // The device uses the JPU layout but this archive was not saved in it, so the
                // restored shared_prefs are moved into the vendor database path. That path is set
                // by the block above when HAS_SAMSUNG_DBDATA is also true.
                if(MainActivity.HAS_SAMSUNG_PREFSDATA_JPU && !containsSamsungPrefsDataJpu && !appInfo.appIsVirtual()) {
                    final String samsung_jpu_shared_prefs_source = SystemInfo.getDataDir() + appInfo.packageName + "/shared_prefs";
                    Log.i(LowLevel.class.getName(), "Converting data from Samsung non-JPU to JPU: \"" + samsung_jpu_shared_prefs_source + "\" => \"" + dataPath_samsung_dbdata + "\"");
                    Misc.mkdirForRoot(dataPath_samsung_dbdata);
                    exec_mv(samsung_jpu_shared_prefs_source, dataPath_samsung_dbdata);
                }

                // Applies only to installed system apps when the pro flag and the migrate
                // preference are both on. The restored .db files are merged into the copies kept
                // under the dot-prefixed paths.
                if(    MainActivity.IS_PRO_VERSION
                   &&  appInfo.appExists()
                   &&  appInfo.isSystemApp()
                   &&  SettingsActivity.getPref_migrateSystemDataOnRestore(PreferenceManager.getDefaultSharedPreferences(context))) {

                    // Each directory is quoted separately so find receives it as one argument.
                    String dirsToScan = "\"" + dataPath + "\"";
                    if(containsSamsungDbData) {
                        dirsToScan += " \"" + dataPath_samsung_dbdata + "\"";
                    }

                    // find prints one matching .db path per line; they are read until stdout ends.
                    final RootInvoker find = new RootInvoker(  MainActivity.BUSYBOX_EXECUTABLE + " find " + dirsToScan
                                                             + " -type f -name \"*.db\"");
                    String srcDB;
                    while((srcDB = find.getStdout().readLine()) != null) {

                        String dstDB = null;
                        // The restored path is mapped to the kept copy by swapping its prefix. For
                        // example, "/data/data/com.x/databases/a.db" becomes
                        // "/data/data/.com.x/databases/a.db".
                        if(srcDB.startsWith(dataPath + "/")) {
                            dstDB = bkupPath + srcDB.substring(dataPath.length());
                        }
                        else if(    containsSamsungDbData
                                 && srcDB.startsWith(dataPath_samsung_dbdata + "/")) {
                            dstDB = bkupPath_samsung_dbdata + srcDB.substring(dataPath_samsung_dbdata.length());
                        }

                        // Migration is attempted only when a kept copy with the same relative path
                        // exists.
                        if(    dstDB != null
                            && Misc.existsForRoot(dstDB)) {

                            Log.i(LowLevel.class.getName(), "Will attempt to migrate DATABASE: \"" + srcDB + "\" to \"" + dstDB + "\"");
                            boolean success = false;
                            try {
                                // Any Throwable from the migration counts as failure, so one bad
                                // database does not stop the loop.
                                success = SQLite.migrateAllData(srcDB, dstDB, context);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            if(success) {
                                Log.i(LowLevel.class.getName(), "DATABASE migration successful => moving \"" + dstDB + "\" to \"" + srcDB + "\"");
                                // On success, the kept copy now holds the migrated data and
                                // replaces the restored file. On failure, the restored file stays
                                // as extracted.
                                exec_mv(dstDB, srcDB);
                            } else {
                                Log.w(LowLevel.class.getName(), "DATABASE migration failed. The whole database will be replaced.");
                            }
                        } else {
                            Log.w(LowLevel.class.getName(), "No DST DATABASE found for SRC DATABASE: \"" + srcDB + "\"");
                        }
                    }
                    // Waited only after stdout has been read to the end.
                    find.waitFor();
                }

                if(!appInfo.appIsVirtual()) {
                    // Each restored tree gets the app's uid and gid, because extraction as root
                    // leaves other ownership.
                    setOwner_and_ensureMinimumPermissions(dataPath, uid, gid);
                    if(containsSamsungDbData) {
                        setOwner_and_ensureMinimumPermissions(dataPath_samsung_dbdata, uid, gid);
                    }
                    if(containsSamsungPrefsData) {
                        setOwner_and_ensureMinimumPermissions(dataPath_samsung_prefsdata, uid, gid);
                    }

                    // all finished, remove the initial data dirs
                    exec_rm_recursive(bkupPath);
                    // The vendor aside copies exist only when they were moved at the start, so the
                    // same flags guard their removal.
                    if(containsSamsungDbData) {
                        exec_rm_recursive(bkupPath_samsung_dbdata);
                    }
                    if(containsSamsungPrefsData) {
                        exec_rm_recursive(bkupPath_samsung_prefsdata);
                    }
                }

                // Reached only if no step threw; the shell commands' exit statuses are not
                // inspected here.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Moves lib out, chowns the tree, moves lib back, then adds u+rwx recursively. The order
     * matters: the chown must run while lib is outside the tree.
     */
    private static void setOwner_and_ensureMinimumPermissions(  final String origName
                                                              , final int uid
                                                              , final int gid) throws IOException, InterruptedException {
        // move "lib" aside so that the recursive chown leaves its ownership unchanged
        final String origLib = origName + "/lib";
        // The temporary name is a sibling of the data directory, e.g. "/data/data/com.x_tmp", so
        // it lies outside the chowned tree.
        final String tmpLib  = origName + "_tmp";
        exec_mv(origLib, tmpLib);
        // -h changes symlinks themselves instead of their targets, and -R recurses.
        final RootInvoker chOwn = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " chown -hR " + uid + ":" + gid + " \"" + origName + "\"");
        chOwn.waitFor();
        exec_mv(tmpLib, origLib);

        // ensure u+rwx permissions, do not change others' permissions
        final RootInvoker chMod1 = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " chmod -R u+rwx \"" + origName + "\"");
        chMod1.waitFor();
    }

    /**
     * Both paths are wrapped in double quotes so names with spaces reach mv as single arguments;
     * the call blocks until mv exits.
     */
    public static void exec_mv(final String oldName, final String newName) throws IOException, InterruptedException {
        final RootInvoker rti = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " mv \"" + oldName + "\"" + " " + "\"" + newName + "\"");
        rti.waitFor();
    }

    /**
     * Same quoting and blocking as exec_mv, for a single-file cp.
     */
    public static void exec_cp(final String oldName, final String newName) throws IOException, InterruptedException {
        final RootInvoker rti = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " cp \"" + oldName + "\"" + " " + "\"" + newName + "\"");
        rti.waitFor();
    }

    /**
     * Removes the path and everything under it, blocking until rm exits.
     */
    public static void exec_rm_recursive(final String pathName) throws IOException, InterruptedException {
        final RootInvoker rti = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " rm -R \"" + pathName + "\"");
        rti.waitFor();
    }

    /**
     * Writes the data archive, then the APK backup, then the info file that ties them to the
     * archive entry. IOException and InterruptedException propagate to the caller.
     */
    public static void doBackup_direct( final MyAppInfo appInfo
                                      , final CODEC         app_codec
                                      , final CODEC         data_codec
                                      , final Context       context
                                      , final SharedPreferences prefs)
                                      throws IOException, InterruptedException {

        final Calendar c = Calendar.getInstance();
        // The archive entry is named from the package, the current time and the data codec, and it
        // is registered before its file is written.
        final ArchiveEntry outArchiveEntry = ArchiveEntry.getArchiveEntry(appInfo.packageName, c, data_codec);
        BackupArchives.notifyAddArchive(outArchiveEntry);

        final MyAppInfo.ElementsToBackup elementsToBackup_info = appInfo.getElementsToBackup();
        final StringBuilder elementsToBackup = new StringBuilder();
        // Each element is quoted with a leading space, so elements {"/data/data/com.x"} yield `
        // "/data/data/com.x"` appended to tar -c.
        for(final String element : elementsToBackup_info.elements) {
            elementsToBackup.append(" \"").append(element).append("\"");
        }

        File targetFile = outArchiveEntry.getDataArchiveFile();

        FIFO_encrypt_to_File cryptoFIFO = null;
        // Encryption runs only when it is enabled and a key pair is stored. tar output then goes
        // into the FIFO, and the encryptor writes the real archive file.
        if(SettingsActivity.getPref_backupsCryptoEnabled(prefs)
           && SettingsActivity.getPref_backupsCryptoKeyPair(prefs) != null) {
            cryptoFIFO = new FIFO_encrypt_to_File(targetFile, context);
            targetFile = cryptoFIFO.getFIFO();
        }

        // The pipeline is tar -c of the elements, then the codec pack, redirected into the archive
        // file or the FIFO.
        final RootInvoker rti = new RootInvoker(   MainActivity.BUSYBOX_EXECUTABLE + " tar -c" + elementsToBackup.toString()
                                                 + " | " + MainActivity.BUSYBOX_EXECUTABLE + " " + BackupArchives.PARAMS.get(outArchiveEntry.getDataCodec()).PACK()
                                                 + " > " + "\"" + targetFile.getAbsolutePath() + "\"");
        rti.waitFor();

        if(cryptoFIFO != null) {
            cryptoFIFO.waitFor();
        }

        // The APK backup runs after the data archive is complete. Its result is null when the APK
        // was skipped or its backup failed.
        final Md5sum_and_Codec  apkBackupResult = backupApk_ifSetInUserPreferences(appInfo, app_codec, prefs);

        Map<String, String> marketRecord = null;
        // The market record is saved only together with an APK backup and only if that preference
        // is on.
        if(apkBackupResult != null && SettingsActivity.getPref_backupMarketEntry(prefs)) {
            marketRecord = MarketDB.readRecord(appInfo.packageName);
        }

        BackupArchives.writeInfoForArchive(   appInfo
                                            , outArchiveEntry
                                            , elementsToBackup_info
                                            , apkBackupResult
                                            , marketRecord
                                            , context);
    }

    /**
     * Returns the running invoker without waiting, so the caller can read stdout before calling
     * waitFor.
     */
    public static RootInvoker do_md5sum(final String apkPath) throws IOException {
        return new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " md5sum \"" + apkPath + "\"");
    }
    
    public static RootInvoker do_sha1sum(final String apkPath) throws IOException {
        return new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " sha1sum \"" + apkPath + "\"");
    }

    /**
     * Remounts /system read-write, deletes the APK and its odex, then remounts it read-only in a
     * finally block so the partition is restored even if rm throws. App data is wiped only after
     * the remount succeeds.
     */
    public static void doUninstallSystemApp(final MyAppInfo appInfo, final String apkFile) {
        assert(apkFile.endsWith(DOT_APK));
        // For example, "/system/app/Foo.apk" gives "/system/app/Foo.odex"; the assert expects the
        // .apk suffix.
        final String odexFile = apkFile.substring(0, apkFile.length() - DOT_APK.length()) + DOT_ODEX;
        try {
            remountSystem_RW();
            try {
                final RootInvoker uninstall = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " rm " + apkFile + " " + odexFile);
                uninstall.waitFor();
            } finally {
                remountSystem_RO();
            }
            wipeAppDataDir(appInfo);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void remountSystem_RW() throws IOException, InterruptedException {
        final RootInvoker remountRw = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " mount -o remount,rw /system");
        remountRw.waitFor();
    }

    public static void remountSystem_RO() throws IOException, InterruptedException {
        final RootInvoker remountRo = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " mount -o remount,ro /system");
        remountRo.waitFor();
    }

    /**
     * Removes the app's data directory and, on devices with the vendor database directory, the
     * package's entry there as well.
     */
    public static void wipeAppDataDir(final MyAppInfo appInfo) throws IOException, InterruptedException {
        final RootInvoker wipe = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " rm -R \"" + appInfo.getDataDir() + "\"");
        wipe.waitFor();
        if(MainActivity.HAS_SAMSUNG_DBDATA) {
            exec_rm_recursive(SystemInfo.getSamsungDatabaseDir() + appInfo.packageName);
        }
    }


    /**
     * With a null digest, returns "" if root can see the file and null otherwise. With a digest,
     * returns the leading hex of the tool's first output line, or null when nothing was read or
     * the command failed.
     */
    public static String get_checksum(final File apk, final Digest digest) {
        String checksum;

        if(digest == null) {
            checksum = Misc.existsForRoot(apk) ? "" : null;
        } else {
            String theLine = null;
            try {
                final String absPath = apk.getAbsolutePath();
                RootInvoker rootInvoker;
                switch(digest) {
                case MD5:
                    rootInvoker = do_md5sum(absPath);
                    break;
                case SHA1:
                    rootInvoker = do_sha1sum(absPath);
                    break;
                default:
                    throw new RuntimeException();
                }
                // The line is read before waitFor so the output is taken while the process runs.
                theLine = rootInvoker.getStdout().readLine();
                rootInvoker.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(theLine == null) {
                checksum = null;
            } else {
                switch(digest) {
                case MD5:
                    // md5sum prints the 32 hex digits of the 128-bit hash first, followed by the
                    // path; sha1sum prints 40 digits for 160 bits.
                    checksum = theLine.substring(0, 32);
                    break;
                case SHA1:
                    checksum = theLine.substring(0, 40);
                    break;
                default:
                    throw new RuntimeException();
                }
            }
        }

        return checksum;
    }

    /**
     * Returns null when both APK preferences are off, the APK path is unknown, its category is not
     * enabled, or any exception occurs. Otherwise it returns the MD5 and the codec of the stored
     * APK archive.
     */
    private static Md5sum_and_Codec backupApk_ifSetInUserPreferences(  final MyAppInfo      appInfo
                                                                     , final CODEC          preferredAppCodec
                                                                     , final SharedPreferences prefs) {
        final boolean backupIfNormal = SettingsActivity.getPref_backupNormalApps(prefs);
        final boolean backupIfPriv   = SettingsActivity.getPref_backupPrivateApps(prefs);
        Md5sum_and_Codec  codec;

        if(!backupIfNormal && !backupIfPriv) {
            codec = null;
        } else {
            final ApkPathInfo apkPathInfo = appInfo.getApkPath(Digest.MD5);
            if(apkPathInfo == null) {
                codec = null;
            } else {
                // Private and normal APKs are governed by separate preferences.
                final boolean proceedWithBackup = apkPathInfo.isPrivate ? backupIfPriv : backupIfNormal;
                if(!proceedWithBackup) {
                    codec = null;
                } else {
                    final File apk = apkPathInfo.apk;
                    try {
                        Log.i(HighLevel.class.toString(), "*DEBUG* md5sum = " + apkPathInfo.md5sum);

                        // APK archives are keyed by package and MD5, so if one already exists with
                        // this hash its codec is reused and nothing is written.
                        CODEC app_codec = ArchiveEntry.detectAppArchiveCodec(appInfo, apkPathInfo.md5sum);
                        if(null == app_codec) {
                            app_codec = preferredAppCodec;
                            // A new APK archive uses the preferred codec and a name built from the
                            // package, the MD5 and that codec.
                            final File  targetFile = ArchiveEntry.getAppBackupName(appInfo.packageName, apkPathInfo.md5sum, app_codec);
                            // The pipeline is cat of the APK, then the codec pack, redirected to
                            // the target file.
                            final RootInvoker rti = new RootInvoker(   MainActivity.BUSYBOX_EXECUTABLE + " cat \"" + apk.getAbsolutePath() + "\""
                                                                     + " | " + MainActivity.BUSYBOX_EXECUTABLE + " " + BackupArchives.PARAMS.get(app_codec).PACK()
                                                                     + " > \"" + targetFile.getAbsolutePath() + "\"");
                            rti.waitFor();
                            assert( targetFile.isFile() );
                        }

                        codec = new Md5sum_and_Codec(apkPathInfo, app_codec);

                    } catch (Exception e) {
                        codec = null;
                        e.printStackTrace();
                    }
                }
            }
        }
        return codec;
    }

    /**
     * Old archives are pruned to the per-app maximum only after doBackup_direct returns normally.
     */
    public static void doBackupAndCleanup(  final MyAppInfo appInfo
                                          , final CODEC app_codec
                                          , final CODEC data_codec
                                          , final Context context
                                          , final SharedPreferences prefs) {
        try {
            doBackup_direct(appInfo, app_codec, data_codec, context, prefs);
            BackupArchives.cleanupArchives(appInfo, SettingsActivity.getPref_maxBackupsPerApp(prefs));
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void doUninstallUserApp(  final MyAppInfo appInfo
                                          , final boolean keepData
                                          , final Runnable onUninstallComplete
                                          , final SharedPreferences prefs) {
        try {
            // The installer receives the callback in a list and runs it after the uninstall.
            final Vector<Runnable> runnablesToExecuteAfterAppUninstall = new Vector<Runnable>();
            runnablesToExecuteAfterAppUninstall.add(onUninstallComplete);
            PackageInstaller.launchApkUninstaller(appInfo, keepData, runnablesToExecuteAfterAppUninstall, prefs);
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packages on the forbidden list, or whose APK cannot be located, are left installed, but the
     * completion callbacks still run on a thread in every case.
     */
    public static void doUninstallSystemApp(  final MyAppInfo appInfo
                                            , final Runnable onUninstallComplete
                                            , final SharedPreferences prefs) {
        final Vector<Runnable> runnablesToExecuteAfterAppUninstall = new Vector<Runnable>();
        runnablesToExecuteAfterAppUninstall.add(onUninstallComplete);
        
        if( !MyPropertiesViewer.forbiddenSystemPackages.contains(appInfo.packageName)) {
            final String apkFile = PackageTools.locate(appInfo);
            if(apkFile != null) {
                doUninstallSystemApp(appInfo, apkFile);
            }
        }
        PackageInstaller.execRunnablesInThread(runnablesToExecuteAfterAppUninstall);
    }
    
    /**
     * Replaces a system app's APK with the user-installed update. It copies the user APK to a temp
     * path and the dalvik cache entry to the system APK's cache path, then disables the package.
     * Step 2 uninstalls the user copy while keeping data; step 3 moves the temp APK over the
     * system APK, restores the market record, clears the updated flag and re-enables the package,
     * which runs the callbacks.
     */
    public static void doIntegrateSystemApp(  final MyAppInfo appInfo
                                            , final Runnable onIntegrateComplete
                                            , final Context context
                                            , final SharedPreferences prefs) {
        final Vector<Runnable> runnablesToExecuteAfterAppIntegrate = new Vector<Runnable>();
        runnablesToExecuteAfterAppIntegrate.add(onIntegrateComplete);
        
        final String systemApkFile = PackageTools.locate(appInfo);
        final ApkPathInfo userApkPathInfo = appInfo.getApkPath(null);
        if(systemApkFile != null && userApkPathInfo != null) {

            final String userApkFile = userApkPathInfo.apk.getAbsolutePath();

            try {
                final String MY_TEMP_PATH = BackupArchives.getTempApkFileName(context).getAbsolutePath();
                
                final String srcDalvikFile = DalvikCache.apkPath_to_dalvikPath(userApkFile);
                final String dstDalvikFile = DalvikCache.apkPath_to_dalvikPath(systemApkFile);
                
                // The user APK is copied first so the file is still available after step 2
                // uninstalls the user copy.
                exec_cp(userApkFile, MY_TEMP_PATH);
                // The dalvik cache entry is copied from the user APK's cache path to the system
                // APK's cache path.
                exec_cp(srcDalvikFile, dstDalvikFile);

                // The market record is read before the uninstall and written back in step 3.
                final Map<String, String> marketRecord = MarketDB.readRecord(appInfo.packageName);

                final Runnable run_step2 = new Runnable() {
                    @Override
                    public void run() {

                        final Runnable run_step3 = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    remountSystem_RW();
                                    try {
                                        // The move happens inside the read-write window, and the
                                        // finally block returns /system to read-only even if mv
                                        // throws.
                                        exec_mv(MY_TEMP_PATH, systemApkFile);
                                    } finally {
                                        remountSystem_RO();
                                    }

                                    if(marketRecord != null) {
                                        MarketDB.writeRecord_and_killMarket(appInfo.packageName, marketRecord);
                                    }

                                    appInfo.clearUpdatedFlagOnSystemApp();
                                    
                                    PackageInstaller.enableDisablePackage(  appInfo.packageName
                                                                          , true
                                                                          , runnablesToExecuteAfterAppIntegrate
                                                                          , prefs);
                                    // Returning here skips the direct callback below, because
                                    // enableDisablePackage runs the callbacks.
                                    return;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Reached only after an exception in step 3, so the caller is
                                // still notified.
                                onIntegrateComplete.run();
                            }
                        };
                        LowLevel.doUninstallUserApp(appInfo, true, run_step3, prefs);
                    }
                };

                final Vector<Runnable> vec_step2 = new Vector<Runnable>();
                vec_step2.add(run_step2);
                // Disabling the package starts the chain; step 2 runs from its callback list.
                PackageInstaller.enableDisablePackage(  appInfo.packageName
                                                      , false
                                                      , vec_step2
                                                      , prefs);
                // Once the chain has started, the callbacks are run by it and not by the fallback
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        // Fallback when an APK path is missing or setup threw: the callbacks run without
        // integrating.
        PackageInstaller.execRunnablesInThread(runnablesToExecuteAfterAppIntegrate);
    }
}
