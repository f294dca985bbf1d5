/*
 * Deletes its one file through ShellUtils.deleteFile when run; installWithOdex queues it to remove
 * the decompressed install APK.
 */
package app.backup;

import java.io.File;

final class FileCleanupTask implements Runnable {
   private File targetFile;

   FileCleanupTask(File targetFile) {
      this.targetFile = targetFile;
   }

   @Override
   public final void run() {
      ShellUtils.deleteFile(this.targetFile);
   }
}
