/*
 * Restores the selected app entries from a backup. It shows a progress dialog and creates a
 * temporary directory named after StoragePaths.dataPath. It then extracts the wanted files in the
 * way options.slot selects: mounting an image, piping archive parts through busybox tar, calling
 * ChmodHelper.extractFiles, or rebuilding paths from a tab-separated list and a blobs directory.
 * On success, RestoreWorker receives the entries, the mount point and the extraction directory. A
 * failed extraction, an IOException or an InterruptedException leads to abortRestore instead.
 */
package app.backup;

import android.util.Log;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

final class RestoreTask2 extends DeferredTask {
  final AppLabelResolver context;

  private ArrayList entries;

  private AppLabelResolver.BackupTarget options;

  /**
   * includeFiles adds three per-package paths to the extraction list. remapNames also adds the
   * path that renames maps the package name to.
   */
  final boolean includeFiles, remapNames;

  final Map renames;

  RestoreTask2(AppLabelResolver context, ArrayList entries,
               AppLabelResolver.BackupTarget options,
               boolean includeFiles, boolean remapNames, Map renames) {
    this.context = context;
    this.entries = entries;
    this.options = options;
    this.includeFiles = includeFiles;
    this.remapNames = remapNames;
    this.renames = renames;
  }

  @Override
  public final void run() {
    // The number of entries is passed to the dialog along with the title and message.
    owner.show(
        context.getString(R.string.working_dialog_title),
        context.getString(R.string.working_dialog_message_restore),
        entries.size(), null, context);

    // The name is dataPath with ._cwm_restore appended; for example, a dataPath of /data gives
    // /data._cwm_restore.
    File tmpDirectory = new File(StoragePaths.dataPath + "._cwm_restore");
    ShellUtils.makeDirectory(tmpDirectory.getAbsolutePath());
    String dataTmpDirectory =
        new File(tmpDirectory, StoragePaths.dataDirectoryPathRelative).
            getAbsolutePath();
    // Compressed archives are extracted into this data subdirectory instead of the temporary root.
    if (options.compressed) {
      ShellUtils.makeDirectory(dataTmpDirectory);
    }

    File imageMountPoint = null;
    // Only the FIND slot mounts an image. For every other slot imageMountPoint stays null, and
    // that null reaches abortRestore and RestoreWorker.
    if (options.slot == AppLabelResolver.ProgressStage.FIND) {
      imageMountPoint = context.mountImage(
          tmpDirectory, StoragePaths.dataDirectoryPathRelative,
          options.imageFile);
    }
    String extractionDirectory = tmpDirectory.getAbsolutePath();

    try {
      boolean extractionSuccessful = true;

      // The FIND slot skips extraction entirely, so extractionSuccessful stays true for it.
      if (options.slot != AppLabelResolver.ProgressStage.FIND) {
        ArrayList<String> files = new ArrayList<String>();
        for (AppEntry entry : (ArrayList<AppEntry>) entries) {
          String entryPackageName = entry.packageName;

          if (includeFiles) {
            files.add(AppLabelResolver.TWRP_DIR + entryPackageName);
            files.add(AppLabelResolver.TWRP_LABEL + entryPackageName);
            files.add(AppLabelResolver.DEFAULT_DIR + entryPackageName);
          }

          if (remapNames) {
            // A package missing from renames adds nothing.
            String name = (String) renames.get(entryPackageName);
            if (name != null) {
              files.add(name);
            }
          }
        }

        if (options.slot == AppLabelResolver.ProgressStage.ARCHIVE_COMPRESSED ||
            options.slot == AppLabelResolver.ProgressStage.ARCHIVE) {
          // For compressed archives, the * placed outside the quotes lets the shell match every
          // file whose name starts with the part's path.
          boolean wildcard =
              options.slot == AppLabelResolver.ProgressStage.ARCHIVE_COMPRESSED;
          for (File part : AppLabelResolver.access$1200(options.imageFile)) {
            StringBuilder command = new StringBuilder();
            command.append(MainActivity.busyboxPath);
            command.append(" cat ");
            command.append("\"").append(part.getAbsolutePath()).append("\"");
            if (wildcard) command.append("*");
            command.append(AppLabelResolver.
                access$700(options.sizeBytes));
            command.append(" | ").append(MainActivity.busyboxPath).
                append(" tar");
            command.append(" -C ");
            command.append("\"").append(options.compressed ? dataTmpDirectory :
                extractionDirectory).append("\"");
            command.append(" -x");
            for (String file : files) {
              // When compressed, the CWM_DIR prefix is stripped and encrypted names then get ./
              // prepended. For example, CWM_DIR + "x" becomes "x", and then "./x" when the archive
              // is also encrypted.
              if (options.compressed && file.startsWith(AppLabelResolver.CWM_DIR)) {
                file = file.substring(AppLabelResolver.CWM_DIR.length());
              }
              if (options.encrypted) {
                file = "./" + file;
              }
              command.append(" ").append(file);
            }

            ShellCommand tarProcess = new ShellCommand(command.toString());
            // waitFor blocks until tar exits. An interrupt here raises InterruptedException, which
            // leads to abortRestore.
            int exitCode = tarProcess.process.waitFor();
            // Exit codes 0 and 1 are both accepted.
            extractionSuccessful =
                (exitCode == 0 || exitCode == 1) &&
                    extractionSuccessful;

            // The first failing part stops the loop, so later parts are never extracted.
            if (!extractionSuccessful) {
              break;
            }
          }
          if (extractionSuccessful) {
            // Permissions 755 are applied to these three paths under the extraction directory, and
            // only after every part succeeded.
            String[] paths = new String[] {
                StoragePaths.dataDirectory, StoragePaths.appRoot,
                StoragePaths.dataPath };
            for (String path : paths) {
              ChmodHelper.chmod("755", extractionDirectory + path);
            }
          }

        } else if (options.slot ==
            AppLabelResolver.ProgressStage.SELECTED) {
          extractionSuccessful = ChmodHelper.extractFiles(
              options.imageFile, tmpDirectory, files, context);

        } else if (options.slot ==
            AppLabelResolver.ProgressStage.LIST_FILE) {
          // The blobs directory sits three levels above the list file; for example, /x/y/z/list
          // gives /x/blobs.
          File blobsDirectory = new File(
              options.imageFile.getParentFile().getParentFile().
                  getParentFile(),
              "blobs");
          // A missing blobs directory counts as a failed extraction and ends in abortRestore.
          extractionSuccessful = blobsDirectory.isDirectory();
          if (extractionSuccessful) {
            Set targetSet = new HashSet(files);

            // Every parent directory of a wanted path.
            Set components = new HashSet();
            // Collects each ancestor of each wanted path; for example, "a/b/c" adds "a/b" and then
            // "a". Entries for these directories count as relevant, so they are created first.
            for (String file : files) {
              int i = file.length();
              while ((i = file.lastIndexOf('/', i - 1)) != -1) {
                components.add(file.substring(0, i));
              }
            }

            // Entries created as symbolic links; nothing is written below them.
            Set links = new HashSet();

            // The finally block below closes the reader even when parsing throws.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(options.imageFile), "UTF-8"));
            try {

            boolean first = true;
            // This default layout applies when the file has no header line.
            AppLabelResolver.DedupFormat format =
                new AppLabelResolver.DedupFormat();
            for (String line; (line = reader.readLine()) != null;) {
              String[] parts = line.split("\t");
              // An optional two-column first line selects the column layout.
              if (first && parts.length == 2) {
                // A non-numeric header value throws NumberFormatException, which the catch blocks
                // below do not handle.
                format = new AppLabelResolver.DedupFormat(
                    Integer.parseInt(parts[1]));
                first = false;
                continue;
              }

              // Drops the first two characters of the path column and prefixes CWM_DIR; for
              // example, "./app/x" becomes CWM_DIR + "app/x".
              String fileEntry = AppLabelResolver.CWM_DIR +
                  parts[format.pathIndex].substring(2);
              boolean relevant = false;

              if (components.contains(fileEntry)) {
                relevant = true;
              } else {
                // Checks the entry itself first, then each shorter prefix. For example, with "p/a"
                // wanted, "p/a/f" fails the full-string check but matches at "p/a".
                int i = fileEntry.length();
                do {
                  if (targetSet.contains(fileEntry.substring(0, i))) {
                    relevant = true;
                    break;
                  }
                } while ((i = fileEntry.lastIndexOf('/', i - 1)) != -1);
              }

              // An entry is dropped if its path has a ".." segment, if it lies below a link
              // created earlier, or if it is a file whose blob name has a ".." segment.
              if (relevant && (hasParentReference(fileEntry) ||
                  isBelowAny(links, fileEntry) ||
                  (parts[0].equals("f") &&
                      hasParentReference(parts[format.blobIndex])))) {
                Log.w(AppLabelResolver.TAG, "Ignoring entry \"" +
                    fileEntry + "\" outside the extraction directory.");
                relevant = false;
              }

              if (relevant) {
                String type = parts[0];
                String dest = fileEntry;
                String fullDest = extractionDirectory + "/" + dest;
                boolean success = true;
                if (type.equals("f")) {
                  BackupOps.copyPath(blobsDirectory.
                      getAbsolutePath() + "/" +
                      parts[format.blobIndex], fullDest);
                } else if (type.equals("d")) {
                  AppLabelResolver.ensureDirectory(fullDest);
                } else if (type.equals("l")) {
                  ShellUtils.createLink(parts[format.linkIndex], fullDest, false);
                  // The link path is recorded so that later entries below it are rejected by
                  // isBelowAny.
                  links.add(dest);
                } else {
                  Log.w(AppLabelResolver.TAG, "Ignoring unsupported entry " +
                      "of type \"" + type + "\".");
                  success = false;
                }
                // Links and unsupported types skip both the chmod and the owner change. Column 1
                // gives the mode, and columns 2 and 3 are parsed as the two owner ids.
                if (success && !type.equals("l")) {
                  ChmodHelper.chmod(parts[1], fullDest);
                  ShellUtils.setOwner(Integer.parseInt(parts[2]),
                      Integer.parseInt(parts[3]), fullDest);
                }
              }

              first = false;
            }
            } finally {
              reader.close();
            }

          }

        } else {
          // Any slot value not handled above throws, and the catch blocks below do not handle this
          // exception.
          throw new RuntimeException();
        }
      }

      if (!extractionSuccessful) {
        abortRestore(imageMountPoint, extractionDirectory);
      } else {
        // The remaining-entries list is a copy, so the original entries list is left unchanged.
        // The one-element array starts at false and is passed by reference, so RestoreWorker can
        // change it in place.
        LinkedList entriesRemaining = new LinkedList(entries);
        final boolean[] anyImagePhase = new boolean[] { false };

        // run is called directly, so the worker runs on this thread.
        new RestoreWorker(
            this, entriesRemaining, imageMountPoint, extractionDirectory,
            anyImagePhase).run();
      }

    } catch (IOException e) {
      e.printStackTrace();
      abortRestore(imageMountPoint, extractionDirectory);

    } catch (InterruptedException e) {
      e.printStackTrace();
      abortRestore(imageMountPoint, extractionDirectory);

    }
  }

  /**
   * Cleanup for every failure path, in this order: access$2000 with the mount point (null unless
   * the FIND slot mounted one), deletion of the temporary tree, dialog dismissal posted to owner's
   * handler, an error toast, then release of owner and finishing the activity.
   */
  private void abortRestore(File imageMountPoint, String extractionDirectory) {
    AppLabelResolver.access$2000(context, imageMountPoint);
    ShellUtils.deleteTree(extractionDirectory);
    owner.handler.post(new DismissDialogTask(owner));
    owner.showToast(
        context.getString(R.string.backup_error_reading_backup),
        Toast.LENGTH_LONG, null);
    owner.release();
    context.finish();
  }

  /**
   * Matches whole segments only; for example, "a/../b" is true and "a..b" is false.
   */
  private static boolean hasParentReference(String path) {
    for (String segment : path.split("/")) {
      if (segment.equals("..")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests only strict ancestors of path, never path itself. For example, with {"x/l"}, "x/l/f" is
   * true and "x/l" is false.
   */
  private static boolean isBelowAny(Set prefixes, String path) {
    int i = path.length();
    while ((i = path.lastIndexOf('/', i - 1)) != -1) {
      if (prefixes.contains(path.substring(0, i))) {
        return true;
      }
    }
    return false;
  }
}
