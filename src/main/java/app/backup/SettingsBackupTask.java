/*
 * Scans every stored backup of the settings provider package and collects device identity records
 * from them. For each archive it reads the descriptor's model and serial, decrypts the archive
 * when a header and passphrase allow it, and streams it through decompression and tar into a temp
 * file. It then reads android_id from that file. Records are gathered in an ordered set. Once the
 * loop ends it closes the progress dialog, releases the owner and posts BackupResultsDialog with
 * the set.
 */
package app.backup;

import android.content.Context;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

final class SettingsBackupTask extends DeferredTask {
    final Context context;

    SettingsBackupTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // The progress dialog stays up for the whole archive loop and is only dismissed after it.
        this.owner.show(this.context.getString(R.string.reading_archives_progress), this.context.getString(R.string.please_wait_progress), -1, null, this.context);
        AppEntry appEntry = AppEntry.fromPackage("com.android.providers.settings", this.context);
        // The ordered set keeps records in archive iteration order so the dialog can reverse it,
        // and stops duplicate device entries from showing twice.
        LinkedHashSet records = new LinkedHashSet();
        // Both temp files live in the app's private files dir and are reused for every archive, so
        // each pass overwrites them and deletes them again.
        File file = new File(this.context.getFilesDir(), "temp_tarFilesList");
        File outputFile = new File(this.context.getFilesDir(), "tempFile_output");
        for (ArchiveCache.ArchiveEntry backupRecord : ArchiveCache.getArchives(appEntry.packageName).values()) {
            try {
                PropertyCache properties = ArchiveCache.loadDescriptor(backupRecord, false);
                // A null descriptor skips the archive without logging; a descriptor that throws
                // IOException is logged as corrupted in the outer catch.
                if (properties != null) {
                    String model = properties.getValue("sys_ro.product.model");
                    String serialNo = properties.getValue("sys_ro.serialno");
                    // Archives missing either the model or the serial property are skipped, since
                    // a record needs both.
                    if (!(model == null || serialNo == null)) {
                        ArchiveCache.Compression compression = backupRecord.codec;
                        assert compression != null;
                        StorageFile archiveFile = backupRecord.getFile(false);
                        // Archives whose codec is not available on this device are skipped, so the
                        // codec lookup below is not reached for them.
                        if (MainActivity.isCompressionAvailable(compression)) {
                            BackupRestorer backupRestorer = null;
                            boolean passphraseMissing = false;
                            try {
                                // A null header means the archive is read as-is; a non-null header
                                // means it must be decrypted first.
                                ArmorHeader header = ArmorHeader.parse(archiveFile);
                                if (header != null) {
                                    String passphrase = PassphraseActivity.findPassphrase(header, appEntry.name, this.context.getString(R.string.backup), this.context);
                                    // When no passphrase is found the archive is skipped, but the
                                    // finally block still runs.
                                    if (passphrase == null) {
                                        passphraseMissing = true;
                                    } else {
                                        // From here on the decrypted file stands in for the
                                        // archive, and the restorer must be finished to clean it
                                        // up.
                                        backupRestorer = new BackupRestorer(archiveFile, header, passphrase, this.context);
                                        archiveFile = backupRestorer.getDecryptedFile();
                                    }
                                }
                                if (!passphraseMissing) {
                                    // Writes a list file holding three candidate paths inside the
                                    // archive: the android id file, and settings.db under the two
                                    // data path forms.
                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    fileOutputStream.write((StoragePaths.dataPathRelative + appEntry.packageName + "/" + DropboxClient.getAndroidIdFileName() + "\n").getBytes("UTF-8"));
                                    fileOutputStream.write((StoragePaths.dbDataDatabasesRelative + appEntry.packageName + "/settings.db\n").getBytes("UTF-8"));
                                    fileOutputStream.write((StoragePaths.dataPathRelative + appEntry.packageName + "/databases/settings.db\n").getBytes("UTF-8"));
                                    fileOutputStream.close();
                                    PipeTarget volume = archiveFile.getVolume();
                                    // The shell pipeline cats the volume, pipes it through the
                                    // codec's decompress command, and has tar write extracted
                                    // contents to stdout, which is redirected into outputFile.
                                    new ShellCommand(MainActivity.TOOL_PREFIX + " cat \"" + volume.getPath() + "\" | " + MainActivity.TOOL_PREFIX + " " + ((ArchiveCache.Codec) ArchiveCache.codecs.get(compression)).getDecompressCommand() + " | " + MainActivity.TOOL_PREFIX + " tar -x -O > \"" + outputFile + "\"").delegate.waitFor();
                                    // Waits for the volume feeding the pipe to complete as well as
                                    // the shell process, so outputFile is complete before it is
                                    // read.
                                    volume.await();
                                    if (backupRestorer != null) {
                                        backupRestorer.finish();
                                        // Set to null so the finally block does not call
                                        // finishIfEnded on a restorer that is already finished.
                                        backupRestorer = null;
                                    }
                                    file.delete();
                                    // First tries to read secure/android_id from outputFile as a
                                    // settings database; only a null result leads to the text scan
                                    // below.
                                    String androidId = MainActivity.readSetting(outputFile.getAbsolutePath(), "secure", "android_id");
                                    if (androidId == null) {
                                        // Fall back to scanning the extracted output for the android_id entry.
                                        ShellCommand shellCommand = new ShellCommand("cat \"" + outputFile.getAbsolutePath() + "\"");
                                        BufferedReader reader = shellCommand.delegate.openReader();
                                        try {
                                            while (true) {
                                                String line = reader.readLine();
                                                if (line == null) {
                                                    break;
                                                } else if (line.startsWith("content://settings/secure?android_id=")) {
                                                    androidId = line.substring("content://settings/secure?android_id=".length());
                                                }
                                            }
                                        } finally {
                                            // Closes the reader and waits for the cat process even
                                            // if reading throws.
                                            reader.close();
                                            shellCommand.delegate.waitFor();
                                        }
                                    }
                                    outputFile.delete();
                                    // Archives where no android_id was found add no record.
                                    if (androidId != null) {
                                        DeviceIdHelper.DeviceRecord deviceRecord = new DeviceIdHelper.DeviceRecord(backupRecord.timestamp, model, serialNo, androidId);
                                        if (!records.contains(deviceRecord)) {
                                            records.add(deviceRecord);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // An IO failure drops only this archive; the loop goes on with the
                                // next one.
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // Restores the interrupt flag after logging, though the loop still
                                // goes on with the remaining archives.
                                Thread.currentThread().interrupt();
                            } finally {
                                // Covers the paths that skip the normal finish, such as an
                                // exception after decryption; any failure there is only printed.
                                if (backupRestorer != null) {
                                    try {
                                        backupRestorer.finishIfEnded();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A descriptor that cannot be read is logged, and the scan goes on with the next
                // archive.
                Log.e(DeviceIdHelper.TAG, "Backup properties file is corrupted.", e);
            }
        }
        // The progress dialog is dismissed through the owner's handler before the results dialog
        // is posted, so the two do not overlap.
        this.owner.handler.post(new DismissDialogTask(this.owner));
        int statusCode = NotificationHelper.NotificationStyle.STYLE_SILENT;
        this.owner.showToast(null, 8, null);
        this.owner.release();
        // The results dialog is posted to the handler rather than shown here, because this method
        // runs as a deferred task.
        this.handler.post(new BackupResultsDialog(this, records, appEntry));
    }
}
