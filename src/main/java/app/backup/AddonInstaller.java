/*
 * Starts package install, restore and record tasks for one AppEntry, and builds the dialog that
 * offers them. Most public entry points pair a ProgressController with a DeferredTask and hand
 * both to BackgroundTaskService.start, posting a toast when the service refuses. The install paths
 * build an ordered Vector of follow-up Runnables. They either pass it to PackageActions.install or
 * register it on the shared PackageActions.installOperation before writing an APK onto the system
 * partition. A failure takes those tasks back out of installOperation.pendingTasks, so a later
 * install cannot run them. The polling helpers block until the package manager reports the
 * package.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public final class AddonInstaller {
   /**
    * Fully qualified name of this class, set once in the static initializer.
    */
   static final String CLASS_NAME;

   static {
      CLASS_NAME = AddonInstaller.class.getName();
   }

   /**
    * Starts an ActivityAppTask for appEntry in the background service. The DialogProgressDisplay
    * is used only when start returns false, to post a toast on its handler. The controller is
    * built on the application object rather than on the activity.
    */
   public static void runWithActivity(AppEntry appEntry, Handler handler, Activity activity) {
      DialogProgressDisplay display = new DialogProgressDisplay(activity);
      ProgressController controller = new ProgressController(handler, activity.getApplication());
      ActivityAppTask task = new ActivityAppTask(activity, appEntry);
      if(!BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable)) {
         String message = activity.getString(2131165318);
         display.handler.post(new ShowToastTask(display, message));
      }

   }

   /**
    * Same start-or-toast pattern as runWithActivity, running a ReinstallTask and giving the
    * controller the application context.
    */
   public static void scheduleTaskWithContext(AppEntry appEntry, Handler handler, Context context) {
      DialogProgressDisplay display = new DialogProgressDisplay(context);
      ProgressController controller = new ProgressController(handler, context.getApplicationContext());
      ReinstallTask task = new ReinstallTask(context, appEntry);
      if(!BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable)) {
         String message = context.getString(2131165318);
         display.handler.post(new ShowToastTask(display, message));
      }

   }

   // Copies the APK to a temporary file on the system partition, then moves it into place.
   private static void installSystemApk(AppEntry appEntry, File apkFile, String systemPath) {
      // When no partition root is found for systemPath, the method throws before any remount, so
      // nothing on disk has changed yet.
      String mountPoint = BackupOps.getPartitionRoot(systemPath);
      if(mountPoint == null) {
         throw new RuntimeException("The system APK file is supposed to be in ROM.");
      }

      BackupOps.remountReadWrite(mountPoint);
      // The temporary file sits directly under the same mount point as systemPath, so the final
      // move stays within one partition. The copy is complete before the old file is removed.
      String tempPath = mountPoint + "/.tmp_com.example.backup";
      BackupOps.copyPath(apkFile.getAbsolutePath(), tempPath);
      ShellUtils.removePaths(Arrays.asList(new String[]{systemPath}));
      BackupOps.movePath(tempPath, systemPath);
      BackupOps.remountReadOnly(mountPoint);
   }

   /**
    * Accepts only a relative path that cannot climb out of its base folder: empty names, names
    * starting with a slash and names with any '..' segment are rejected. For example 'sub/App.apk'
    * passes, while '../App.apk' and 'a/../../b' fail. 'a//b' passes because its empty segment is
    * not '..'.
    */
   private static boolean isNameInsideFolder(String name) {
      if(name.isEmpty() || name.startsWith("/")) {
         return false;
      }

      for(String part : name.split("/")) {
         if(part.equals("..")) {
            return false;
         }
      }

      return true;
   }

   /**
    * Collects every descriptor entry whose key begins with 'market.' into a new map, keyed by the
    * rest of the key: substring(7) drops the seven characters of that prefix, so 'market.foo'
    * becomes 'foo'. A key of just 'market' does not match, and the map is empty when nothing
    * matches. Values are read back through getValue rather than from the values map.
    */
   public static HashMap getMarketOptions(PropertyCache descriptor) {
      HashMap options = new HashMap();
      for(String key : (Set<String>) descriptor.values.keySet()) {
         if(key.startsWith("market.")) {
            options.put(key.substring(7), descriptor.getValue(key));
         }
      }

      return options;
   }

   /**
    * Only builds the SyncRunnable; nothing runs until the caller runs or posts it.
    */
   public static SyncRunnable createInstallTask(AppEntry appEntry, Runnable onDone, Activity activity, DialogProgressDisplay display, Handler handler) {
      return new SyncRunnable(handler, activity, appEntry, onDone, display);
   }

   /**
    * Refreshes package info and label once without waiting, since waitUntilInstalled is false.
    */
   public static void waitForPackage(AppEntry appEntry, PackageManager packageManager, Context context) {
      waitForPackageOptional(appEntry, false, packageManager, context);
   }

   /**
    * With waitUntilInstalled true, it polls the package manager every 10 ms and returns only once
    * packageInfo is non-null, blocking the calling thread meanwhile. With false it returns after
    * the first refresh. In both cases the label is updated from the latest package info.
    */
   public static void waitForPackageOptional(AppEntry appEntry, boolean waitUntilInstalled, PackageManager packageManager, Context context) {
      while(true) {
         appEntry.refreshPackageInfo(packageManager);
         if(appEntry.packageInfo != null || !waitUntilInstalled) {
            appEntry.updateLabel(packageManager, null, context);
            return;
         }

         ShellUtils.sleepMillis(10);
      }
   }

   /**
    * Installs a bundled add-on APK fetched without the download flag, expecting version 1 and
    * showing the result.
    */
   public static void installMarketHelper(Activity activity, SharedPreferences preferences, Runnable onDone) {
      installAddonApk("MarketUpdateHelper.apk", false, "com.example.MarketUpdateHelper", Integer.valueOf(1), true, onDone, activity, preferences);
   }

   /**
    * Fetches apkName into the shared install APK file and installs it as packageName. When
    * MainActivity.needsRootCopy is set, the file is first written to addon-temp.apk in the app's
    * files folder and copied to the install file with su. The temporary file is then deleted and
    * the target set to mode 755. An IOException while fetching or copying is only printed, and the
    * install is still attempted.
    */
   public static void installAddonApk(String apkName, boolean download, String packageName, Integer expectedVersion, boolean showResult, Runnable onDone, Activity activity, SharedPreferences preferences) {
      File apkFile = ArchiveCache.getInstallApkFile(!MainActivity.needsRootCopy, activity.getApplicationContext());

      try {
         File tempFile;
         if(MainActivity.needsRootCopy) {
            tempFile = new File(activity.getFilesDir(), "addon-temp.apk");
         } else {
            tempFile = apkFile;
         }

         if(download) {
            MainActivity.downloadApk(apkName, tempFile, activity);
         } else {
            MainActivity.downloadApkDirect(apkName, tempFile, activity);
         }

         if(MainActivity.needsRootCopy) {
            String copyCommand = MainActivity.suPath + " cp \"" + tempFile.getAbsolutePath() + "\" " + "\"" + apkFile.getAbsolutePath() + "\"";
            (new ShellCommand(copyCommand)).delegate.execute();
            tempFile.delete();
            String chmodCommand = MainActivity.suPath + " chmod 755 \"" + apkFile.getAbsolutePath() + "\"";
            (new ShellCommand(chmodCommand)).delegate.execute();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      PackageManager packageManager = activity.getPackageManager();
      AppEntry appEntry = new AppEntry(packageName, false, packageManager);
      Vector<Runnable> tasks = new Vector<Runnable>();
      // Order matters in this list: the cleanup runnable comes before onDone, and abandonInstall
      // removes both if install throws.
      CleanupRunnable cleanup = new CleanupRunnable(apkFile, expectedVersion, appEntry, packageManager, activity, showResult, preferences);
      tasks.add(cleanup);
      tasks.add(onDone);

      try {
         PackageActions.install(packageName, apkFile, false, false, activity, tasks);
      } catch (IOException e) {
         e.printStackTrace();
         abandonInstall(tasks, apkFile, onDone);
      } catch (InterruptedException e) {
         e.printStackTrace();
         abandonInstall(tasks, apkFile, onDone);
      }

   }

   /**
    * Whatever an install queued of the tasks before it failed is taken back, so that a later
    * install doesn't run it; the install file is deleted and only onDone runs.
    */
   private static void abandonInstall(Vector<Runnable> tasks, File installFile, Runnable onDone) {
      // removeAll drops every element equal to one in tasks, leaving tasks queued by other
      // installs in place.
      PackageActions.installOperation.pendingTasks.removeAll(tasks);
      ShellUtils.deleteFile(installFile);
      // onDone may be null, so it is checked first; when present it runs directly on the calling
      // thread.
      if(onDone != null) {
         onDone.run();
      }
   }

   /**
    * Runs an UninstallTask through the start-or-toast pattern used by runWithActivity.
    */
   public static void launchOptionTask(AppEntry appEntry, Handler handler, Context context) {
      DialogProgressDisplay display = new DialogProgressDisplay(context);
      ProgressController controller = new ProgressController(handler, context.getApplicationContext());
      UninstallTask task = new UninstallTask(context, appEntry);
      if(!BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable)) {
         String message = context.getString(2131165318);
         display.handler.post(new ShowToastTask(display, message));
      }

   }

   /**
    * Runs a SystemInstallTask through the same start-or-toast pattern.
    */
   public static void launchSimpleTask(AppEntry appEntry, Handler handler, Context context) {
      DialogProgressDisplay display = new DialogProgressDisplay(context);
      ProgressController controller = new ProgressController(handler, context.getApplicationContext());
      SystemInstallTask task = new SystemInstallTask(context, appEntry);
      if(!BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable)) {
         String message = context.getString(2131165318);
         display.handler.post(new ShowToastTask(display, message));
      }

   }

   /**
    * Polls every 10 ms until the installed package reports exactly versionCode, then updates the
    * label. Any other version keeps it waiting: with versionCode 42, an installed 41 loops on. It
    * blocks the calling thread meanwhile.
    */
   public static void waitForVersion(AppEntry appEntry, int versionCode, PackageManager packageManager, Context context) {
      while(true) {
         appEntry.refreshPackageInfo(packageManager);
         if(appEntry.packageInfo != null && appEntry.packageInfo.versionCode == versionCode) {
            appEntry.updateLabel(packageManager, null, context);
            return;
         }

         ShellUtils.sleepMillis(10);
      }
   }

   /**
    * Builds and shows the install choice dialog for one archive entry. The message starts with
    * prefix and a blank line when prefix is given. System apps get an added note, and system apps
    * with a backed-up ODEX get a further note when a saved build property differs from the current
    * one. The buttons depend on whether the app is installed or restorable, and on whether a
    * readable APK exists in the archive.
    */
   public static void showInstallOptionsDialog(AppEntry appEntry, String prefix, Runnable onDone, Runnable onCancel, Activity activity, ArchiveCache.ArchiveEntry archiveEntry, DialogProgressDisplay display) {
      PropertyCache descriptor = ArchiveCache.getDescriptor(archiveEntry);
      boolean isSystem;
      // Counts as a system app only when a descriptor exists and app_is_system is exactly "1".
      // This also guarantees descriptor is non-null inside the isSystem branch below.
      if(descriptor != null && "1".equals(descriptor.getValue("app_is_system"))) {
         isSystem = true;
      } else {
         isSystem = false;
      }

      StorageFile apkFile = ArchiveCache.getApkFile(appEntry.packageName, archiveEntry);
      boolean hasApk;
      if(apkFile != null && apkFile.isReadable()) {
         hasApk = true;
      } else {
         hasApk = false;
      }

      String message = (prefix != null ? prefix + "\n\n" : "") + activity.getString(2131165241);
      if(isSystem) {
         message = message + "\n\n" + activity.getString(2131165836);
         StorageFile odexFile = ArchiveCache.getOdexFile(appEntry.packageName, archiveEntry);
         if(odexFile != null) {
            // Checks the three properties in order and stops at the first mismatch. Each saved
            // value is stored under the same key with a 'sys_' prefix, and a missing one reaches
            // matchesSystemValue as null.
            String[] buildKeys = new String[]{"ro.build.version.release", "ro.build.description", "ro.build.date.utc"};
            boolean buildChanged = false;
            int index = 0;

            // Warns when the backed-up build properties differ from the current system.
            while(true) {
               if(index >= buildKeys.length) {
                  break;
               }

               String key = buildKeys[index];
               FilterDialog.LabelGroup group = new FilterDialog.LabelGroup(key, -1);
               String savedValue = descriptor.getValue("sys_" + key);
               if(!group.matchesSystemValue(savedValue)) {
                  buildChanged = true;
                  break;
               }

               ++index;
            }

            if(buildChanged) {
               message = message + "\n\n" + activity.getString(2131166314);
            }
         }
      }

      String title = ActivityNavigator.getAppLabel(appEntry, descriptor);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(title);
      builder.setMessage(message);
      CancelRunnableListener cancelListener = new CancelRunnableListener(onCancel);
      builder.setOnCancelListener(cancelListener);
      boolean canConfirm;
      // The confirm button is offered unless the app is neither installed nor restorable. With no
      // readable APK either, the dialog has no buttons and only cancelling closes it.
      if(appEntry.packageInfo == null && !appEntry.isRestorable()) {
         canConfirm = false;
      } else {
         canConfirm = true;
      }

      if(canConfirm) {
         MigrationConfirmListener confirmListener = new MigrationConfirmListener(appEntry, archiveEntry, onDone, activity, display, onCancel);
         // From ICS on, the confirm listener takes the negative slot and the alternate listener
         // below takes the positive slot; older releases swap them.
         if(AppEntry.isIcsOrLater()) {
            builder.setNegativeButton(2131165242, confirmListener);
         } else {
            builder.setPositiveButton(2131165242, confirmListener);
         }
      }

      if(hasApk) {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
         // Both listeners get the same default preferences and the archived apkFile.
         builder.setNeutralButton(2131165243, new RestoreClickListener(appEntry, archiveEntry, apkFile, onDone, activity, preferences, display));
         BackupClickListener alternateListener = new BackupClickListener(appEntry, archiveEntry, apkFile, onDone, activity, preferences, display);
         if(AppEntry.isIcsOrLater()) {
            builder.setPositiveButton(2131165244, alternateListener);
         } else {
            builder.setNegativeButton(2131165244, alternateListener);
         }
      }

      builder.show();
   }

   /**
    * Runs a DownloadInstallTask, passing force and onDone, through the start-or-toast pattern.
    */
   public static void installWithRetry(AppEntry appEntry, boolean force, Runnable onDone, Handler handler, Context context) {
      DialogProgressDisplay display = new DialogProgressDisplay(context);
      ProgressController controller = new ProgressController(handler, context.getApplicationContext());
      DownloadInstallTask task = new DownloadInstallTask(context, force, onDone, appEntry);
      if(!BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable)) {
         String message = context.getString(2131165318);
         display.handler.post(new ShowToastTask(display, message));
      }

   }

   /**
    * Starts a ValidateTask and returns whether the service accepted it. Unlike the public
    * launchers, this posts no toast and leaves a false result to the caller.
    */
   static boolean installWithOptions(AppEntry appEntry, ArchiveCache.ArchiveEntry archiveEntry, Runnable onDone, Activity activity, Handler handler) {
      ProgressController controller = new ProgressController(handler, activity.getApplication());
      ValidateTask task = new ValidateTask(appEntry, archiveEntry, activity, onDone);
      return BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable);
   }

   /**
    * Same as installWithOptions, but with an ExportTask built from the archived apkFile and
    * preferences.
    */
   static boolean restoreWithHandler(AppEntry appEntry, ArchiveCache.ArchiveEntry archiveEntry, StorageFile apkFile, Runnable onDone, Activity activity, SharedPreferences preferences, Handler handler) {
      ProgressController controller = new ProgressController(handler, activity.getApplication());
      ExportTask task = new ExportTask(archiveEntry, activity, onDone, appEntry, apkFile, preferences);
      return BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable);
   }

   /**
    * Same as installWithOptions, but with an ImportTask built from the archived apkFile and
    * preferences.
    */
   static boolean backupWithHandler(AppEntry appEntry, ArchiveCache.ArchiveEntry archiveEntry, StorageFile apkFile, Runnable onDone, Activity activity, SharedPreferences preferences, Handler handler) {
      ProgressController controller = new ProgressController(handler, activity.getApplication());
      ImportTask task = new ImportTask(archiveEntry, activity, appEntry, onDone, apkFile, preferences);
      return BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable);
   }

   /**
    * Runs a SystemRemoveTask through the start-or-toast pattern.
    */
   public static void launchUpdateTask(AppEntry appEntry, Handler handler, Context context) {
      DialogProgressDisplay display = new DialogProgressDisplay(context);
      ProgressController controller = new ProgressController(handler, context.getApplicationContext());
      SystemRemoveTask task = new SystemRemoveTask(context, appEntry);
      if(!BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable)) {
         String message = context.getString(2131165318);
         display.handler.post(new ShowToastTask(display, message));
      }

   }

   /**
    * Places apkFile on the system partition at systemPath, or at /system/app/<package>.apk when
    * systemPath is null. When the preference asks for it, the ODEX is first integrated for the
    * target path. The tasks are registered on the shared installOperation before the file is
    * written. A caller that catches an exception must therefore remove them again, as
    * abandonInstall does.
    */
   public static void installApkToSystem(AppEntry appEntry, File apkFile, String systemPath, Vector<Runnable> tasks, Context context, SharedPreferences preferences) throws java.io.IOException, InterruptedException {
      if(systemPath == null) {
         systemPath = "/system/app/" + appEntry.packageName + ".apk";
      }

      if(PrefUtils.getIntegrateDalvikOnSystemAppInstall(preferences)) {
         String apkPath = apkFile.getAbsolutePath();
         PathUtils.integrateOdex(apkPath, systemPath, context);
      }

      // installOperation is one shared object; addAll appends to tasks already pending from
      // earlier calls rather than replacing them.
      PackageActions.PendingOperation operation = PackageActions.installOperation;
      String packageName = appEntry.packageName;
      operation.pendingTasks.addAll(tasks);
      operation.packageName = packageName;
      operation.awaitingResult = true;
      installSystemApk(appEntry, apkFile, systemPath);
   }

   /**
    * The no-argument Handler constructor binds to the calling thread's Looper, so this must be
    * called from a thread that has one, such as the main thread. It runs a DbMigrationTestTask
    * through the start-or-toast pattern.
    */
   public static void startInstallSequence(Context context) {
      Handler handler = new Handler();
      DialogProgressDisplay display = new DialogProgressDisplay(context);
      ProgressController controller = new ProgressController(handler, context.getApplicationContext());
      DbMigrationTestTask task = new DbMigrationTestTask(context);
      if(!BackgroundTaskService.start(task, controller, controller.handler, controller.context, controller.cancelable)) {
         String message = context.getString(2131165318);
         display.handler.post(new ShowToastTask(display, message));
      }

   }

   /**
    * Restores an archived APK by decompressing it as root into the install file. A system app that
    * is neither installed nor restorable is written, with any backed-up ODEX, onto the system
    * partition; any other app goes through the package manager. The follow-up tasks end up in this
    * order: OdexInstallTask on the system path, MarketImportTask when the descriptor flags market
    * data and the preference allows it, FileCleanupTask, PackageRefreshTask, then onDone.
    */
   public static void installWithOdex(AppEntry appEntry, ArchiveCache.ArchiveEntry archiveEntry, StorageFile apkFile, Activity activity, SharedPreferences preferences, Runnable onDone) {
      Vector<Runnable> tasks = new Vector<Runnable>();
      PropertyCache descriptor = ArchiveCache.getDescriptor(archiveEntry);
      if(descriptor != null && PrefUtils.getBackupMarketEntry(preferences) && "1".equals(descriptor.getValue("market"))) {
         HashMap marketOptions = getMarketOptions(descriptor);
         MarketImportTask marketTask = new MarketImportTask(appEntry, marketOptions, preferences);
         tasks.add(marketTask);
      }

      File installFile = ArchiveCache.getInstallApkFile(false, activity.getApplicationContext());
      FileCleanupTask cleanupTask = new FileCleanupTask(installFile);
      tasks.add(cleanupTask);

      try {
         // The codec is chosen from the APK file name. Its decompress command reads the archived
         // file from the cat pipe and writes the install file.
         ArchiveCache.Compression compression = ArchiveCache.ArchiveEntry.apkCodecOf(apkFile.getFileName());
         assert compression != null;
         PipeTarget pipe = apkFile.getVolume();
         // Decompresses the archived APK into the install file.
         (new ShellCommand(MainActivity.suPath + " cat \"" + pipe.getPath() + "\" | " + MainActivity.suPath + " "
               + ((ArchiveCache.Codec)ArchiveCache.codecs.get(compression)).getDecompressCommand() + " > \"" + installFile.getAbsolutePath() + "\"")).delegate.execute();
         pipe.await();
         // If decompression produced no file, nothing is installed and only onDone runs.
         if(installFile.isFile()) {
            (new ShellCommand(MainActivity.suPath + " chmod 755 \"" + installFile.getAbsolutePath() + "\"")).delegate.execute();
            tasks.add(new PackageRefreshTask(appEntry, activity));
            tasks.add(onDone);
            // Each flag is false without a descriptor, and app_apk_location must be exactly
            // 'sdcard' for the SD card install.
            boolean forwardLocked = descriptor != null && "1".equals(descriptor.getValue("app_is_forward_locked"));
            boolean onSdCard = descriptor != null && "sdcard".equals(descriptor.getValue("app_apk_location"));
            boolean isSystem;
            if(descriptor != null && "1".equals(descriptor.getValue("app_is_system"))) {
               isSystem = true;
            } else {
               isSystem = false;
            }

            // Only a system app that is neither installed nor restorable goes onto the system
            // partition; every other case falls through to PackageActions.install.
            if(isSystem && appEntry.packageInfo == null && !appEntry.isRestorable()) {
               // Inserted at index 0, so it heads the list passed to installApkToSystem.
               tasks.insertElementAt(new OdexInstallTask(appEntry, installFile, isSystem, preferences, activity), 0);
               String apkName = descriptor.getValue("app_apk_name");
               // Uses the archived APK name only when it stays inside /system/app. For example
               // 'Foo.apk' gives /system/app/Foo.apk, while a null name or '../Foo.apk' falls back
               // to /system/app/<package>.apk.
               String systemPath = "/system/app/" + (apkName == null || !isNameInsideFolder(apkName) ? appEntry.packageName + ".apk" : apkName);
               StorageFile odexFile = ArchiveCache.getOdexFile(appEntry.packageName, descriptor);
               if(odexFile != null) {
                  try {
                     ArchiveCache.Compression odexCompression = ArchiveCache.ArchiveEntry.odexCodecOf(odexFile.getFileName());
                     assert odexCompression != null;
                     File tempOdexFile = ArchiveCache.getInstallOdexFile(activity.getApplicationContext());
                     PipeTarget odexPipe = odexFile.getVolume();
                     (new ShellCommand(MainActivity.suPath + " cat \"" + odexPipe.getPath() + "\" | " + MainActivity.suPath + " "
                           + ((ArchiveCache.Codec)ArchiveCache.codecs.get(odexCompression)).getDecompressCommand() + " > \"" + tempOdexFile.getAbsolutePath() + "\"")).delegate.execute();
                     odexPipe.await();
                     // The ODEX path derives from systemPath, so it follows the same name choice.
                     String odexPath = PathUtils.toOdexPath(systemPath);
                     (new ShellCommand(MainActivity.suPath + " chmod 644 \"" + tempOdexFile.getAbsolutePath() + "\"")).delegate.execute();
                     String mountPoint = BackupOps.getPartitionRoot(odexPath);

                     if(mountPoint == null) {
                        throw new RuntimeException("The system ODEX file is supposed to be in ROM.");
                     }

                     BackupOps.remountReadWrite(mountPoint);
                     // The finally block returns the partition to read-only even when the copy
                     // throws.
                     try {
                        ShellUtils.copyAsRoot(tempOdexFile.getAbsolutePath(), odexPath);
                     } finally {
                        BackupOps.remountReadOnly(mountPoint);
                     }
                  } catch (IOException e) {
                     e.printStackTrace();
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }

               (new ShellCommand(MainActivity.suPath + " chmod 644 \"" + installFile.getAbsolutePath() + "\"")).delegate.execute();
               // Mode 644 was set just above, replacing the 755 set earlier, before the file goes
               // to the system partition.
               installApkToSystem(appEntry, installFile, systemPath, tasks, activity, preferences);
               // Returns here, so the package-manager install below is skipped; the queued tasks
               // now wait on installOperation.
               return;
            }

            PackageActions.install(appEntry.packageName, installFile, forwardLocked, onSdCard, activity, tasks);
         } else {
            // Here tasks does not yet hold onDone, so abandonInstall's own call is the only run of
            // onDone.
            abandonInstall(tasks, installFile, onDone);
         }
      } catch (IOException e) {
         e.printStackTrace();
         abandonInstall(tasks, installFile, onDone);
      } catch (InterruptedException e) {
         e.printStackTrace();
         abandonInstall(tasks, installFile, onDone);
      }

   }
}
